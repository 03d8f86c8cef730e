// Stand-in for Google Analytics' hit builders: each builds its hit's measurement-protocol fields as a map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> mHit = new HashMap<>();

        HitBuilder(String hitType) {
            set("&t", hitType);
        }

        /**
         * Package-private here and takes any value, stored as its String.valueOf text; the
         * library's set is public and takes a String, so callers outside this package cannot set
         * fields directly.
         */
        @SuppressWarnings("unchecked")
        T set(String name, Object value) {
            mHit.put(name, String.valueOf(value));
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mHit);
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }
    }

    public static class TransactionBuilder extends HitBuilder<TransactionBuilder> {
        public TransactionBuilder() {
            super("transaction");
        }

        public TransactionBuilder setTransactionId(String transactionId) {
            return set("&ti", transactionId);
        }

        public TransactionBuilder setAffiliation(String affiliation) {
            return set("&ta", affiliation);
        }

        public TransactionBuilder setRevenue(double revenue) {
            return set("&tr", revenue);
        }

        public TransactionBuilder setTax(double tax) {
            return set("&tt", tax);
        }

        public TransactionBuilder setShipping(double shipping) {
            return set("&ts", shipping);
        }

        public TransactionBuilder setCurrencyCode(String currencyCode) {
            return set("&cu", currencyCode);
        }
    }

    public static class ItemBuilder extends HitBuilder<ItemBuilder> {
        public ItemBuilder() {
            super("item");
        }

        public ItemBuilder setTransactionId(String transactionId) {
            return set("&ti", transactionId);
        }

        public ItemBuilder setName(String name) {
            return set("&in", name);
        }

        public ItemBuilder setSku(String sku) {
            return set("&ic", sku);
        }

        public ItemBuilder setCategory(String category) {
            return set("&iv", category);
        }

        public ItemBuilder setPrice(double price) {
            return set("&ip", price);
        }

        public ItemBuilder setQuantity(long quantity) {
            return set("&iq", quantity);
        }

        public ItemBuilder setCurrencyCode(String currencyCode) {
            return set("&cu", currencyCode);
        }
    }
}
