/*
 * Stand-in for Amazon Mobile Analytics' AnalyticsEvent (not the library's real code): an event type
 * with named string attributes and numeric metrics, kept in memory.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnalyticsEvent {

    private final String mEventType;
    private final long mTimestamp = System.currentTimeMillis();
    private final Map<String, String> mAttributes = new LinkedHashMap<>();
    private final Map<String, Double> mMetrics = new LinkedHashMap<>();

    AnalyticsEvent(String eventType) {
        mEventType = eventType;
    }

    public AnalyticsEvent addAttribute(String name, String value) {
        mAttributes.put(name, value);
        return this;
    }

    public AnalyticsEvent addMetric(String name, Double value) {
        mMetrics.put(name, value);
        return this;
    }

    public String getEventType() {
        return mEventType;
    }

    public Map<String, String> getAllAttributes() {
        return new LinkedHashMap<>(mAttributes);
    }

    public Map<String, Double> getAllMetrics() {
        return new LinkedHashMap<>(mMetrics);
    }
}
