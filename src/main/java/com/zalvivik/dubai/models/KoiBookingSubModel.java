/*
 * Declares five private string fields of a booking and no methods, so nothing here reads or sets
 * them.
 */
package com.zalvivik.dubai.models;

@SuppressWarnings("unused")
public class KoiBookingSubModel {
    private String id;
    private String schedule_at;
    private String area;
    private String passenger;
    private String drop_off;
}
