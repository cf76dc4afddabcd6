/*
 * Parses strings into org.json objects or arrays, printing the stack trace and returning null
 * instead of throwing on any parse failure, so callers must test the result for null.
 */
package com.rennetix.ssposa.classes;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonHelperUtils {

    public static JSONObject JSONAnalysisObject(String jsonString) {

        JSONObject js = null;
        try {

            js = new JSONObject(jsonString);

        } catch (Exception e) {

            e.printStackTrace();

        }

        return js;
    }

    public static JSONArray JSONAnalysisArray(String jsonString) {

        JSONArray ja = null;
        try {

            ja = new JSONArray(jsonString);

        } catch (Exception e) {

            e.printStackTrace();
        }

        return ja;
    }
}
