// Stand-in for JNLua over LuaJ: a Java function with the name that register() gives it.
package com.naef.jnlua;

public interface NamedJavaFunction extends JavaFunction {
    String getName();
}
