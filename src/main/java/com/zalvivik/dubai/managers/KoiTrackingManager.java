/*
 * Sends Google Analytics hits through a single static tracker that is created on first use. Each
 * synchronized send method calls initTracker lazily and then builds an event, transaction, item or
 * screen-view hit. Transactions and items are both tagged in AED, and an item is linked to its
 * transaction through the same transaction name.
 */
package com.zalvivik.dubai.managers;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zalvivik.dubai.application.KoiApplication;

public class KoiTrackingManager {

    private static final String GOOGLE_ANALYTICS_KEY = "UA-XXXXXXXX-X";

    public static GoogleAnalytics analytics;
    public static Tracker tracker;

    private static void initTracker() {
        analytics = GoogleAnalytics.getInstance(KoiApplication.applicationContext);
        // The period is in seconds, so hits are batched and dispatched every 30 minutes.
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker(GOOGLE_ANALYTICS_KEY);
    }

    public static synchronized void sendAction(String category, String action, String label) {

        // A null in any of the three fields drops the event without creating the tracker.
        if (category == null || action == null || label == null) {
            return;
        }

        if (tracker == null) {
            initTracker();
        }

        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    public static synchronized void sendTransaction(String transactionName, double value) {
        if (transactionName == null) {
            return;
        }

        if (tracker == null) {
            initTracker();
        }
        
        tracker.send(new HitBuilders.TransactionBuilder().setTransactionId(transactionName).setAffiliation("Koi Ride").setRevenue(value).setTax(0).setShipping(0).setCurrencyCode("AED").build());
    }

    public static synchronized void sendItem(String transactionName, double value) {
        // A logged-in driver is required, because the type string is read before the null check on
        // the name.
        String koiTypeString = KoiApplication.getLoggedInDriver().getKoiTypeString();
        if (transactionName == null) {
            return;
        }

        if (tracker == null) {
            initTracker();
        }

        // Records one item named "<type> Trip", using the type string as both SKU and category.
        tracker.send(new HitBuilders.ItemBuilder().setTransactionId(transactionName).setName(koiTypeString + " Trip").setSku(koiTypeString).setCategory(koiTypeString).setPrice(value).setQuantity(1L).setCurrencyCode("AED").build());
    }

    public static synchronized void sendScreenName(String screen) {
        if (tracker == null) {
            initTracker();
        }

        // The screen name stays on the tracker, so later hits carry it until it is set again.
        tracker.setScreenName(screen);
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }
}
