/*
 * Holds a street, area, city and country plus an optional map coordinate, filled from
 * placeholders, an Android geocoder Address or a JSON object. getCombinedAddress builds a one-line
 * label from street, area and city on first use and stores it, so a label that was set directly or
 * built earlier wins over later field changes. Java serialization writes the strings by default
 * and the coordinate as two trailing doubles.
 */
package com.zalvivik.dubai.models;

import android.location.Address;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class KoiAddress implements Serializable {

    private String street;
    private String area;
    private String city;
    private String country;
    private String combinedAddress;
    /**
     * Transient; writeObject and readObject carry it as a latitude and longitude pair.
     */
    private transient LatLng latLng;

    /**
     * Placeholder text; with combinedAddress still null, getCombinedAddress later yields "Street,
     * Area, Dubai".
     */
    public KoiAddress(LatLng latLng){
        street = "Street";
        area = "Area";
        city = "Dubai";
        country = "UAE";
        this.latLng = latLng;
    }
    /**
     * A null address keeps the empty strings, "UAE" and a null latLng. Otherwise area, city and
     * country take whatever the Address returns, which may be null.
     */
    public KoiAddress(Address address){
        street = "";
        area = "";
        city = "";
        country = "UAE";
        if(address != null){
            if(address.getMaxAddressLineIndex()>=0){
                combinedAddress = address.getAddressLine(0);
                street = address.getAddressLine(0);
            }

            area = address.getAdminArea();
            city = address.getLocality();
            country = address.getCountryName();
            latLng = new LatLng(address.getLatitude(), address.getLongitude());
        }
    }

    /**
     * Absent keys leave the matching field null; a JSONException is printed and rethrown to the
     * caller.
     */
    public KoiAddress(JSONObject jsonObject) throws JSONException {
        try {
            double latitude = -1;
            double longitude = -1;

            if (jsonObject.has("lat")) {
                try {
                    latitude = Double.parseDouble(jsonObject.getString("lat"));
                } catch (NumberFormatException ignored) {
                }
            }
            if (jsonObject.has("lng")) {
                try {
                    longitude = Double.parseDouble(jsonObject.getString("lng"));
                } catch (NumberFormatException ignored) {
                }
            }

            // Read after "lng", so "long" wins when both keys are present.
            if (jsonObject.has("long")) {
                try {
                    longitude = Double.parseDouble(jsonObject.getString("long"));
                } catch (NumberFormatException ignored) {
                }
            }

            // -1 marks a missing or unparseable part; e.g. lat "25.2" with lng "abc" leaves latLng
            // null.
            if (latitude != -1 && longitude != -1) {
                latLng = new LatLng(latitude, longitude);
            }

            if (jsonObject.has("street")) {
                this.street = jsonObject.getString("street");
            }
            if (jsonObject.has("area")) {
                this.area = jsonObject.getString("area");
            }
            if (jsonObject.has("city")) {
                this.city = jsonObject.getString("city");
            }
            if (jsonObject.has("country")) {
                this.country = jsonObject.getString("country");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;

        }
    }

    public KoiAddress() {

    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    /**
     * A non-blank stored label is returned as is. Otherwise the trimmed, non-blank street, area
     * and city are joined with ", ", leaving country out, and the result is stored; e.g. street "
     * 5 Road ", area null and city "Dubai" give "5 Road, Dubai". An empty result is rebuilt on the
     * next call.
     */
    public String getCombinedAddress() {
        if (combinedAddress != null && combinedAddress.trim().length() > 0) {

        } else {
            combinedAddress = "";
            if (street != null && street.trim().length() > 0) {
                combinedAddress += street.trim();
            }

            if (area != null && area.trim().length() > 0) {
                String appendString = "";
                if (combinedAddress.length() > 0) {
                    appendString = ", ";
                }
                combinedAddress += appendString + area.trim();
            }

            if (city != null && city.trim().length() > 0) {
                String appendString = "";
                if (combinedAddress.length() > 0) {
                    appendString = ", ";
                }
                combinedAddress += appendString + city.trim();
            }

            // A label that still starts with a comma, e.g. one built from a street beginning with
            // ",", loses that first character.
            combinedAddress = combinedAddress.trim();
            if (combinedAddress.length() > 0) {
                if (combinedAddress.substring(0, 1).equalsIgnoreCase(",")) {
                    combinedAddress = combinedAddress.substring(1);
                }
            }
        }
        return combinedAddress;
    }

    public void setCombinedAddress(String combinedAddress) {
        this.combinedAddress = combinedAddress;
    }

    /**
     * The doubles follow the default fields and are written only when latLng is set, so the stream
     * holds either zero or two extra values.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();

        if (latLng != null) {
            out.writeDouble(latLng.latitude);
            out.writeDouble(latLng.longitude);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {

            in.defaultReadObject();

            // If no doubles were written, this read throws and the empty catch leaves latLng null.
            latLng = new LatLng(in.readDouble(), in.readDouble());
        } catch (Exception e) {
        }
    }
}
