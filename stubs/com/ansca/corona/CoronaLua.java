// Stand-in for the runtime: its Lua helpers for listener references and events.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public final class CoronaLua {
    /**
     * The reference to nil.
     */
    public static final int REFNIL = -1;

    private CoronaLua() {
    }

    /**
     * Keeps the value at index in the Lua registry and returns its reference.
     */
    public static int newRef(LuaState L, int index) {
        L.pushValue(index);
        return L.ref(LuaState.REGISTRYINDEX);
    }

    public static void deleteRef(LuaState L, int ref) {
        L.unref(LuaState.REGISTRYINDEX, ref);
    }

    /**
     * True for a function, or for a table that holds a function under name.
     */
    public static boolean isListener(LuaState L, int index, String name) {
        if (!L.isTable(index)) {
            return L.isFunction(index);
        }
        L.getField(index, name);
        boolean listener = L.isFunction(-1);
        L.pop(1);
        return listener;
    }

    /**
     * Pushes a new event table whose field name is name.
     */
    public static void newEvent(LuaState L, String name) {
        L.newTable();
        L.pushString(name);
        L.setField(-2, "name");
    }

    /**
     * Pops the event on top and calls the listener that ref holds with it: a function, or a
     * table's function under the event's name, called as a method. Without a listener the event
     * is only popped.
     */
    public static void dispatchEvent(LuaState L, int ref, int nresults) {
        L.rawGet(LuaState.REGISTRYINDEX, ref);
        if (L.isFunction(-1)) {
            L.insert(-2);
            L.call(1, nresults);
        } else if (L.isTable(-1)) {
            L.getField(-2, "name");
            String name = L.toString(-1);
            L.pop(1);
            L.getField(-1, name);
            L.insert(-3);
            L.insert(-2);
            L.call(2, nresults);
        } else {
            L.pop(2);
        }
    }
}
