package com.zalvivik.dubai.models;

import com.zalvivik.dubai.R;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The logged-in driver, built from the login response's "data". Status 1 online, 2 request
 * pending, 3 busy, 4 offline. koiTypeId 1 drives KOI 18 and 2 drives KOI 32; a type 2 driver may
 * switch his current type to 1 to take KOI 18 requests too.
 */
public class ZalviVik implements Serializable {

    private int id;
    private String firstName;
    private String lastName;
    private String imageUrl;
    private int status;
    private int koiTypeId;
    private int currentType;
    private KoiCar car;

    public ZalviVik(JSONObject response) {
        JSONObject data = response.optJSONObject("data");
        id = data.optInt("id");
        firstName = data.optString("first_name");
        lastName = data.optString("last_name");
        imageUrl = data.optString("image", null);
        status = data.optInt("status");
        koiTypeId = data.optInt("koi_type_id");
        currentType = koiTypeId;
        car = new KoiCar(data.optJSONObject("car"));
    }

    public int getId() {
        return id;
    }

    public String getFullName() {
        return firstName + " " + lastName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public KoiCar getCar() {
        return car;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getKoiTypeId() {
        return koiTypeId;
    }

    public int getCurrentType() {
        return currentType;
    }

    public void setCurrentType(int currentType) {
        this.currentType = currentType;
    }

    public String getKoiTypeString() {
        if (koiTypeId != 2) {
            return "KOI 18";
        }
        return currentType == 1 ? "KOI 18/32" : "KOI 32";
    }

    /**
     * The type part of the driver's GeoFire key "driver<type>:<id>".
     */
    public String getDriverTypeString() {
        return typeString(koiTypeId);
    }

    public String getDriverCurrentTypeString() {
        return typeString(currentType);
    }

    private static String typeString(int type) {
        return type == 2 ? "32" : "18";
    }

    /**
     * The traveller's marker once the trip has started (the traveller rides with the driver),
     * otherwise the driver's own marker.
     */
    public int getCurrentPositionDrawable(KoiTrip trip) {
        return trip != null && trip.getStatus() == KoiTrip.TRIP_STATUS_STARTED ? R.drawable.traveller_location : R.drawable.my_current_position_marker;
    }

    public static class KoiCar implements Serializable {

        private String make;
        private String model;

        KoiCar(JSONObject car) {
            make = car.optString("make");
            model = car.optString("model");
        }

        public String getFullModel() {
            return (make + " " + model).trim();
        }
    }
}
