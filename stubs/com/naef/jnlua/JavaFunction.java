// Stand-in for JNLua over LuaJ: a Java function that Lua calls.
package com.naef.jnlua;

public interface JavaFunction {
    /**
     * Called with the Lua arguments at indexes 1..n of the Lua state.
     *
     * @return Returns the number of values on top of the stack that go back to Lua.
     */
    int invoke(LuaState L);
}
