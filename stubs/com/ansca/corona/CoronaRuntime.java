// Stand-in for the runtime: one runtime and its Lua state.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public class CoronaRuntime {
    private final LuaState luaState;

    public CoronaRuntime(LuaState luaState) {
        this.luaState = luaState;
    }

    public LuaState getLuaState() {
        return luaState;
    }

    /**
     * Tells the runtime listeners that this runtime exits.
     */
    public void exit() {
        for (CoronaRuntimeListener listener : CoronaEnvironment.runtimeListeners) {
            listener.onExiting(this);
        }
    }
}
