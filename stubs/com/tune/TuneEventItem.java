// Stand-in for the attribution SDK: one item of an event, keeping every value given.
package com.tune;

import org.json.JSONObject;

public class TuneEventItem {
    final JSONObject values = new JSONObject();

    public TuneEventItem(String name) {
        with("name", name);
    }

    private TuneEventItem with(String member, Object value) {
        Tune.put(values, member, value);
        return this;
    }

    public TuneEventItem withUnitPrice(double unitPrice) {
        return with("unitPrice", unitPrice);
    }

    public TuneEventItem withQuantity(int quantity) {
        return with("quantity", quantity);
    }

    public TuneEventItem withRevenue(double revenue) {
        return with("revenue", revenue);
    }

    public TuneEventItem withAttribute1(String attribute) {
        return with("attribute1", attribute);
    }

    public TuneEventItem withAttribute2(String attribute) {
        return with("attribute2", attribute);
    }

    public TuneEventItem withAttribute3(String attribute) {
        return with("attribute3", attribute);
    }

    public TuneEventItem withAttribute4(String attribute) {
        return with("attribute4", attribute);
    }

    public TuneEventItem withAttribute5(String attribute) {
        return with("attribute5", attribute);
    }
}
