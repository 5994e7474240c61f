// Stand-in for the attribution SDK: what a measurement's result is told to.
package com.tune;

import org.json.JSONObject;

public interface TuneListener {
    void didSucceedWithData(JSONObject data);

    void enqueuedRequest(String outboundUrl, JSONObject postBody);

    void enqueuedActionWithRefId(String refId);

    void didFailWithError(JSONObject error);
}
