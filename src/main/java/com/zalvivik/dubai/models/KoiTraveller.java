/*
 * Reads the passenger's name, contact details and rating from JSON once, in the constructor; the
 * getters return the stored values.
 */
package com.zalvivik.dubai.models;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The passenger of a request, from its "user" object.
 */
public class KoiTraveller implements Serializable {

    private String firstName;
    private String lastName;
    private String mobile;
    private String email;
    private float rating;

    public KoiTraveller(JSONObject json) {
        firstName = json.optString("first_name");
        lastName = json.optString("last_name");
        mobile = json.optString("mobile");
        // email is null when the key is missing or JSON null, while the other strings fall back to
        // empty text when their key is missing.
        email = json.isNull("email") ? null : json.optString("email");
        // A missing or non-numeric rating gives 0.
        rating = (float) json.optDouble("rating", 0);
    }

    /**
     * A missing name part leaves a stray space: a first name Sam with no last name gives "Sam ".
     */
    public String getFullName() {
        return firstName + " " + lastName;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }

    public float getRating() {
        return rating;
    }
}
