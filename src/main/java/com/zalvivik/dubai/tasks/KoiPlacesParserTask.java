package com.zalvivik.dubai.tasks;

/**
 * Holds the listener through which the main screen reports the travelled distance and duration.
 */
public class KoiPlacesParserTask {

    public interface KoiPlacesParserTaskListener {
        void onParsedData(String distance, String duration);
    }
}
