package com.melbetra.seedmail.utils;

import org.json.JSONException;
import org.json.JSONObject;

/** A profile from the server's JSON; fields it lacks are "". */
public class UserInfoJsonParser2 {
    public String name = "";
    public String company = "";
    public String department = "";
    public String title = "";

    public UserInfoJsonParser2(String json) {
        try {
            JSONObject object = new JSONObject(json);
            name = object.optString("name");
            company = object.optString("company");
            department = object.optString("department");
            title = object.optString("title");
        } catch (JSONException e) {
            // not JSON: every field stays ""
        }
    }
}
