/*
 * Stand-in for Amazon Mobile Analytics' EventClient (not the library's real code): makes events
 * carrying the global attributes, records them in memory, and on submit moves them to an in-memory
 * submitted list. Nothing is sent anywhere.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EventClient {

    private final Map<String, String> mGlobalAttributes = new LinkedHashMap<>();
    private final List<AnalyticsEvent> mRecordedEvents = new ArrayList<>();
    private final List<AnalyticsEvent> mSubmittedEvents = new ArrayList<>();

    /**
     * Sets an attribute added to every event created from now on; a later call for the same name
     * replaces the value.
     */
    public synchronized void addGlobalAttribute(String attributeName, String attributeValue) {
        mGlobalAttributes.put(attributeName, attributeValue);
    }

    /**
     * A new event of eventType, starting with the current global attributes.
     */
    public synchronized AnalyticsEvent createEvent(String eventType) {
        AnalyticsEvent event = new AnalyticsEvent(eventType);
        for (Map.Entry<String, String> attribute : mGlobalAttributes.entrySet())
            event.addAttribute(attribute.getKey(), attribute.getValue());
        return event;
    }

    /**
     * Queues the event until the next submitEvents.
     */
    public synchronized void recordEvent(AnalyticsEvent event) {
        mRecordedEvents.add(event);
    }

    /**
     * Moves every queued event to the submitted list.
     */
    public synchronized void submitEvents() {
        mSubmittedEvents.addAll(mRecordedEvents);
        mRecordedEvents.clear();
    }
}
