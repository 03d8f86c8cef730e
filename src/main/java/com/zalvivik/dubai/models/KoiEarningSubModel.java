/*
 * Holds one earning or ride record, filled from JSON keys that match the field names. It has no
 * setters, and it keeps every figure, date and id as the server's text.
 */
package com.zalvivik.dubai.models;

import java.util.ArrayList;

/**
 * Gson model of one earning or ride figure set (a period or a journey); entries are its finer rows.
 */
public class KoiEarningSubModel {

    private String label;
    private String total_rides;
    private String bill;
    private String commission;
    private String earning;
    private String fare;
    private String salik;
    private String discount;
    private String tip;
    /**
     * Dates stay as raw text; KoiUtil.getDate can parse them when they are in the server's
     * yyyy-MM-dd HH:mm:ss form.
     */
    private String start_date;
    private String end_date;
    private String request_id;
    private String start_address;
    private String end_address;
    /**
     * Nested rows of the same type, so a period can hold its journeys; null when the JSON has no
     * entries.
     */
    private ArrayList<KoiEarningSubModel> entries;

    public String getLabel() {
        return label;
    }

    public String getTotal_rides() {
        return total_rides;
    }

    public String getBill() {
        return bill;
    }

    public String getCommission() {
        return commission;
    }

    public String getEarning() {
        return earning;
    }

    public String getFare() {
        return fare;
    }

    public String getSalik() {
        return salik;
    }

    public String getDiscount() {
        return discount;
    }

    public String getTip() {
        return tip;
    }

    public String getStart_date() {
        return start_date;
    }

    public String getEnd_date() {
        return end_date;
    }

    public String getRequest_id() {
        return request_id;
    }

    public String getStart_address() {
        return start_address;
    }

    public String getEnd_address() {
        return end_address;
    }

    public ArrayList<KoiEarningSubModel> getEntries() {
        return entries;
    }
}
