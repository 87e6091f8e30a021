/*
 * Stand-in for Amazon Mobile Analytics' AnalyticsConfig (not the library's real code): holds the
 * delivery option the app sets.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class AnalyticsConfig {

    private boolean mAllowsWANDelivery = true;

    /**
     * Whether events may be delivered over mobile data; returns this config for chaining.
     */
    public AnalyticsConfig withAllowsWANDelivery(boolean allowsWANDelivery) {
        mAllowsWANDelivery = allowsWANDelivery;
        return this;
    }
}
