// Stand-in for the attribution SDK: one event to measure, keeping every value given.
package com.tune;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TuneEvent {
    final JSONObject values = new JSONObject();

    public TuneEvent(String name) {
        with("name", name);
    }

    /**
     * Keeps the value under the name of the member that gave it; null keeps nothing.
     */
    private TuneEvent with(String member, Object value) {
        Tune.put(values, member, value);
        return this;
    }

    private TuneEvent withDate(String member, Date date) {
        return with(member, date == null ? null : date.getTime());
    }

    public TuneEvent withRevenue(double revenue) {
        return with("revenue", revenue);
    }

    public TuneEvent withCurrencyCode(String currencyCode) {
        return with("currencyCode", currencyCode);
    }

    public TuneEvent withAdvertiserRefId(String advertiserRefId) {
        return with("advertiserRefId", advertiserRefId);
    }

    public TuneEvent withEventItems(List<TuneEventItem> eventItems) {
        if (eventItems == null) {
            return this;
        }
        JSONArray items = new JSONArray();
        for (TuneEventItem item : eventItems) {
            items.put(item.values);
        }
        return with("eventItems", items);
    }

    public TuneEvent withReceipt(String receipt, String receiptSignature) {
        return with("receipt", receipt).with("receiptSignature", receiptSignature);
    }

    public TuneEvent withContentType(String contentType) {
        return with("contentType", contentType);
    }

    public TuneEvent withContentId(String contentId) {
        return with("contentId", contentId);
    }

    public TuneEvent withLevel(int level) {
        return with("level", level);
    }

    public TuneEvent withQuantity(int quantity) {
        return with("quantity", quantity);
    }

    public TuneEvent withSearchString(String searchString) {
        return with("searchString", searchString);
    }

    public TuneEvent withRating(double rating) {
        return with("rating", rating);
    }

    public TuneEvent withDate1(Date date) {
        return withDate("date1", date);
    }

    public TuneEvent withDate2(Date date) {
        return withDate("date2", date);
    }

    public TuneEvent withAttribute1(String attribute) {
        return with("attribute1", attribute);
    }

    public TuneEvent withAttribute2(String attribute) {
        return with("attribute2", attribute);
    }

    public TuneEvent withAttribute3(String attribute) {
        return with("attribute3", attribute);
    }

    public TuneEvent withAttribute4(String attribute) {
        return with("attribute4", attribute);
    }

    public TuneEvent withAttribute5(String attribute) {
        return with("attribute5", attribute);
    }
}
