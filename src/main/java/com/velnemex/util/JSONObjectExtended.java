package com.velnemex.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lenient read access over a JSONObject: a missing key gives "" or 0 instead of a JSONException,
 * and a malformed URL gives null.
 */
public class JSONObjectExtended {

    private JSONObject mObject;

    public JSONObjectExtended(JSONObject object) {
        mObject = object;
    }

    public String getString(String key) {
        // optString gives "" for a missing key and turns a non-string value into text, for example
        // 5 into "5".
        return mObject.optString(key);
    }

    public int getInt(String key) {
        // optInt gives 0 for a missing or unparseable value; a numeric string such as "7" gives 7.
        return mObject.optInt(key);
    }

    public URL getURL(String key) {
        try {
            // A missing key or a value without a known protocol throws MalformedURLException,
            // hence null.
            return new URL(getString(key));
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * An array gives its strings; a single string gives a list of that one string.
     */
    public List<String> valueAsListOfStrings(String key) {
        List<String> toRet = new ArrayList<String>();
        JSONArray array = mObject.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Non-string elements, such as numbers, are skipped rather than converted.
                if (array.opt(i) instanceof String) {
                    toRet.add(array.optString(i));
                }
            }
        } else if (mObject.opt(key) instanceof String) {
            toRet.add(mObject.optString(key));
        }
        return toRet;
    }
}
