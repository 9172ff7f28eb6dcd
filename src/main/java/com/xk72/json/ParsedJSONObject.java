package com.xk72.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object parsed from text.
 */
public class ParsedJSONObject extends JSONObject {

    /** @throws JSONException if the text is not a JSON object */
    public ParsedJSONObject(String source) throws JSONException {
        super(source);
    }

}
