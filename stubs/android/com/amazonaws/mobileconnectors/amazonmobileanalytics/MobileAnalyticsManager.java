/*
 * Stand-in for Amazon Mobile Analytics' MobileAnalyticsManager (not the library's real code): one
 * manager per app ID per process, holding an in-memory EventClient and SessionClient. Nothing is
 * sent anywhere.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.util.HashMap;
import java.util.Map;

public class MobileAnalyticsManager {

    private static final Map<String, MobileAnalyticsManager> sInstances = new HashMap<>();

    private final EventClient mEventClient = new EventClient();
    private final SessionClient mSessionClient = new SessionClient();

    private MobileAnalyticsManager() {
    }

    /**
     * Returns the manager already made for appId, or makes one. The region, credentials and
     * config are accepted as the real call takes them; with no delivery they change nothing.
     */
    public static synchronized MobileAnalyticsManager getOrCreateInstance(Context context, String appId, Regions region,
            CognitoCachingCredentialsProvider credentialsProvider, AnalyticsConfig config) {
        MobileAnalyticsManager manager = sInstances.get(appId);
        if (manager == null) {
            manager = new MobileAnalyticsManager();
            sInstances.put(appId, manager);
        }
        return manager;
    }

    public EventClient getEventClient() {
        return mEventClient;
    }

    public SessionClient getSessionClient() {
        return mSessionClient;
    }
}
