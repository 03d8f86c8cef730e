package com.zalvivik.dubai.models;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Base of the server objects that carry an "id".
 */
public class KoiObject implements Serializable {

    private int id;

    public KoiObject(JSONObject json) {
        id = json.optInt("id");
    }

    public int getId() {
        return id;
    }
}
