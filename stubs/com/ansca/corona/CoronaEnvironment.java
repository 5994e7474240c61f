// Stand-in for the runtime: what a plugin asks of the runtime's environment.
package com.ansca.corona;

import java.util.ArrayList;
import java.util.List;

public final class CoronaEnvironment {
    /**
     * The activity created last, or null before any.
     */
    static CoronaActivity coronaActivity;

    static List<CoronaRuntimeListener> runtimeListeners = new ArrayList<>();

    private CoronaEnvironment() {
    }

    public static void addRuntimeListener(CoronaRuntimeListener listener) {
        runtimeListeners.add(listener);
    }

    public static CoronaActivity getCoronaActivity() {
        return coronaActivity;
    }
}
