package plugin.tune;

import android.content.Intent;
import android.net.Uri;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaRuntime;
import com.naef.jnlua.LuaState;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the runtime's part in starting the plugin, under Robolectric, and runs a Lua app with it:
 * example/main.lua, or the script that -Dscript names.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Creates the activity, opened with the deep link, and a runtime whose require "plugin.tune"
     * loads the plugin's LuaLoader.
     */
    static CoronaRuntime start(String deepLink) {
        Robolectric.buildActivity(CoronaActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))).setup();
        LuaState L = new LuaState();
        L.getGlobal("package");
        L.getField(-1, "preload");
        L.pushJavaFunction(state -> new LuaLoader().invoke(state));
        L.setField(-2, "plugin.tune");
        L.pop(2);
        return new CoronaRuntime(L);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String script = System.getProperty("script", "example/main.lua");
        CoronaRuntime runtime = start("tuneapp://open?campaign=example");
        runtime.getLuaState().load(new String(Files.readAllBytes(Paths.get(script))), script);
        runtime.getLuaState().call(0, 0);
        runtime.exit();
    }
}
