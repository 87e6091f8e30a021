/*
 * Keeps the app's tenant, session, content and inbox state in two key-value stores and hands out
 * one process-wide instance. Tenant-level values (tenant id and password, MFA settings, public
 * config, guest flag, notification settings) go in the default SharedPreferences. Session values
 * (user, API token, application, current menu and page, SSO list, favorites, messages, push ids,
 * timestamps) go in a SecureSharedPreferences store. Objects are saved as JSON through GsonHelper,
 * and four of them are also held in static caches that setters refresh and that logout and
 * changeTenant null. logout wipes only the secure store, while changeTenant also wipes the default
 * store before opening the tenant picker and telling HomeActivity to finish.
 */
package co.pritavio.androidcore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.pritavio.androidcore.model.Application;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.Menu;
import co.pritavio.androidcore.model.Message;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.model.component.Component;
import co.pritavio.androidcore.model.component.Link;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.tenant.PageResponse;
import co.pritavio.androidcore.model.tenant.PublicConfig;
import co.pritavio.androidcore.model.tenant.SSO;
import co.pritavio.androidcore.model.user.MFA;
import co.pritavio.androidcore.model.user.TokenRequest;
import co.pritavio.androidcore.model.user.TokenResponse;
import co.pritavio.androidcore.model.user.User;
import co.pritavio.androidcore.view.HomeActivity;
import co.pritavio.androidcore.view.OnPageRetrievedCallback;
import co.pritavio.androidcore.view.login.MultiAppActivity;

import com.github.rtoshiro.secure.SecureSharedPreferences;
import com.google.gson.reflect.TypeToken;
import com.jaredrummler.android.device.DeviceName;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

import retrofit2.Call;
import retrofit2.Response;

public class PreferenceHelper {
    /**
     * Key names only; the store a key lives in is set by its accessor, so a key must be read from
     * the same store it was written to, or the reader just gets its default.
     */
    private static final String MULTI_TENANT_ID = "MultiTenantID";
    private static final String MULTI_TENANT_PASSWORD = "MultiTenantPassword";

    private static final String USER = "User";
    private static final String PASSWORD = "Password";
    private static final String MFA_SETTINGS = "MFASettings";
    private static final String API_TOKEN = "APIToken";
    private static final String CONFIG = "Config";
    private static final String APPLICATION = "Application";
    private static final String APPLICATION_VERSION = "ApplicationVersion";
    private static final String APPLICATION_HASH = "ApplicationHash";
    private static final String CURRENT_MENU = "CurrentMenu";
    private static final String CURRENT_PAGE = "CurrentPage";
    private static final String SSO_LIST = "SSOListV2";
    private static final String FAVORITES = "Favorites";
    private static final String MESSAGES = "Messages";
    private static final String NEW_MESSAGES = "NewMessages";
    private static final String FIREBASE_INSTANCE_ID = "FirebaseInstanceID";
    private static final String FIREBASE_PUSH_TOKEN = "FirebasePushToken";
    private static final String APP_INACTIVE_TIME = "AppInactiveTime";
    private static final String CONTENT_REFRESH_TIME = "ContentRefreshTime";
    private static final String GUEST_MODE = "GuestMode";

    private static final String TAG = PreferenceHelper.class.getName();

    public static final String GUEST_LOGIN_USERNAME = "apple_demo";
    public static final String GUEST_LOGIN_PASSWORD = "YOUR_GUEST_PASSWORD";

    /**
     * Built lazily by the first getInstance call and then reused, so the context and stores passed
     * in that first call serve the whole process.
     */
    private static PreferenceHelper mPreferenceHelper;

    private Context mContext;
    private SharedPreferences mPrefs;
    private SecureSharedPreferences mSecurePrefs;
    private GsonHelper mGson;

    /**
     * Static caches that outlive any caller. getApplication fills its cache on read, whereas
     * getUser, getConfig and getMessages return a cache only after a setter or a list mutation has
     * filled it, and otherwise parse the stored JSON again on every call.
     */
    private static User cachedUser;
    private static PublicConfig cachedConfig;
    private static Application cachedApplication;
    private static List<Message> cachedMessages;

    /**
     * Gets the singleton instance of the PreferenceHelper
     *
     * @return instance of the PreferenceHelper
     */
    public static PreferenceHelper getInstance(Context ctx) {
        if (mPreferenceHelper == null) {
            // The application context is kept rather than the caller's context, so the long-lived
            // singleton holds no reference to a passed Activity.
            Context context = ctx.getApplicationContext();
            mPreferenceHelper = new PreferenceHelper();
            mPreferenceHelper.mContext = context;
            mPreferenceHelper.mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            mPreferenceHelper.mSecurePrefs = new SecureSharedPreferences(context);
            mPreferenceHelper.mGson = GsonHelper.getInstance();
        }
        return mPreferenceHelper;
    }

    public boolean isGuestMode() {
        return mPrefs.getBoolean(GUEST_MODE, false);
    }

    public void setGuestMode(boolean isGuestMode) {
        mPrefs.edit().putBoolean(GUEST_MODE, isGuestMode).apply();
    }

    /**
     * Returns the first stored SSO entry that has a URL pattern occurring as a substring of url,
     * and records that pattern's position in selectedIndex. For example, patterns ["portal",
     * "login"] and url "host/login/x" give selectedIndex 1. It returns null when no list is stored
     * or nothing matches. The list is parsed again on every call, so selectedIndex is set only on
     * the returned object and is never saved.
     */
    public SSO matchSSO(String url) {
        String ssoJson = mSecurePrefs.getString(SSO_LIST, "");
        if(TextUtils.isEmpty(ssoJson))
            return null;

        Type type = new TypeToken<List<SSO>>() {
        }.getType();
        List<SSO> ssoList = mGson.getObjectFromJson(ssoJson, type);

        for(SSO sso : ssoList) {
            for(int i = 0; i < sso.urls.size(); i++) {
                if(url.contains(sso.urls.get(i))) {
                    sso.selectedIndex = i;
                    return sso;
                }
            }
        }

        return null;
    }

    public void saveSSOList(List<SSO> ssoList) {
        // Saved as a JSON array that matchSSO reads back with a typed List<SSO> token.
        mSecurePrefs.edit().putString(SSO_LIST, mGson.getJsonFromObject(ssoList, List.class)).apply();
    }

    /**
     * Returns the cached user only when setUser has run in this process; otherwise it parses the
     * stored JSON each time and leaves the cache empty.
     */
    public User getUser() {
        if (cachedUser == null) {
            String jsonUser = mSecurePrefs.getString(USER, "");
            return mGson.getObjectFromJson(jsonUser, User.class);
        } else {
            return cachedUser;
        }
    }

    public void setUser(User user) {
        String jsonUser = mGson.getJsonFromObject(user, User.class);
        // commit writes synchronously, so the user is on disk before this returns; most other
        // setters here use the asynchronous apply.
        mSecurePrefs.edit().putString(USER, jsonUser).commit();
        cachedUser = user;
    }

    public void clearPassword() {
        mSecurePrefs.edit().remove(PASSWORD).apply();
    }
    public String getPassword() {
        return mSecurePrefs.getString(PASSWORD, "");
    }

    /**
     * Builds a device registration request from the OS release, device model, default locale as a
     * BCP 47 code, and the stored push token and instance id. The push token and instance id are
     * empty strings if they have not been saved yet.
     */
    public TokenRequest getTokenRequest() {
        TokenRequest tokenRequest = new TokenRequest();

        tokenRequest.platform = "Android";
        tokenRequest.os_version = Build.VERSION.RELEASE;
        tokenRequest.device_model = DeviceName.getDeviceName();
        tokenRequest.locale = Utils.toBcp47LanguageCode(Locale.getDefault());

        tokenRequest.token = getFirebasePushToken();

        tokenRequest.device_id = getFirebaseInstanceId();

        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            tokenRequest.app_version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return tokenRequest;
    }

    public TokenResponse getApiToken() {
        String jsonApiToken = mSecurePrefs.getString(API_TOKEN, "");
        return mGson.getObjectFromJson(jsonApiToken, TokenResponse.class);
    }

    public void setApiToken(TokenResponse token) {
        String jsonApiToken = mGson.getJsonFromObject(token, TokenResponse.class);
        // Written with commit, like the user, so the token is persisted synchronously.
        mSecurePrefs.edit().putString(API_TOKEN, jsonApiToken).commit();
    }

    public void removeApiToken() {
        mSecurePrefs.edit().remove(API_TOKEN).apply();
    }

    public String getFirebasePushToken() {
        return mSecurePrefs.getString(FIREBASE_PUSH_TOKEN, "");
    }

    public void setFirebasePushToken(String tokenId) {
        mSecurePrefs.edit().putString(FIREBASE_PUSH_TOKEN, tokenId).apply();
    }

    public String getFirebaseInstanceId() {
        return mSecurePrefs.getString(FIREBASE_INSTANCE_ID, "");
    }

    public void setFirebaseInstanceId(String id) {
        mSecurePrefs.edit().putString(FIREBASE_INSTANCE_ID, id).apply();
    }

    /**
     * Stores the current wall-clock time in milliseconds; getInactiveStartTime reads it back and
     * resetInactiveStartTime removes it.
     */
    public void setInactiveStartTime() {
        long timestamp = Calendar.getInstance().getTimeInMillis();
        mSecurePrefs.edit().putLong(APP_INACTIVE_TIME, timestamp).apply();
    }

    public void resetInactiveStartTime() {
        mSecurePrefs.edit().remove(APP_INACTIVE_TIME).apply();
    }

    public Calendar getInactiveStartTime() {
        Calendar inactiveStartTime = null;
        // 0 serves as the absent marker, so an unset or removed time yields null rather than a
        // Calendar at the epoch.
        long timestamp = mSecurePrefs.getLong(APP_INACTIVE_TIME, 0);
        if(timestamp != 0) {
            inactiveStartTime = Calendar.getInstance();
            inactiveStartTime.setTimeInMillis(timestamp);
        }
        return inactiveStartTime;
    }

    public void setContentRefreshTime() {
        long timestamp = Calendar.getInstance().getTimeInMillis();
        mSecurePrefs.edit().putLong(CONTENT_REFRESH_TIME, timestamp).apply();
    }

    /**
     * Same scheme as getInactiveStartTime: null until setContentRefreshTime has stored a non-zero
     * timestamp.
     */
    public Calendar getContentRefreshTime() {
        Calendar contentRefreshTime = null;
        long timestamp = mSecurePrefs.getLong(CONTENT_REFRESH_TIME, 0);
        if(timestamp != 0) {
            contentRefreshTime = Calendar.getInstance();
            contentRefreshTime.setTimeInMillis(timestamp);
        }
        return contentRefreshTime;
    }

    /**
     * Cancels every shown notification and clears every key in the secure store, so the user,
     * token, application, menu, page, SSO list, favorites, messages, push ids and timestamps all
     * go. The secure-backed caches are nulled so stale objects are not served afterwards.
     * cachedConfig is kept because the config lives in the default store, which logout leaves
     * untouched.
     */
    public void logout() {
        NotificationManagerCompat.from(mContext).cancelAll();
        mSecurePrefs.edit().clear().apply();
        cachedApplication = null;
        cachedMessages = null;
        cachedUser = null;
    }

    /**
     * logout runs first, then the default store is wiped, which also drops the tenant id, MFA
     * settings, guest flag and the push, vibrate and ringtone settings. The tenant picker is
     * started before the finish broadcast, so the picker is launched by the time HomeActivity is
     * told to close.
     */
    public void changeTenant(Activity ctx) {
        logout();
        mPrefs.edit().clear().apply();
        cachedConfig = null;
        ctx.startActivity(MultiAppActivity.newIntent(ctx));
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ctx);
        manager.sendBroadcast(new Intent(HomeActivity.ACTION_FINISH));
    }

    public void setMultiTenantId(String multiTenantID) {
        mPrefs.edit().putString(MULTI_TENANT_ID, multiTenantID).apply();
    }

    public String getMultiTenantID() {
        return mPrefs.getString(MULTI_TENANT_ID, "");
    }

    public void setMultiTenantPassword(String multiTenantPassword) {
        mPrefs.edit().putString(MULTI_TENANT_PASSWORD, multiTenantPassword).apply();
    }

    public String getMultiTenantPassword() {
        return mPrefs.getString(MULTI_TENANT_PASSWORD, "");
    }

    /**
     * Stored in the default store, so it survives logout and is removed only by changeTenant.
     */
    public MFA getMFASettings() {
        String mfaSettingsJson = mPrefs.getString(MFA_SETTINGS, "");
        return mGson.getObjectFromJson(mfaSettingsJson, MFA.class);
    }

    public void setMFASettings(MFA mfaSettings) {
        String mfaSettingsJson = mGson.getJsonFromObject(mfaSettings, MFA.class);
        mPrefs.edit().putString(MFA_SETTINGS, mfaSettingsJson).apply();
    }

    /**
     * Returns the cached config only when setConfig has run in this process; otherwise the stored
     * JSON is parsed on each call.
     */
    public PublicConfig getConfig() {
        if (cachedConfig == null) {
            String configJson = mPrefs.getString(CONFIG, "");
            return mGson.getObjectFromJson(configJson, PublicConfig.class);
        } else {
            return cachedConfig;
        }
    }

    public void setConfig(PublicConfig config) {
        String configJson = mGson.getJsonFromObject(config, PublicConfig.class);
        mPrefs.edit().putString(CONFIG, configJson).apply();
        cachedConfig = config;
    }

    /**
     * Needs a stored config with an application. Because the constant is compared first, a null
     * plan_type gives false.
     */
    public boolean isBaseApp() {
        return PublicConfig.PLAN_TYPE_BASE.equals(getConfig().application.plan_type);
    }

    /**
     * Loads the stored application into the cache on first use and returns that same object
     * afterwards; getMenuById, getPageById and the home and about lookups all read through here.
     */
    public Application getApplication() {
        if(cachedApplication == null) {
            String jsonApplication = mSecurePrefs.getString(APPLICATION, "");
            cachedApplication = mGson.getObjectFromJson(jsonApplication, Application.class);
        }

        return cachedApplication;
    }

    public void setApplication(Application application) {
        String jsonApplication = mGson.getJsonFromObject(application, Application.class);
        mSecurePrefs.edit().putString(APPLICATION, jsonApplication).apply();
        cachedApplication = application;
    }

    public int getApplicationVersion() {
        try {
            // Returns -1 when no version is stored; a ClassCastException, thrown when the key
            // holds a value of another type, is also mapped to -1.
            return mSecurePrefs.getInt(APPLICATION_VERSION, -1);
        } catch (ClassCastException err) {
            Log.d(TAG, "application version is null");
            return -1;
        }
    }

    public void setApplicationVersion(int version) {
        mSecurePrefs.edit().putInt(APPLICATION_VERSION, version).apply();
    }

    public String getUserApplicationHash() {
        return mSecurePrefs.getString(APPLICATION_HASH, "");
    }

    public void setUserApplicationHash(String hash) {
        mSecurePrefs.edit().putString(APPLICATION_HASH, hash).apply();
    }

    public Menu getCurrentMenu() {
        String jsonCurrentMenu = mSecurePrefs.getString(CURRENT_MENU, "");
        return mGson.getObjectFromJson(jsonCurrentMenu, Menu.class);
    }

    public void setCurrentMenu(Menu menu) {
        String jsonCurrentMenu = mGson.getJsonFromObject(menu, Menu.class);
        mSecurePrefs.edit().putString(CURRENT_MENU, jsonCurrentMenu).apply();
    }

    /**
     * Looks the id up in the structureMap of the application returned by getApplication.
     */
    public Menu getMenuById(String id) {
        return getApplication().structureMap.get(id);
    }

    public Page getCurrentPage() {
        String jsonCurrentPage = mSecurePrefs.getString(CURRENT_PAGE, "");
        return mGson.getObjectFromJson(jsonCurrentPage, Page.class);
    }

    public void setCurrentPage(Page page) {
        String jsonCurrentPage = mGson.getJsonFromObject(page, Page.class);
        mSecurePrefs.edit().putString(CURRENT_PAGE, jsonCurrentPage).apply();
    }

    public Page getPageById(String id) {
        return getApplication().pageMap.get(id);
    }

    /**
     * When the page is already in the application's pageMap, the listener receives it at once, and
     * the server request is still sent. The listener can therefore be called twice: first with the
     * local page, then with the fetched page or a failure. The request uses the stored API token,
     * so a token must have been saved.
     */
    public void getPageByIdAsync(final String id, final OnPageRetrievedCallback listener) {
        final Page page = getApplication().pageMap.get(id);
        if (page != null) {
            listener.onPageRetrieved(page);
        }

        Utils.getUserService(mContext).getPage(getApiToken().getTokenForAuthorization(), id).enqueue(new AuthCallback(mContext) {
            @Override
            public void onSuccess(Call <ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // The body is read as a string and parsed as a PageResponse; a response with
                    // no page counts as a failure, the same as an IO error.
                    PageResponse pageResponse = GsonHelper.getInstance().getObjectFromJson(response.body().string(), PageResponse.class);
                    if (pageResponse != null && pageResponse.page != null) {
                        listener.onPageRetrieved(pageResponse.page);
                    } else {
                        listener.onPageRetrieveFailed();
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    listener.onPageRetrieveFailed();
                }
            }

            @Override
            public void onFail(Call <ResponseBody> call, ErrorBody errorBody, Throwable t) {
                Log.e(TAG, "error while attempting to get page: " + t.getMessage());
                listener.onPageRetrieveFailed();
            }
        });
    }

    /**
     * Walks homePages in order and returns the first page found in pageMap whose groups overlap
     * the user's group_ids, or the single group "guest_users" in guest mode, or which includes
     * "all". For example, user groups ["staff"] and home pages A with ["admins"] and B with
     * ["all"] return B. With no qualifying page it falls back to the application's home id.
     */
    public Page getHomePage() {
        Application application = getApplication();
        if (!application.homePages.isEmpty()) {
            List<String> userGroups;
            if(isGuestMode()) {
                userGroups = Arrays.asList("guest_users");
            } else {
                userGroups = getUser().group_ids;
            }

            for(String homeId: application.homePages) {
                Page page = getPageById(homeId);
                if(page == null)
                    continue;

                // Copied because retainAll changes the list it is called on, and page.groups must
                // stay intact.
                List<String> intersection = new ArrayList<>(page.groups);
                intersection.retainAll(userGroups);

                // skip if no intersection between groups and not open to the "all" group
                if(intersection.isEmpty() && !page.groups.contains("all"))
                    continue;

                return page;
            }
        }

        return getPageById(getApplication().home);
    }

    public Page getAboutPage() {
        return getPageById(getApplication().about);
    }

    /**
     * Prefers the application's privacy URL; the public config is consulted only when no
     * application is stored, and null comes back when neither is stored.
     */
    public Uri getPrivacyUri() {
        Uri uri = null;
        Application application = getApplication();
        if (application != null) {
            uri = Uri.parse(application.privacy_policy_url);
        } else {
            PublicConfig config = getConfig();
            if (config != null) {
                uri = Uri.parse(config.privacy_policy_url);
            }
        }

        return uri;
    }

    /**
     * Same fallback order as getPrivacyUri, using the terms-of-use URLs.
     */
    public Uri getTermsUri() {
        Uri uri = null;
        Application application = getApplication();
        if (application != null) {
            uri = Uri.parse(application.terms_of_use_url);
        } else {
            PublicConfig config = getConfig();
            if (config != null) {
                uri = Uri.parse(config.terms_of_use_url);
            }
        }

        return uri;
    }

    /**
     * Adds the page when it is absent and removes it when present; membership uses Page.equals.
     * The whole list is rewritten each time, and the result is true when the page was added.
     */
    public boolean toggleFavorite(Page page) {
        boolean toggledOn;
        List<Page> favorites = getFavorites();
        if (favorites.contains(page)) {
            toggledOn = false;
            favorites.remove(page);
        } else {
            toggledOn = true;
            favorites.add(page);
        }

        mSecurePrefs.edit().putString(FAVORITES, mGson.getJsonFromObject(favorites, List.class)).apply();

        return toggledOn;
    }

    public boolean isFavorite(Page page) {
        return getFavorites().contains(page);
    }

    /**
     * Builds a new list from the stored JSON on each call, or an empty list when nothing is
     * stored, so callers can change it without touching storage.
     */
    public List<Page> getFavorites() {
        String jsonFavorites = mSecurePrefs.getString(FAVORITES, "");

        if(!TextUtils.isEmpty(jsonFavorites)) {
            Type type = new TypeToken<List<Page>>() {
            }.getType();
            return mGson.getObjectFromJson(jsonFavorites, type);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Nulls the cache as well, so the next getMessages sees the now-empty store.
     */
    public void clearMessages() {
        mSecurePrefs.edit().remove(MESSAGES).apply();
        cachedMessages = null;
    }

    /**
     * Puts the new message first, as the newest in the list that getMessages keeps newest first.
     */
    public void addMessage(Message message) {
        // getMessages may return the cached list itself, so this insert changes the cache in place
        // before the list is saved and cached again.
        List<Message> messages = getMessages();
        messages.add(0, message);
        mSecurePrefs.edit().putString(MESSAGES, mGson.getJsonFromObject(messages, List.class)).apply();
        cachedMessages = messages;
    }

    /**
     * Removal uses Message.equals; the list is saved even if nothing matched.
     */
    public void removeMessage(Message message) {
        List<Message> messages = getMessages();
        messages.remove(message);
        mSecurePrefs.edit().putString(MESSAGES, mGson.getJsonFromObject(messages, List.class)).apply();
        cachedMessages = messages;
    }

    /**
     * Without a cache, parses the stored messages and sorts them newest first, for example dates
     * 100, 300, 200 become 300, 200, 100, but does not store the result in the cache. A cached
     * list, set by setMessages or a mutation, is returned as is and not sorted again.
     */
    public List<Message> getMessages() {
        if (cachedMessages == null) {
            String jsonMessages = mSecurePrefs.getString(MESSAGES, "");

            List<Message> messages = new ArrayList<>();
            if(!TextUtils.isEmpty(jsonMessages)) {
                Type type = new TypeToken<List<Message>>() {
                }.getType();
                messages = mGson.getObjectFromJson(jsonMessages, type);
                Collections.sort(messages, new Comparator<Message>() {
                    @Override
                    public int compare(Message mess1, Message mess2) {
                        // Comparing mess2 to mess1 reverses the natural ascending order of the
                        // dates.
                        return Long.valueOf(mess2.date).compareTo(mess1.date);
                    }
                });
            }

            return messages;
        } else {
            return cachedMessages;
        }
    }

    /**
     * Saves and caches the list in the caller's order; getMessages does not sort a cached list.
     */
    public void setMessages(List<Message> messages) {
        mSecurePrefs.edit().putString(MESSAGES, mGson.getJsonFromObject(messages, List.class)).apply();
        cachedMessages = messages;
    }

    /**
     * Joins each message's id and read flag in list order with commas, for example ids a and b
     * with read false and true give "afalse,btrue", then returns the MD5 of that text as hex. An
     * empty inbox yields an empty string. The hash changes when messages are added, removed,
     * reordered or read.
     */
    public String getInboxHash() {
        List<Message> messages = getMessages();
        if(messages.size() == 0) {
            return "";
        }

        String hashStr = "";
        String delimiter = "";
        for(Message message : messages) {
            hashStr += delimiter;
            hashStr += message.id + message.read;
            delimiter = ",";
        }

        byte[] md5 = DigestUtils.md5(hashStr);

        return new String(Hex.encodeHex(md5));
    }

    /**
     * Marks every message with that id, including duplicates, and saves and caches the list even
     * when no id matched.
     */
    public void setMessageRead(String messageId) {
        List<Message> messages = getMessages();
        for(Message message : messages) {
            if(message.id.equals(messageId)) {
                message.read = true;
            }
        }

        mSecurePrefs.edit().putString(MESSAGES, mGson.getJsonFromObject(messages, List.class)).apply();
        cachedMessages = messages;
    }

    /**
     * Keeps the order that getMessages returns.
     */
    public List<Message> getUnreadMessages() {
        List<Message> unreads = new ArrayList<>();
        for(Message message : getMessages()) {
            if(!message.read) {
                unreads.add(message);
            }
        }

        return unreads;
    }

    /**
     * Kept in the secure store, so logout resets it to false.
     */
    public void setAreNewMessages(boolean newMessages) {
        mSecurePrefs.edit().putBoolean(NEW_MESSAGES, newMessages).apply();
    }

    public boolean areNewMessages() {
        return mSecurePrefs.getBoolean(NEW_MESSAGES, false);
    }

    /**
     * Skips the first Link component by position, whatever its URL, then turns each later Link
     * with a non-empty URL and no matching SSO into a Bundle. For example, links L1, L2 (SSO
     * match) and L3 yield a bundle only for L3. Every matchSSO call parses the SSO list again.
     */
    public List<Bundle> getAllLinkBundlesForPage(Page page) {
        List<Bundle> bundles = new ArrayList<>();
        boolean first = true;
        for(Component component : page.components) {
            if(component instanceof Link) {
                // skip the first one
                if(first) {
                    first = false;
                    continue;
                }

                Link link = (Link)component;
                String url = link.fields.url;
                // only urls without a matching SSO
                if(!TextUtils.isEmpty(url) && matchSSO(url) == null) {
                    Bundle bundle = new Bundle();
                    // This is the key under which Custom Tabs reads each URL in a list of other
                    // likely URLs.
                    bundle.putParcelable("android.support.customtabs.otherurls.URL", Uri.parse(url));
                    bundles.add(bundle);
                }
            }
        }

        return bundles;
    }

    /**
     * Returns the first Link whose URL is non-empty and matches no SSO entry, or null when the
     * page has none.
     */
    public Uri getFirstLinkOnPage(Page page) {
        Uri uri = null;
        for(Component component : page.components) {
            if(!(component instanceof Link)) {
                continue;
            }

            Link link = (Link)component;
            String url = link.fields.url;
            // only urls without a matching SSO
            if(!TextUtils.isEmpty(url) && matchSSO(url) == null) {
                uri = Uri.parse(url);
                break;
            }
        }

        return uri;
    }

    /**
     * Read from the default store under a resource-string key, defaulting to false; changeTenant's
     * wipe of that store resets it.
     */
    public boolean isPushEnabled() {
        return mPrefs.getBoolean(mContext.getString(R.string.settings_push_key), false);
    }

    public boolean isVibrateEnabled() {
        return mPrefs.getBoolean(mContext.getString(R.string.settings_vibrate_key), false);
    }

    /**
     * Defaults to the system default notification sound URI when nothing is stored.
     */
    public Uri getRingtoneUri() {
        String ringtone = mPrefs.getString(mContext.getString(R.string.settings_ringtone_key), Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        return Uri.parse(ringtone);
    }

    public void setRingtoneUri(Uri uri) {
        // A null uri is stored as an empty string, so afterwards the default from getRingtoneUri
        // no longer applies.
        if(uri == null) {
            mPrefs.edit().putString(mContext.getString(R.string.settings_ringtone_key), "").apply();
        } else {
            mPrefs.edit().putString(mContext.getString(R.string.settings_ringtone_key), uri.toString()).apply();
        }
    }
}
