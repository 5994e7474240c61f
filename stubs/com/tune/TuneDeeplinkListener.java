// Stand-in for the attribution SDK: what a deferred deep link check's result is told to.
package com.tune;

public interface TuneDeeplinkListener {
    void didReceiveDeeplink(String deeplink);

    void didFailDeeplink(String error);
}
