// Stand-in for JNLua over LuaJ: one Lua state, LuaJ's standard globals, with JNLua's stack model.
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {
    /**
     * The pseudo-index of the Lua registry.
     */
    public static final int REGISTRYINDEX = -10000;

    private final Globals globals = JsePlatform.standardGlobals();
    private final LuaTable registry = new LuaTable();

    /**
     * The stack of the Java function that runs now, or the host's outside any.
     */
    private List<LuaValue> stack = new ArrayList<>();

    // Stack

    private int absolute(int index) {
        return index < 0 ? stack.size() + index + 1 : index;
    }

    private LuaValue get(int index) {
        if (index == REGISTRYINDEX) {
            return registry;
        }
        int i = absolute(index);
        return i >= 1 && i <= stack.size() ? stack.get(i - 1) : LuaValue.NIL;
    }

    private void push(LuaValue value) {
        stack.add(value);
    }

    private LuaValue popValue() {
        return stack.remove(stack.size() - 1);
    }

    public void pop(int count) {
        stack.subList(stack.size() - count, stack.size()).clear();
    }

    public void pushValue(int index) {
        push(get(index));
    }

    public void insert(int index) {
        int i = absolute(index);
        stack.add(i - 1, popValue());
    }

    public void pushString(String s) {
        push(LuaValue.valueOf(s));
    }

    public void newTable() {
        push(new LuaTable());
    }

    public void pushJavaFunction(final JavaFunction function) {
        push(new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // The function gets a stack of its own; the caller's is as it was afterwards,
                // whether it returns or throws.
                List<LuaValue> caller = stack;
                stack = new ArrayList<>();
                for (int i = 1; i <= args.narg(); i++) {
                    push(args.arg(i));
                }
                try {
                    int n = function.invoke(LuaState.this);
                    return LuaValue.varargsOf(stack.subList(stack.size() - n, stack.size()).toArray(new LuaValue[0]));
                } finally {
                    stack = caller;
                }
            }
        });
    }

    // Types and values

    public boolean isNil(int index) {
        return get(index).isnil();
    }

    public boolean isBoolean(int index) {
        return get(index).isboolean();
    }

    /**
     * True for numbers too, as in Lua.
     */
    public boolean isString(int index) {
        return get(index).isstring();
    }

    public boolean isTable(int index) {
        return get(index).istable();
    }

    public boolean isFunction(int index) {
        return get(index).isfunction();
    }

    public String toString(int index) {
        return isString(index) ? get(index).tojstring() : null;
    }

    public int length(int index) {
        return get(index).rawlen();
    }

    // Arguments

    private LuaError argumentError(int index, String expected) {
        return new LuaError("bad argument #" + index + " (" + expected + " expected, got " + get(index).typename() + ")");
    }

    public String checkString(int index) {
        if (!isString(index)) {
            throw argumentError(index, "string");
        }
        return toString(index);
    }

    public double checkNumber(int index) {
        if (!get(index).isnumber()) {
            throw argumentError(index, "number");
        }
        return get(index).todouble();
    }

    public int checkInteger(int index) {
        return (int) checkNumber(index);
    }

    public boolean checkBoolean(int index) {
        if (!isBoolean(index)) {
            throw argumentError(index, "boolean");
        }
        return get(index).toboolean();
    }

    // Tables

    public void getField(int index, String key) {
        push(get(index).get(key));
    }

    public void setField(int index, String key) {
        LuaValue table = get(index);
        table.set(key, popValue());
    }

    public void rawGet(int index, int key) {
        push(get(index).rawget(key));
    }

    /**
     * Pops the value on top into the table at index, under the first free integer key, and
     * returns that key.
     */
    public int ref(int index) {
        LuaValue table = get(index);
        int ref = 1;
        while (!table.rawget(ref).isnil()) {
            ref++;
        }
        table.rawset(ref, popValue());
        return ref;
    }

    public void unref(int index, int ref) {
        get(index).rawset(ref, LuaValue.NIL);
    }

    // Globals, modules and calls

    public void getGlobal(String name) {
        push(globals.get(name));
    }

    /**
     * Puts the functions into one table, keeps it in package.loaded[moduleName] and pushes it.
     */
    public void register(String moduleName, NamedJavaFunction[] functions) {
        LuaTable module = new LuaTable();
        for (NamedJavaFunction function : functions) {
            pushJavaFunction(function);
            module.set(function.getName(), popValue());
        }
        globals.get("package").get("loaded").set(moduleName, module);
        push(module);
    }

    /**
     * Compiles the chunk and pushes it as a function.
     */
    public void load(String chunk, String chunkName) {
        push(globals.load(chunk, chunkName));
    }

    /**
     * Pops the function and its nargs arguments, calls it and pushes nresults results.
     */
    public void call(int nargs, int nresults) {
        List<LuaValue> called = stack.subList(stack.size() - nargs - 1, stack.size());
        LuaValue function = called.get(0);
        Varargs args = LuaValue.varargsOf(called.subList(1, called.size()).toArray(new LuaValue[0]));
        called.clear();
        Varargs results = function.invoke(args);
        for (int i = 1; i <= nresults; i++) {
            push(results.arg(i));
        }
    }
}
