/*
 * Groups four KoiEarningSubModel values named day, week, month and months, each null until set.
 * Plain getters and setters read and replace them, and the fields are package-private, so code in
 * this package can also reach them directly.
 */
package com.zalvivik.dubai.models;

@SuppressWarnings("unused")
public class KoiEarning {
    KoiEarningSubModel day;
    KoiEarningSubModel week;
    KoiEarningSubModel month;
    KoiEarningSubModel months;

    public KoiEarningSubModel getDay() {
        return day;
    }

    public void setDay(KoiEarningSubModel day) {
        this.day = day;
    }

    public KoiEarningSubModel getWeek() {
        return week;
    }

    public void setWeek(KoiEarningSubModel week) {
        this.week = week;
    }

    public KoiEarningSubModel getMonth() {
        return month;
    }

    public void setMonth(KoiEarningSubModel month) {
        this.month = month;
    }

    public KoiEarningSubModel getMonths() {
        return months;
    }

    public void setMonths(KoiEarningSubModel months) {
        this.months = months;
    }
}
