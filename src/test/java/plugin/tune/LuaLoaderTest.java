package plugin.tune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.naef.jnlua.LuaState;
import com.tune.Tune;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs Lua through the plugin as the example host joins it, and checks what the script sees.
 */
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    /**
     * The trailing space lets a chunk be appended directly, so the measurement runs in the same
     * Lua chunk, after the listener is registered.
     */
    private static final String INIT = "tune.init('adv-1', 'key-1') tune.setListener(listener) ";

    private CoronaRuntime runtime;

    @Before
    public void setUp() throws Exception {
        // The stand-ins keep the SDK's instance and the runtime listeners in static fields.
        reset(Tune.class, "instance", null);
        // A fresh list means CoronaRuntime.exit only reaches listeners added during this test.
        reset(CoronaEnvironment.class, "runtimeListeners", new ArrayList<>());
        // Without the property, checkForDeferredDeeplink fails. Clearing it stops the value set in
        // checkForDeferredDeeplinkReachesItsListener from carrying into later tests.
        System.clearProperty("tune.deferredDeeplink");
        // The deep link becomes the data URI of the activity's intent, which
        // measureSessionCarriesTheActivitysDeepLink expects as the referralUrl.
        runtime = ExampleHost.start("tuneapp:promo");
        // The listener joins event.name and event.message with one space, so every result reaches
        // Java as a single string, such as "didFailDeeplink no deferred deep link for this
        // device".
        run("tune = require 'plugin.tune' events = {}"
                + " function listener(event) events[#events + 1] = event.name .. ' ' .. event.message end");
    }

    /**
     * Passing null as the target works because every field reset here is static.
     */
    private static void reset(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the Lua chunk and returns what it returns, as a string.
     */
    private String run(String chunk) {
        LuaState L = runtime.getLuaState();
        L.load(chunk, "test");
        // Exactly one result is pushed. toString gives null for nil, so a chunk that returns
        // nothing yields null, while a returned number comes back as text: 11 becomes "11".
        L.call(0, 1);
        String result = L.toString(-1);
        L.pop(1);
        return result;
    }

    /**
     * Runs the chunk and returns the last event that reached the listener, as "name message".
     */
    private String lastEvent(String chunk) {
        // events[#events] is nil when no event has arrived, so this returns null in that case.
        return run(chunk + " return events[#events]");
    }

    private JSONObject request(String chunk) throws JSONException {
        String event = lastEvent(chunk);
        // Giving the event as the message makes a failure show what actually arrived.
        assertTrue(event, event.startsWith("didSucceedWithData "));
        return new JSONObject(event.substring("didSucceedWithData ".length()));
    }

    @Test
    public void requireReturnsTheLibrary() {
        // 11 counts the library's functions: init, setListener, measureSession, measureEvent,
        // checkForDeferredDeeplink and six setters.
        assertEquals("11", run("local n = 0 for _, f in pairs(require 'plugin.tune') do"
                + " if type(f) == 'function' then n = n + 1 end end return n"));
    }

    @Test
    public void initStartsTheSdk() throws JSONException {
        // Before init these calls must raise no error, since run would throw, and must produce no
        // event.
        assertNull(lastEvent("tune.setListener(listener) tune.measureSession() tune.measureEvent('e')"
                + " tune.checkForDeferredDeeplink(listener)"));
        JSONObject request = request(INIT + "tune.measureSession()");
        assertEquals("adv-1", request.getString("advertiserId"));
        assertEquals("corona", request.getString("pluginName"));
        // pcall returns false plus the message, and select(2, ...) keeps the message.
        assertTrue(run("return select(2, pcall(tune.init, 'adv-1'))").contains("bad argument #2"));
    }

    @Test
    public void measureSessionCarriesTheActivitysDeepLink() throws JSONException {
        JSONObject request = request(INIT + "tune.measureSession()");
        assertTrue(request.getBoolean("session"));
        assertEquals("tuneapp:promo", request.getString("referralUrl"));
    }

    @Test
    public void measureEventByName() throws JSONException {
        // The event field holds the JSON of the event's values, which getString returns as text.
        assertEquals("{\"name\":\"purchase\"}", request(INIT + "tune.measureEvent('purchase')").getString("event"));
    }

    @Test
    public void measureEventWithATable() throws JSONException {
        // date1 is given in seconds and sent as milliseconds: 1500000000.25 × 1000 =
        // 1500000000250. Whole Lua numbers arrive without a fraction, as level 4 shows, and the
        // shield item carries its name alone.
        assertEquals("{\"name\":\"purchase\",\"revenue\":2.5,\"eventItems\":[{\"name\":\"sword\",\"unitPrice\":0.5,"
                + "\"quantity\":3,\"attribute5\":\"steel\"},{\"name\":\"shield\"}],\"receipt\":\"r\",\"receiptSignature\":\"s\","
                + "\"level\":4,\"quantity\":2,\"rating\":4.5,\"date1\":1500000000250,\"attribute3\":\"a3\"}",
                request(INIT + "tune.measureEvent({ name = 'purchase', revenue = 2.5,"
                        + " eventItems = { { name = 'sword', unitPrice = 0.5, quantity = 3, attribute5 = 'steel' }, { name = 'shield' } },"
                        + " receipt = 'r', receiptSignature = 's', level = 4, quantity = 2, rating = 4.5,"
                        + " date1 = 1500000000.25, attribute3 = 'a3' })").getString("event"));
        // An event without a name and an item without a name both fail. The count stays at 1 from
        // the earlier success, so a failed call sends nothing.
        assertEquals("false false 1", run("return tostring(pcall(tune.measureEvent, { revenue = 1 })) .. ' '"
                + " .. tostring(pcall(tune.measureEvent, { name = 'p', eventItems = { { quantity = 1 } } })) .. ' ' .. #events"));
    }

    @Test
    public void setListenerReceivesResultsAndErrors() {
        assertTrue(lastEvent(INIT + "tune.measureSession()").startsWith("didSucceedWithData {"));
        assertEquals("didFailWithError {\"missing\":\"conversionKey\"}",
                lastEvent("tune.init('adv-1', '') tune.setListener(listener) tune.measureSession()"));
        // A new listener takes the place of the old one in the registry.
        int refs = runtime.getLuaState().length(LuaState.REGISTRYINDEX);
        run("tune.setListener(function() end) tune.setListener(listener)");
        // An equal length shows the old listener's registry slot was freed and reused rather than
        // leaked.
        assertEquals(refs, runtime.getLuaState().length(LuaState.REGISTRYINDEX));
    }

    @Test
    public void checkForDeferredDeeplinkReachesItsListener() {
        assertEquals("didFailDeeplink no deferred deep link for this device",
                lastEvent(INIT + "tune.checkForDeferredDeeplink(listener)"));
        // The property is set between the two calls, so the same setup first fails and then
        // receives a link.
        System.setProperty("tune.deferredDeeplink", "tuneapp:deferred");
        assertEquals("didReceiveDeeplink tuneapp:deferred", lastEvent("tune.checkForDeferredDeeplink(listener)"));
        // The registry holds the measurement listener and one deep link listener.
        assertEquals(2, runtime.getLuaState().length(LuaState.REGISTRYINDEX));
    }

    @Test
    public void settingsShowInTheNextRequest() throws JSONException {
        // The second round of setters passes wrong types and changes nothing. setDeepLink replaces
        // the activity's tuneapp:promo as the referralUrl.
        assertEquals("{\"advertiserId\":\"adv-1\",\"pluginName\":\"corona\",\"debugMode\":true,\"existingUser\":true,"
                + "\"packageName\":\"com.example\",\"shouldAutoCollectDeviceLocation\":false,\"userId\":\"u1\","
                + "\"referralUrl\":\"tuneapp:deep\",\"event\":{\"name\":\"e\"}}",
                request(INIT + "tune.setDebugMode(true) tune.setExistingUser(true) tune.setPackageName('com.example')"
                        + " tune.setShouldAutoCollectDeviceLocation(false) tune.setUserId('u1') tune.setDeepLink('tuneapp:deep')"
                        + " tune.setDebugMode('yes') tune.setExistingUser(1) tune.setPackageName({})"
                        + " tune.setShouldAutoCollectDeviceLocation('no') tune.setUserId(false) tune.setDeepLink(true)"
                        + " tune.measureEvent('e')").toString());
    }

    @Test
    public void exitReleasesTheListeners() {
        run(INIT + "tune.checkForDeferredDeeplink(listener)");
        runtime.exit();
        // After exit, neither call adds an event, and checkForDeferredDeeplink without a listener
        // raises no error. The 1 is the didFailDeeplink event from before exit.
        assertEquals("1", run("tune.measureSession() tune.checkForDeferredDeeplink() return #events"));
    }
}
