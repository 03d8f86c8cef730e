package com.zalvivik.dubai.models;

import java.io.Serializable;

/**
 * A toll gate read from its GeoFire key "id:name:area".
 */
public class KoiTollGate implements Serializable {

    String id;
    private String name;

    public KoiTollGate(String key) {
        String[] parts = key.split(":");
        id = parts[0];
        name = parts.length > 1 ? parts[1] : "";
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
