/*
 * Reduces a KoiTollGateTracker to its gate id and its passing time formatted by
 * KoiUtil.getKoiDateString, the shape Gson sends in KoiJourney.getTollGatesPassed.
 */
package com.zalvivik.dubai.models;

import com.zalvivik.dubai.utils.KoiUtil;

import java.util.Date;

@SuppressWarnings("unused")
public class KoiTollGateServerObject {

    private String id;
    private String time;

    public KoiTollGateServerObject(KoiTollGateTracker tracker) {
        id = tracker.getTollGate().getId();
        time = KoiUtil.getKoiDateString(new Date(tracker.passedTime));
    }
}
