/*
 * Records one trip: start and end addresses, fare figures read from server JSON, the GPS points
 * recorded along the way and the toll gates passed. getPath and getTollGatesPassed turn the points
 * and gates into JSON arrays through Gson, and setLocations(String) and setTollgates parse that
 * form back. The point list is transient, so Java serialization drops it and callers must restore
 * it from its JSON. recalculateDistance sums the points into distanceTravelledInMeters once, using
 * a negative value as the not-yet-computed marker.
 */
package com.zalvivik.dubai.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvivik.dubai.utils.KoiPersistenceStoreUtil;
import com.zalvivik.dubai.utils.KoiUtil;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class KoiJourney implements Serializable {
    private int id;
    private KoiAddress startAddress;
    private KoiAddress endAddress;
    private String distanceRemainingToReachClient;
    private String durationRemainingToReachClient;

    private String startDateString;
    private String endDateString;
    private String fare;
    private String discount;
    private String surcharge;
    private String distanceTravelled;
    private String durationTravelled;
    /**
     * Skipped by Java serialization; rebuilt through setLocations(String), for example from a
     * getPath result.
     */
    private transient ArrayList<LatLng> locations;
    private ArrayList<KoiTollGateTracker> passedTollGates;
    /**
     * A negative value means no distance has been computed yet; recalculateDistance sums the path
     * only while the value is below zero.
     */
    private float distanceTravelledInMeters = -0.1f;
    private long timeTravelled;

    public KoiAddress getStartAddress() {
        return startAddress;
    }

    public void setStartAddress(KoiAddress startAddress) {
        this.startAddress = startAddress;
    }

    public KoiJourney() {

    }

    /**
     * A null object leaves every field unset. A JSONException, including one rethrown by
     * KoiAddress, is printed and stops reading, keeping the fields filled so far.
     */
    public KoiJourney(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                if (jsonObject.has("id")) {
                    this.id = jsonObject.getInt("id");
                }
                if (jsonObject.has("start_at")) {
                    this.startDateString = jsonObject.getString("start_at");
                }
                if (jsonObject.has("end_at")) {
                    this.endDateString = jsonObject.getString("end_at");
                }
                if (jsonObject.has("fare")) {
                    this.fare = jsonObject.getString("fare");
                }
                if (jsonObject.has("discount")) {
                    this.discount = jsonObject.getString("discount");
                }
                if (jsonObject.has("surcharge")) {
                    this.surcharge = jsonObject.getString("surcharge");
                }

                // Both addresses are parsed from the same top-level object, so they get the same
                // coordinate and the same street, area, city and country; only the labels taken
                // from "end_location" and "start_location" differ.
                endAddress = new KoiAddress(jsonObject);
                if (endAddress != null) {
                    if (jsonObject.has("end_location")) {
                        endAddress.setCombinedAddress(jsonObject.getString("end_location"));
                    }
                }
                startAddress = new KoiAddress(jsonObject);
                if (startAddress != null) {
                    if (jsonObject.has("start_location")) {
                        startAddress.setCombinedAddress(jsonObject.getString("start_location"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getSurcharge() {
        return surcharge;
    }

    public void setSurcharge(String surcharge) {
        this.surcharge = surcharge;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    public KoiAddress getEndAddress() {
        return endAddress;
    }

    public void setEndAddress(KoiAddress endAddress) {
        this.endAddress = endAddress;
    }

    public String getDistanceRemainingToReachClient() {
        return distanceRemainingToReachClient;
    }

    public void setDistanceRemainingToReachClient(String distanceRemainingToReachClient) {
        this.distanceRemainingToReachClient = distanceRemainingToReachClient;
    }

    public String getDurationRemainingToReachClient() {
        return durationRemainingToReachClient;
    }

    public void setDurationRemainingToReachClient(String durationRemainingToReachClient) {
        this.durationRemainingToReachClient = durationRemainingToReachClient;
    }

    public String getStartDateString() {
        return startDateString;
    }

    public void setStartDateString(String startDateString) {
        this.startDateString = startDateString;
    }

    public Date getStartDate() {

        // With no start string, this falls back to the trip start time held by
        // KoiPersistenceStoreUtil.
        return this.startDateString == null?new Date(KoiPersistenceStoreUtil.getTripStartedTime()):KoiUtil.getDate(this.startDateString);
    }

    public String getEndDateString() {
        return endDateString;
    }

    public void setEndDateString(String endDateString) {
        this.endDateString = endDateString;
    }

    /**
     * Parses endDateString with KoiUtil.getDate and has no fallback like the one in getStartDate.
     */
    public Date getEndDate() {
        return KoiUtil.getDate(this.endDateString);
    }

    /**
     * Creates the list on first use and returns the field itself, so points that callers add stay
     * in the journey.
     */
    public ArrayList<LatLng> getLocations() {
        if (this.locations == null) {
            locations = new ArrayList<>();
        }
        return locations;
    }

    /**
     * Gson writes each LatLng by its latitude and longitude fields; a null list or a conversion
     * error gives an empty array.
     */
    public JSONArray getPath() {
        JSONArray pathJson = new JSONArray();
        if (locations != null) {
            Gson gson = new Gson();
            try {
                pathJson = new JSONArray(gson.toJson(this.locations));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return pathJson;
    }

    /**
     * Each tracker becomes a KoiTollGateServerObject holding only the gate id and the formatted
     * passing time before Gson conversion; a null list gives an empty array.
     */
    public JSONArray getTollGatesPassed() {
        JSONArray tollgatesJson = new JSONArray();
        if (passedTollGates != null) {
            ArrayList<KoiTollGateServerObject> tollgateServerObjects = new ArrayList<>();
            for (KoiTollGateTracker tracker : this.passedTollGates) {
                KoiTollGateServerObject serverObject = new KoiTollGateServerObject(tracker);
                tollgateServerObjects.add(serverObject);
            }
            Gson gson = new Gson();
            try {
                tollgatesJson = new JSONArray(gson.toJson(tollgateServerObjects));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return tollgatesJson;
    }

    /**
     * Parses the JSON array form that getPath produces. A null or blank string leaves the current
     * list untouched, and malformed JSON surfaces as a Gson exception.
     */
    public void setLocations(String pathString) {
        if (pathString != null && pathString.trim().length() > 0) {
            Type listType = new TypeToken<ArrayList<LatLng>>() {
            }.getType();
            Gson gson = new Gson();
            ArrayList<LatLng> locations = gson.fromJson(pathString, listType);
            setLocations(locations);
        }
    }

    /**
     * Follows the same rules as setLocations(String), but reads the array as KoiTollGateTracker
     * objects and replaces the passed-gate list.
     */
    public void setTollgates(String pathString) {
        if (pathString != null && pathString.trim().length() > 0) {
            Type listType = new TypeToken<ArrayList<KoiTollGateTracker>>() {
            }.getType();
            Gson gson = new Gson();
            ArrayList<KoiTollGateTracker> tollgates = gson.fromJson(pathString, listType);
            setPassedTollGates(tollgates);
        }
    }

    public void setLocations(ArrayList<LatLng> locations) {
        this.locations = locations;
    }

    public String getFare() {
        return fare;
    }

    public void setFare(String fare) {
        this.fare = fare;
    }

    public String getDistanceTravelled() {
        return distanceTravelled;
    }

    public void setDistanceTravelled(String distanceTravelled) {
        this.distanceTravelled = distanceTravelled;
    }

    public String getDurationTravelled() {
        return durationTravelled;
    }

    public void setDurationTravelled(String durationTravelled) {
        this.durationTravelled = durationTravelled;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public float getDistanceTravelledInMeters() {
        return distanceTravelledInMeters;
    }

    public void setDistanceTravelledInMeters(float distanceTravelledInMeters) {
        this.distanceTravelledInMeters = distanceTravelledInMeters;
    }

    /**
     * Sums hops between consecutive points and skips any single hop of 2000 m or more. Example:
     * hops 500, 2500 and 300 m give 800. A distance already computed is kept; otherwise an empty
     * or null path stores 0.
     */
    public void recalculateDistance() {
        // The -0.1 marker clamps to 0 here, and that 0 is what gets stored when no summing
        // happens.
        float distance = Math.max(getDistanceTravelledInMeters(), 0);
        if (locations != null && locations.size() > 0) {
            // After one call the stored value is zero or more, so later calls keep it even when
            // points were added; setting a negative distance forces a fresh sum.
            if (getDistanceTravelledInMeters() < 0) {
                LatLng prevLatLong = null;
                for (LatLng latLng : locations) {
                    if (prevLatLong != null) {
                        float temp_distance = KoiUtil.distanceInMeters(prevLatLong, latLng);
                        if(temp_distance < 2000){
                            distance += temp_distance;
                        }else{
                            temp_distance = 0;
                        }
                    }
                    prevLatLong = latLng;
                }
            }
        }
        this.distanceTravelledInMeters = distance;

    }

    /**
     * Only this getter and setter read and write it; no method in this class derives it.
     */
    public long getTimeTravelled() {
        return timeTravelled;
    }

    public void setTimeTravelled(long timeTravelled) {
        this.timeTravelled = timeTravelled;
    }

    /**
     * Created on first use and returned as the live list, so trackers that callers add are kept
     * and later sent by getTollGatesPassed.
     */
    public ArrayList<KoiTollGateTracker> getPassedTollGates() {
        if(this.passedTollGates == null){
            this.passedTollGates = new ArrayList<>();
        }
        return passedTollGates;
    }

    public void setPassedTollGates(ArrayList<KoiTollGateTracker> passedTollGates) {
        this.passedTollGates = passedTollGates;
    }
}
