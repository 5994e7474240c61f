/*
 * Bridges Lua calls in a Corona app to the Tune SDK. When Lua requires the plugin, invoke
 * registers a table of Lua functions, and each private wrapper class forwards its call to the
 * matching instance method. Apart from init, every method does nothing unless Tune.getInstance()
 * is non-null, so Lua must call init before the other functions. Each method reads its arguments
 * from the Lua stack and passes them to the SDK, then returns no values to Lua. The two listener
 * fields hold Lua registry references to callback functions that sendMessage later invokes with an
 * event table, and onExiting releases them.
 */
package plugin.tune;

import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.tune.Tune;
import com.tune.TuneDeeplinkListener;
import com.tune.TuneEvent;
import com.tune.TuneEventItem;
import com.tune.TuneListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements the Lua interface for the Tune plugin.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    /**
     * Used both as the Android log tag in sendMessage and as the name passed to
     * CoronaLua.isListener when validating a callback argument.
     */
    private static final String TAG = "TUNE";

    /**
     * Lua registry IDs of the Lua functions to be called for measurement and deferred deep link results.
     */
    private int measurementListener = CoronaLua.REFNIL;
    /**
     * Both fields start as REFNIL and go back to REFNIL after their reference is deleted, so each
     * one holds at most one live registry entry.
     */
    private int deepLinkListener = CoronaLua.REFNIL;

    /**
     * Creates a new Lua interface to this plugin.
     */
    @SuppressWarnings("unused")
    public LuaLoader() {
        // Set up this plugin to listen for Corona runtime events to be received by methods
        // onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
        CoronaEnvironment.addRuntimeListener(this);
    }

    /**
     * Called when this plugin is being loaded via the Lua require() function.
     *
     * @param L Reference to the Lua state that the require() function was called from.
     * @return Returns the number of values that the require() function will return.
     * <p>
     * Expected to return 1, the library that the require() function is loading.
     */
    @Override
    public int invoke(LuaState L) {
        // Register this plugin into Lua with the following functions.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
                new InitWrapper(),
                new MeasureSessionWrapper(),
                new MeasureEventWrapper(),
                new SetDebugModeWrapper(),
                new SetDeepLinkWrapper(),
                new SetExistingUserWrapper(),
                new SetListenerWrapper(),
                new SetPackageNameWrapper(),
                new SetShouldAutoCollectLocationWrapper(),
                new SetUserIdWrapper(),
                new CheckForDeferredDeeplinkWrapper()
        };
        // require() passes the module name as its first argument, so the function table is
        // registered under whatever name Lua used to require the plugin.
        String libName = L.toString(1);
        // JNLua's register fills the named module table and leaves it on the stack, which is the
        // single value that the return of 1 hands back to require().
        L.register(libName, luaFunctions);

        // Returning 1 indicates that the Lua require() function will return the above Lua library.
        return 1;
    }

    /**
     * Among the lifecycle callbacks, only onExiting does any work; the other four are empty.
     */
    @Override
    public void onLoaded(CoronaRuntime runtime) {
    }

    @Override
    public void onStarted(CoronaRuntime runtime) {
    }

    @Override
    public void onSuspended(CoronaRuntime runtime) {
    }

    @Override
    public void onResumed(CoronaRuntime runtime) {
    }

    /**
     * Releases the registry references held for the Lua callbacks, so the Lua functions are no
     * longer kept alive through this object.
     */
    @Override
    public void onExiting(CoronaRuntime runtime) {
        // Remove the Lua listeners
        CoronaLua.deleteRef(runtime.getLuaState(), measurementListener);
        // Resetting the field means a later setListener call, which deletes the old reference
        // first, will not delete an entry that was already freed here.
        measurementListener = CoronaLua.REFNIL;

        CoronaLua.deleteRef(runtime.getLuaState(), deepLinkListener);
        deepLinkListener = CoronaLua.REFNIL;
    }

    /**
     * Initializes the Tune plugin
     *
     * @param L Reference to the Lua state.
     *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
     * @return Returns the number of values to be returned by the Lua function.
     */
    public int init(LuaState L) {
        // Fetch a reference to the current CoronaActivity
        CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();

        // Without a current activity the SDK is never initialized, and nothing is reported to Lua.
        // Later calls then do nothing because of their Tune.getInstance() checks.
        if (coronaActivity != null) {
            // Fetch the advertiser id
            String advertiserId = L.checkString(1);


            // The advertiser id is read from argument 1 and the conversion key from argument 2.
            // The SDK is initialized only when both are present.
            if (advertiserId != null) {
                // Fetch the conversion key
                String conversionKey = L.checkString(2);

                if (conversionKey != null) {
                    // Initialize the plugin
                    Tune.init(coronaActivity, advertiserId, conversionKey);

                    // Identify the plugin platform to the SDK
                    Tune.getInstance().setPluginName("corona");
                }
            }
        }

        // Lua receives no return values, even when initialization succeeded.
        return 0;
    }
    /**
     * Reads no Lua arguments. It passes the current Corona activity to the SDK as the referral
     * source before recording the session.
     */
    public int measureSession(LuaState L) {
        if (Tune.getInstance() != null) {
            Tune.getInstance().setReferralSources(CoronaEnvironment.getCoronaActivity());
            Tune.getInstance().measureSession();
        }

        return 0;
    }

    /**
     * Accepts either an event name string or a table of event fields as argument 1. Any other type
     * is ignored without an error. In the table path, the event table stays at stack index 1, and
     * each getField pushes one value to index 2. That value is popped straight after, so the next
     * field again lands at index 2.
     */
    public int measureEvent(LuaState L){
        if(Tune.getInstance() != null){
            if(L.isString(1)){
                String eventName = L.checkString(1);

                Tune.getInstance().measureEvent(eventName);
            }
            else if (L.isTable(1)){

                // These defaults are what the TuneEvent receives for any field the Lua table
                // leaves out: zero for the numeric fields and null for the strings, dates and item
                // list.
                String name = null;
                double revenue = 0;
                String currencyCode = null;
                String advertiserRefId = null;
                List<TuneEventItem> tuneEventItems = null;
                String receipt = null;
                String receiptSignature = null;
                String contentType = null;
                String contentId = null;
                int level = 0;
                int quantity = 0;
                String searchString = null;
                double rating = 0;
                Date date1 = null;
                Date date2 = null;
                String attribute1 = null;
                String attribute2 = null;
                String attribute3 = null;
                String attribute4 = null;
                String attribute5 = null;




                // The name field is the only top-level field read without a nil test, so it always
                // goes through checkString.
                L.getField(1, "name");
                name = L.checkString(2);
                // Every getField is paired with exactly one pop. Skipping a pop would shift every
                // later read away from index 2.
                L.pop(1);

                L.getField(1, "revenue");
                if(!L.isNil(2)){
                    revenue = L.checkNumber(2);
                }

                L.pop(1);

                L.getField(1, "currency");
                if(!L.isNil(2)){
                    currencyCode = L.checkString(2);
                }

                L.pop(1);

                L.getField(1, "advertiserRefId");
                if(!L.isNil(2)){
                    advertiserRefId = L.checkString(2);
                }

                L.pop(1);


                // The later pop(1) sits outside this if, so it removes the pushed value whether it
                // was a table, nil or some other type.
                L.getField(1, "eventItems");
                if(!L.isNil(2) && L.isTable(2)){
                    tuneEventItems = new ArrayList<>();

                    // Items are read from positions 1 to size. An empty table produces an empty
                    // non-null list, whereas a missing eventItems field leaves the list null.
                    int size = L.length(2);

                    if(size > 0){
                        for(int i =1; i <=size; i++){
                            // The item table is pushed at index 3, and each item field is then
                            // fetched into index 4 and popped again. Example: with two items, the
                            // loop runs for i = 1 and i = 2, and after each pass the stack is back
                            // to the event table plus the eventItems table.
                            L.rawGet(2, i);

                            L.getField(3, "name");
                            // Each item must carry a name. The other item fields are optional and
                            // are applied only when they are non-nil.
                            TuneEventItem tuneEventItem = new TuneEventItem(L.checkString(4));

                            L.pop(1);

                            L.getField(3, "unitPrice");
                            if(!L.isNil(4)){
                                tuneEventItem.withUnitPrice(L.checkNumber(4));
                            }

                            L.pop(1);

                            L.getField(3, "quantity");
                            if(!L.isNil(4)){
                                // The item quantity goes through checkInteger, while unitPrice and
                                // revenue go through checkNumber.
                                tuneEventItem.withQuantity(L.checkInteger(4));
                            }

                            L.pop(1);

                            L.getField(3, "revenue");
                            if(!L.isNil(4)){
                                tuneEventItem.withRevenue(L.checkNumber(4));
                            }

                            L.pop(1);

                            L.getField(3, "attribute1");
                            if(!L.isNil(4)){
                                tuneEventItem.withAttribute1(L.checkString(4));
                            }

                            L.pop(1);

                            L.getField(3, "attribute2");
                            if(!L.isNil(4)){
                                tuneEventItem.withAttribute2(L.checkString(4));
                            }

                            L.pop(1);

                            L.getField(3, "attribute3");
                            if(!L.isNil(4)){
                                tuneEventItem.withAttribute3(L.checkString(4));
                            }

                            L.pop(1);

                            L.getField(3, "attribute4");
                            if(!L.isNil(4)){
                                tuneEventItem.withAttribute4(L.checkString(4));
                            }

                            L.pop(1);

                            L.getField(3, "attribute5");
                            if(!L.isNil(4)){
                                tuneEventItem.withAttribute5(L.checkString(4));
                            }

                            L.pop(1);


                            // Items are added in array order, so the list keeps the order of the
                            // Lua array.
                            tuneEventItems.add(tuneEventItem);



                            // Pops the item table itself, which returns the eventItems table to
                            // the top of the stack at index 2 for the next rawGet.
                            L.pop(1);
                        }
                    }
                }

                // Removes the eventItems value and leaves only the event table on the stack for
                // the remaining fields.
                L.pop(1);

                L.getField(1, "receipt");
                if(!L.isNil(2)){
                    receipt = L.checkString(2);
                }

                L.pop(1);

                L.getField(1, "receiptSignature");
                if(!L.isNil(2)){
                    receiptSignature = L.checkString(2);
                }

                L.pop(1);

                L.getField(1, "contentType");
                if(!L.isNil(2)){
                    contentType = L.checkString(2);
                }

                L.pop(1);

                L.getField(1, "contentId");
                if(!L.isNil(2)){
                    contentId = L.checkString(2);
                }

                L.pop(1);

                L.getField(1, "level");
                if(!L.isNil(2)){
                    level = L.checkInteger(2);
                }

                L.pop(1);

                L.getField(1, "quantity");
                if(!L.isNil(2)){
                    quantity = L.checkInteger(2);
                }

                L.pop(1);

                L.getField(1, "searchString");
                if(!L.isNil(2)){
                    searchString = L.checkString(2);
                }

                L.pop(1);

                L.getField(1, "rating");
                if(!L.isNil(2)){
                    rating = L.checkNumber(2);
                }

                L.pop(1);

                L.getField(1, "date1");
                if(!L.isNil(2)){
                    // Lua supplies the date in seconds since the epoch, but java.util.Date expects
                    // milliseconds. The cast truncates toward zero, so 1.5 seconds becomes a Date
                    // at 1500 ms.
                    double seconds = L.checkNumber(2);
                    long milliseconds = (long)(seconds * 1000);

                    date1 = new Date(milliseconds);
                }

                L.pop(1);

                L.getField(1, "date2");
                if(!L.isNil(2)){
                    // Uses the same seconds-to-milliseconds conversion as date1.
                    double seconds = L.checkNumber(2);
                    long milliseconds = (long)(seconds * 1000);

                    date2 = new Date(milliseconds);
                }

                L.pop(1);

                // These five attributes belong to the event itself. They are read from the event
                // table at index 1, separately from the item attributes read inside the loop.
                L.getField(1, "attribute1");
                if(!L.isNil(2)){
                    attribute1 = L.checkString(2);
                }

                L.pop(1);

                L.getField(1, "attribute2");
                if(!L.isNil(2)){
                    attribute2 = L.checkString(2);
                }

                L.pop(1);

                L.getField(1, "attribute3");
                if(!L.isNil(2)){
                    attribute3 = L.checkString(2);
                }

                L.pop(1);

                L.getField(1, "attribute4");
                if(!L.isNil(2)){
                    attribute4 = L.checkString(2);
                }

                L.pop(1);

                L.getField(1, "attribute5");
                if(!L.isNil(2)){
                    attribute5 = L.checkString(2);
                }

                L.pop(1);


                // Every with... call runs whether or not the field was present, so missing fields
                // are passed to the SDK as their default values instead of being skipped.
                TuneEvent tuneEvent = new TuneEvent(name);

                tuneEvent.withRevenue(revenue);
                tuneEvent.withCurrencyCode(currencyCode);
                tuneEvent.withAdvertiserRefId(advertiserRefId);
                tuneEvent.withEventItems(tuneEventItems);
                // The receipt and its signature are passed together in one call. Either one may be
                // null if absent.
                tuneEvent.withReceipt(receipt, receiptSignature);
                tuneEvent.withContentType(contentType);
                tuneEvent.withContentId(contentId);
                tuneEvent.withLevel(level);
                tuneEvent.withQuantity(quantity);
                tuneEvent.withSearchString(searchString);
                tuneEvent.withRating(rating);
                tuneEvent.withDate1(date1);
                tuneEvent.withDate2(date2);
                tuneEvent.withAttribute1(attribute1);
                tuneEvent.withAttribute2(attribute2);
                tuneEvent.withAttribute3(attribute3);
                tuneEvent.withAttribute4(attribute4);
                tuneEvent.withAttribute5(attribute5);


                // The event is sent only in the table path. The string path above sends just the
                // name.
                Tune.getInstance().measureEvent(tuneEvent);

                }

            }



        return 0;
    }

    /**
     * The isBoolean test comes before checkBoolean, so a non-boolean argument is silently ignored
     * instead of raising a Lua error.
     */
    public int setDebugMode(LuaState L) {
        if (Tune.getInstance() != null) {
            if (L.isBoolean(1)) {
                // Fetch function parameters
                boolean debug = L.checkBoolean(1);

                Tune.getInstance().setDebugMode(debug);
            }
        }

        return 0;
    }

    /**
     * The Lua deep link string is forwarded as the SDK's referral URL. A non-string argument is
     * ignored.
     */
    public int setDeepLink(LuaState L) {
        if (Tune.getInstance() != null) {
            if (L.isString(1)) {
                String deepLink = L.checkString(1);
                Tune.getInstance().setReferralUrl(deepLink);
            }
        }

        return 0;
    }

    /**
     * Follows the same guard pattern as setDebugMode: the SDK flag changes only when argument 1 is
     * a boolean.
     */
    public int setExistingUser(LuaState L) {
        if (Tune.getInstance() != null) {
            if (L.isBoolean(1)) {
                // Fetch function parameters
                boolean existingUser = L.checkBoolean(1);

                Tune.getInstance().setExistingUser(existingUser);
            }
        }

        return 0;
    }

    /**
     * When argument 1 passes the listener check, the old reference is deleted before the new one
     * is stored, so repeated calls do not pile up registry entries. The SDK listener is installed
     * even when argument 1 is not a listener, in which case the current reference is kept.
     */
    public int setListener(final LuaState L) {
        if (Tune.getInstance() != null) {
            if(CoronaLua.isListener(L, 1, TAG)) {
                CoronaLua.deleteRef(L, measurementListener);
                measurementListener = CoronaLua.newRef(L, 1);
            }

            // The anonymous listener reads the measurementListener field at callback time rather
            // than copying it here. A later setListener call therefore changes where results go,
            // and it also installs a new SDK listener. The LuaState passed to this call is
            // captured and used for every later callback.
            Tune.getInstance().setListener(new TuneListener() {
                @Override
                public void didSucceedWithData(JSONObject data) {
                    // The JSON result is turned into a string and becomes the message field of an
                    // event named didSucceedWithData.
                    sendMessage(L, measurementListener, "didSucceedWithData", data.toString());
                }

                // The two enqueue callbacks are not forwarded to Lua.
                @Override
                public void enqueuedRequest(String outboundUrl, JSONObject postBody) {

                }

                @Override
                public void enqueuedActionWithRefId(String refId) {

                }

                @Override
                public void didFailWithError(JSONObject error) {
                    // Failures reach the same Lua function as successes. Lua tells them apart by
                    // the event name didFailWithError.
                    sendMessage(L, measurementListener, "didFailWithError", error.toString());
                }
            });
        }

        return 0;

    }

    /**
     * A non-string argument is ignored, and the package name is forwarded to the SDK unchanged.
     */
    public int setPackageName(LuaState L) {
        if (Tune.getInstance() != null) {
            if (L.isString(1)) {
                String pkgName = L.checkString(1);
                Tune.getInstance().setPackageName(pkgName);
            }
        }

        return 0;
    }

    /**
     * This is the instance method behind the Lua function setShouldAutoCollectDeviceLocation. A
     * non-boolean argument is ignored.
     */
    public int setShouldAutoCollectDeviceLocation(LuaState L) {
        if (Tune.getInstance() != null) {
            if (L.isBoolean(1)) {
                // Fetch function parameters
                boolean auto = L.checkBoolean(1);

                Tune.getInstance().setShouldAutoCollectDeviceLocation(auto);
            }
        }

        return 0;
    }

    /**
     * The user id must be a Lua string. Any other type leaves the SDK setting unchanged.
     */
    public int setUserId(LuaState L) {
        if (Tune.getInstance() != null) {
            if (L.isString(1)) {
                String userId = L.checkString(1);
                Tune.getInstance().setUserId(userId);
            }
        }

        return 0;
    }

    /**
     * Uses the same reference-replacement pattern as setListener, but stores the reference in
     * deepLinkListener. The SDK check is started even if argument 1 is not a listener.
     */
    public int checkForDeferredDeeplink(final LuaState L) {
        if (Tune.getInstance() != null) {
            if(CoronaLua.isListener(L, 1, TAG)) {
                CoronaLua.deleteRef(L, deepLinkListener);
                deepLinkListener = CoronaLua.newRef(L, 1);
            }

            Tune.getInstance().checkForDeferredDeeplink(new TuneDeeplinkListener() {
                @Override
                public void didReceiveDeeplink(String deeplink) {
                    // A successful result arrives as an event named didReceiveDeeplink, with the
                    // deep link string as its message.
                    sendMessage(L, deepLinkListener, "didReceiveDeeplink", deeplink);
                }

                @Override
                public void didFailDeeplink(String error) {
                    // A failure goes to the same Lua function, as an event named didFailDeeplink
                    // carrying the error text.
                    sendMessage(L, deepLinkListener, "didFailDeeplink", error);
                }
            });
        }

        return 0;
    }

    /**
     * Builds a Corona event table whose name is the phase, adds the text as its message field, and
     * dispatches it to the Lua function held by the given registry reference. Every SDK callback
     * in this class goes through here.
     */
    private void sendMessage(LuaState L, int listener, String phase, String message){
        Log.d(TAG, "sendMessage: " + phase + " - " + message);

        CoronaLua.newEvent(L, phase);

        // setField with index -2 assigns the pushed string to the event table just below it and
        // pops the string, leaving only the event table for dispatchEvent.
        L.pushString(message);
        L.setField(-2, "message");

        // Any exception from dispatching, including one raised by the Lua listener, is caught and
        // printed, so it does not propagate into the SDK callback that called sendMessage.
        try{
            CoronaLua.dispatchEvent( L, listener, 0 );
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // [Lua] init(advertiserId, conversionKey)
    private class InitWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState L) {
            return init(L);
        }
    }

    /**
     * Each wrapper pairs the Lua-visible name returned by getName with one instance method. The
     * name becomes the key in the library table registered by invoke.
     */
    private class MeasureSessionWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "measureSession";
        }

        @Override
        public int invoke(LuaState L) {
            return measureSession(L);
        }
    }

    /**
     * Under this name, Lua calls accept either a string or a table, as handled by measureEvent.
     */
    private class MeasureEventWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "measureEvent";
        }

        @Override
        public int invoke(LuaState L) {
            return measureEvent(L);
        }
    }

    private class SetDebugModeWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "setDebugMode";
        }

        @Override
        public int invoke(LuaState L){
            return setDebugMode(L);
        }
    }

    private class SetDeepLinkWrapper implements NamedJavaFunction {
        @Override
        public String getName(){
            return "setDeepLink";
        }

        @Override
        public int invoke(LuaState L) {
            return setDeepLink(L);
        }

    }

    private class SetExistingUserWrapper implements NamedJavaFunction {
        @Override
        public String getName(){
            return "setExistingUser";
        }

        @Override
        public int invoke(LuaState L){
            return setExistingUser(L);
        }
    }

    /**
     * Setting a listener before init has no effect, because setListener checks Tune.getInstance()
     * first.
     */
    private class SetListenerWrapper implements NamedJavaFunction {
        @Override
        public String getName(){
            return "setListener";
        }

        @Override
        public int invoke(LuaState L){
            return setListener(L);
        }
    }

    private class SetPackageNameWrapper implements NamedJavaFunction {
        @Override
        public String getName(){
            return "setPackageName";
        }

        @Override
        public int invoke(LuaState L){
            return setPackageName(L);
        }
    }

    private class SetShouldAutoCollectLocationWrapper implements NamedJavaFunction {
        @Override
        public String getName(){
            // The Lua name spells out DeviceLocation in full, even though the class name shortens
            // it to Location.
            return "setShouldAutoCollectDeviceLocation";
        }

        @Override
        public int invoke(LuaState L){
            return setShouldAutoCollectDeviceLocation(L);
        }
    }

    private class SetUserIdWrapper implements NamedJavaFunction {
        @Override
        public String getName(){
            return "setUserId";
        }

        @Override
        public int invoke(LuaState L){
            return setUserId(L);
        }
    }

    /**
     * Registered last in invoke's array, this wrapper exposes the deferred deep link check to Lua
     * under the name returned below.
     */
    private class CheckForDeferredDeeplinkWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "checkForDeferredDeeplink";
        }

        @Override
        public int invoke(LuaState L) {
            // Delegates to the instance method, so the Lua callback reference is stored in this
            // LuaLoader's deepLinkListener field.
            return checkForDeferredDeeplink(L);
        }
    }
}
