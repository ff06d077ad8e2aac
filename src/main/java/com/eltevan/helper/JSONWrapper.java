/*
 * Wraps one org.json JSONObject so callers can read values with fallbacks and write values without
 * handling checked exceptions. The object comes from a stream, a string or the caller. When none
 * is set, getObject creates an empty one on first use, so every accessor works on a non-null
 * object. Reads return a caller default or an empty string, or they store and return a fresh empty
 * child. Writes go through put and only print a failure. getJSONArrList turns an array nested
 * under another key into wrappers that record their position.
 */
package com.eltevan.helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONWrapper {

    /**
     * Position of this wrapper in the array it came from; only getJSONArrList sets it, otherwise
     * it stays 0.
     */
    private int index;
    /**
     * Null until a constructor or setter assigns it, or until getObject replaces it with an empty
     * object.
     */
    private JSONObject object;

    public JSONWrapper() {
        super();
    }

    public JSONWrapper(JSONObject object) {
        super();
        this.object = object;
    }

    public JSONWrapper(InputStream istream) throws JSONException, IOException {
        StringBuilder builder = new StringBuilder();
        InputStreamReader isr = new InputStreamReader(istream);
        BufferedReader reader = new BufferedReader(isr);
        String str = "";
        // readLine drops line terminators, so lines are joined with no separator before parsing;
        // JSON tolerates this because newlines between tokens are only whitespace.
        while ((str = reader.readLine()) != null) {
            builder.append(str);
        }
        JSONTokener tokener = new JSONTokener(builder.toString());
        object = new JSONObject(tokener);
    }

    public JSONWrapper(String jsonString) throws JSONException {
        JSONTokener tokener = new JSONTokener(jsonString);
        object = new JSONObject(tokener);
    }

    public JSONObject getObject() {
        if (object == null)
            object = new JSONObject();
        return object;
    }

    public void setObject(JSONObject object) {
        this.object = object;
    }

    public void setObject(InputStream istream) throws JSONException {
        try {
            // A parse error propagates as JSONException, while a read failure is only printed and
            // leaves the current object unchanged.
            object = new JSONWrapper(istream).getObject();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean getBool(String key, boolean def) {
        try {
            // Any JSONException, including a missing key, keeps def; for example getBool("x",
            // true) on {} returns true.
            def = getObject().getBoolean(key);
        } catch (JSONException e) {
        }
        return def;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getInt(String key, int def) {
        try {
            def = getObject().getInt(key);
        } catch (JSONException e) {
        }
        return def;
    }

    public String getString(String key) {
        // A missing key, or a failing getString, falls through to the empty string rather than
        // throwing.
        if (getObject().has(key)) {
            try {
                return getObject().getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public void setItem(String key, String value) {
        try {
            getObject().put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setItem(String key, JSONArray value) {
        try {
            getObject().put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setItem(String key, int value) {
        try {
            getObject().put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setItem(String key, boolean value) {
        try {
            getObject().put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getJSONObject(String key) {
        // optJSONObject gives null for a missing key and for a value of another type. Either way
        // an empty object is stored under the key, replacing the old value, and returned, so later
        // changes to it land in this object.
        JSONObject ret = getObject().optJSONObject(key);
        if (ret == null) {
            ret = new JSONObject();
            setItem(key, ret);
        }
        return ret;
    }

    public JSONArray getJSONArray(String key) {
        JSONArray ret = getObject().optJSONArray(key);
        if (ret == null) {
            ret = new JSONArray();
            setItem(key, ret);
        }
        return ret;
    }

    public void setJSONArray(String key, JSONArray values) {
        setItem(key, values);
    }

    public List<JSONWrapper> getJSONArrList(String objectkey, String arrkey) {
        List<JSONWrapper> list = new ArrayList<JSONWrapper>();
        // Goes through getJSONObject, so a missing objectkey leaves an empty object stored under
        // it as a side effect.
        JSONArray ret = getJSONObject(objectkey).optJSONArray(arrkey);
        if (ret != null) {
            for (int i = 0; i < ret.length(); i++) {
                // An element that is not an object yields null; that wrapper then gets an empty
                // object from getObject on first use.
                JSONObject obj = ret.optJSONObject(i);
                JSONWrapper arrw = new JSONWrapper(obj);
                arrw.setIndex(i);
                list.add(arrw);
            }
        }
        return list;
    }

    public void setItem(String key, JSONObject value) {
        try {
            getObject().put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return getObject().toString();
    }
}
