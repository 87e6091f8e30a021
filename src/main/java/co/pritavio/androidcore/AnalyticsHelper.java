/*
 * Records app usage events to a mobile analytics service through one shared helper. getInstance
 * builds the credentials provider and analytics manager once, then on every call refreshes the
 * tenant and user global attributes from stored preferences. Each send method packs enum-keyed
 * attribute and metric pairs and hands them to createAndRecordEvent, which turns the enums into
 * their name strings and records the event. When the manager could not be created, the recording,
 * session and submit calls return without doing anything.
 */
package co.pritavio.androidcore;

import android.content.Context;
import android.util.Pair;

import co.pritavio.androidcore.model.Message;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.model.component.Component;
import co.pritavio.androidcore.model.tenant.PublicConfig;
import co.pritavio.androidcore.model.user.User;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsConfig;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.EventClient;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.amazonaws.regions.Regions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AnalyticsHelper {

    private static final String TAG = AnalyticsHelper.class.getCanonicalName();

    /**
     * Both statics are shared across the process; mAnalytics stays null when initialization fails,
     * and every later call checks it.
     */
    private static AnalyticsHelper mAnalyticsHelper;
    private static MobileAnalyticsManager mAnalytics;


    /**
     * Event types; each name field is the event type string actually recorded.
     */
    public enum EventType {
        LOGIN ("LoginEvent"),
        LOGIN_ERROR ("LoginError"),
        FORGOT_PASSWORD ("ForgotPasswordRequest"),
        PUSH_RECEIVED ("PushReceived"),
        PUSH_OPENED ("PushOpened"),
        PAGE_VIEWED("PageViewed"),
        COMPONENT_ACTIONED("ComponentActioned"),
        PAGE_FAVORITED("PageFavorited");

        public String name;

        EventType(String name) {
            this.name = name;
        }
    }

    /**
     * Attribute keys; the name string, not the enum constant, is what is stored on events and
     * global attributes.
     */
    public enum Attribute {
        USER_ID ("UserID"),
        TENANT_ID ("TenantID"),
        PAGE_ID ("PageID"),
        PAGE_NAME ("PageName"),
        PAGE_VIEW_FROM_PAGE ("FromPageID"),
        PAGE_VIEW_FROM_MESSAGE ("FromMessageID"),
        COMPONENT_ID ("ComponentID"),
        COMPONENT_TYPE ("ComponentType"),
        COMPONENT_NAME ("ComponentName"),
        PUSH_PROCESSED_ID ("ProcessedID"),
        PUSH_CAMPAIGN_ID ("CampaignID"),
        PUSH_MESSAGE_ID ("MessageID"),
        LOGIN_EVENT_TYPE ("LoginEventType"),
        FAVORITED_TYPE ("FavoritedType"),
        DUMMY ("Dummy");

        public String name;

        Attribute(String name) {
            this.name = name;
        }
    }

    public enum Metric {
        PAGE_VIEW_DURATION ("Duration");

        public String name;

        Metric(String name) {
            this.name = name;
        }
    }

    /**
     * Values sent as the FavoritedType attribute by sendPageFavoritedEvent.
     */
    public enum FavoritedType {
        FAVORITED ("Favorited"),
        UNFAVORITED ("Unfavorited");

        public String name;

        FavoritedType(String name) {
            this.name = name;
        }
    }

    /**
     * Values sent as the LoginEventType attribute; login and logout are both recorded under the
     * LOGIN event type and told apart only by this value.
     */
    public enum LoginEventType {
        LOGGED_IN ("LoggedIn"),
        LOGGED_OUT ("LoggedOut");

        public String name;

        LoginEventType(String name) {
            this.name = name;
        }
    }

    /**
     * Returns the shared helper, creating it on the first call. mAnalyticsHelper is assigned
     * before the manager is built, so if building fails the attempt is not repeated on later calls
     * and mAnalytics stays null.
     */
    public static AnalyticsHelper getInstance(Context context) {
        PreferenceHelper prefs = PreferenceHelper.getInstance(context);
        PublicConfig config = prefs.getConfig();

        if (mAnalyticsHelper == null) {
            // The application context is passed on so the static manager keeps no reference to a
            // caller's activity.
            Context applicationContext = context.getApplicationContext();
            mAnalyticsHelper = new AnalyticsHelper();

            // Any failure while building the provider or manager, including a missing config, is
            // only logged here, leaving mAnalytics unset: events are then not recorded.
            try {
                // Initialize the AWS Cognito credentials provider
                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                        applicationContext, config.aws_analytics.idp_id, Regions.fromName(config.aws_analytics.region) // Region
                );

                // Initialize the Mobile Analytics manager
                mAnalytics = MobileAnalyticsManager.getOrCreateInstance(
                        applicationContext,
                        config.aws_analytics.application_id, //Amazon Mobile Analytics App ID
                        Regions.fromName(config.aws_analytics.region),
                        credentialsProvider,
                        new AnalyticsConfig().withAllowsWANDelivery(true));
            } catch (Exception e) {
                Log.e(TAG, "Failed to initialize Amazon Mobile Analytics", e);
            }
        }

        // The user is read on every call, so the USER_ID global attribute follows the latest
        // stored login or logout.
        User user = prefs.getUser();

        // Update global attributes with the current tenant and user
        if (mAnalytics != null) {
            // A null config or user sets these global attributes to null rather than leaving the
            // previous values in place.
            mAnalytics.getEventClient().addGlobalAttribute(Attribute.TENANT_ID.name, config == null ? null : config.tenant_id);
            mAnalytics.getEventClient().addGlobalAttribute(Attribute.USER_ID.name, user == null ? null : user.id);
        }

        return mAnalyticsHelper;
    }

    /**
     * Push events carry the message's id, message_id and campaign_id; message must not be null.
     */
    public void sendPushReceivedEvent(Message message) {
        createAndRecordEvent(
                EventType.PUSH_RECEIVED,
                Arrays.asList(
                        new Pair<>(Attribute.PUSH_PROCESSED_ID, message.id),
                        new Pair<>(Attribute.PUSH_MESSAGE_ID, message.message_id),
                        new Pair<>(Attribute.PUSH_CAMPAIGN_ID, message.campaign_id)
                ),
                null
        );
    }

    public void sendPushOpenedEvent(Message message) {
        createAndRecordEvent(
                EventType.PUSH_OPENED,
                Arrays.asList(
                        new Pair<>(Attribute.PUSH_PROCESSED_ID, message.id),
                        new Pair<>(Attribute.PUSH_MESSAGE_ID, message.message_id),
                        new Pair<>(Attribute.PUSH_CAMPAIGN_ID, message.campaign_id)
                ),
                null
        );
    }

    /**
     * Example: a duration of 4 returns early; a duration of 12 records PAGE_VIEWED with PageID,
     * PageName, the optional FromPageID or FromMessageID, and a Duration metric of 12.0.
     */
    public void sendPageViewedEvent(Page page, Page parentPage, Message parentMessage, double pageViewDuration) {
        if (pageViewDuration < 5)
            return; // Skip events with durations that are too small.

        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and the
        // optional add calls below would fail on it.
        List<Pair<Attribute, String>> attributes = new ArrayList<> (Arrays.asList(
            new Pair<>(Attribute.PAGE_ID, page.id),
                new Pair<>(Attribute.PAGE_NAME, page.name)
        ));
        if (parentPage != null)
            attributes.add(new Pair<>(Attribute.PAGE_VIEW_FROM_PAGE, parentPage.id));
        if (parentMessage != null)
            attributes.add(new Pair<>(Attribute.PAGE_VIEW_FROM_MESSAGE, parentMessage.message_id));

        createAndRecordEvent(
                EventType.PAGE_VIEWED,
                attributes,
                Arrays.asList(
                        new Pair<>(Metric.PAGE_VIEW_DURATION, pageViewDuration)
                )
        );
    }

    /**
     * COMPONENT_TYPE is filled from component.key; page and component must not be null.
     */
    public void sendComponentActionedEvent(Page page, Component component) {
        createAndRecordEvent(
                EventType.COMPONENT_ACTIONED,
                Arrays.asList(
                        new Pair<>(Attribute.PAGE_ID, page.id),
                        new Pair<>(Attribute.PAGE_NAME, page.name),
                        new Pair<>(Attribute.COMPONENT_ID, component.id),
                        new Pair<>(Attribute.COMPONENT_TYPE, component.key),
                        new Pair<>(Attribute.COMPONENT_NAME, component.name)
                ),
                null
        );
    }

    public void sendPageFavoritedEvent(Page page, FavoritedType type) {
        createAndRecordEvent(
                EventType.PAGE_FAVORITED,
                Arrays.asList(
                    new Pair<>(Attribute.PAGE_ID, page.id),
                    new Pair<>(Attribute.PAGE_NAME, page.name),
                    new Pair<>(Attribute.FAVORITED_TYPE, type.name)
                ),
                null
        );
    }


    /**
     * userID is attached to this event in addition to the USER_ID global attribute set in
     * getInstance.
     */
    public void sendLoginEvent(String userID) {
        createAndRecordEvent(
                EventType.LOGIN,
                Arrays.asList(
                        new Pair<>(Attribute.USER_ID, userID),
                        new Pair<>(Attribute.LOGIN_EVENT_TYPE, LoginEventType.LOGGED_IN.name)
                ),
                null
        );
    }

    /**
     * Carries only the LoggedOut type attribute of its own, plus whatever global attributes are
     * set.
     */
    public void sendLogoutEvent() {
        createAndRecordEvent(
                EventType.LOGIN,
                Arrays.asList(
                        new Pair<>(Attribute.LOGIN_EVENT_TYPE, LoginEventType.LOGGED_OUT.name)
                ),
                null
        );
    }

    /**
     * Login error and forgot-password events carry no attributes or metrics of their own, so both
     * lists are passed as null.
     */
    public void sendLoginErrorEvent() {
        createAndRecordEvent(
                EventType.LOGIN_ERROR,
                null,
                null
        );
    }

    public void sendForgotPasswordEvent() {
        createAndRecordEvent(
                EventType.FORGOT_PASSWORD,
                null,
                null
        );
    }

    /**
     * Session calls go straight to the manager; when getInstance could not create it they do
     * nothing.
     */
    public void pauseSession() {
        if (mAnalytics != null)
            mAnalytics.getSessionClient().pauseSession();
    }

    public void resumeSession() {
        if (mAnalytics != null)
            mAnalytics.getSessionClient().resumeSession();
    }

    /**
     * Null attribute or metric lists are skipped, but eventType must be non-null because its name
     * is read. Enum keys are converted to their name strings here.
     */
    public final void createAndRecordEvent(EventType eventType, List<Pair<Attribute, String>> attributes, List<Pair<Metric, Double>> metrics) {
        if (mAnalytics == null) {
            return;
        }
        EventClient eventClient = mAnalytics.getEventClient();

        // Create an event of the given type
        AnalyticsEvent event = eventClient.createEvent(eventType.name);

        if (attributes != null)
            for (Pair<Attribute, String> dimension : attributes)
                event.addAttribute(dimension.first.name, dimension.second);


        if (metrics != null)
            for (Pair<Metric, Double> metric : metrics)
                event.addMetric(metric.first.name, metric.second);

        eventClient.recordEvent(event);

        Log.d(TAG, "Event recorded: " + event.getEventType() + ", attrs: " + event.getAllAttributes() + ", metrics: " + event.getAllMetrics());
    }

    /**
     * Asks the event client to submit everything recorded so far; does nothing when the manager
     * was never created.
     */
    public void submitAllEvents() {
        if (mAnalytics == null)
            return;
        mAnalytics.getEventClient().submitEvents();
        Log.d(TAG, "All session events submitted");
    }
}
