/*
 * Public tenant configuration: tenant id, API base URL, terms and privacy URLs, plus nested
 * application settings, analytics settings and brand colors. The nested classes are inner classes
 * grouping related snake_case fields.
 */
package co.pritavio.androidcore.model.tenant;

public class PublicConfig {
    /**
     * Plan type names, for comparing with Application.plan_type.
     */
    public static String PLAN_TYPE_BASE = "base";
    public static String PLAN_TYPE_CUSTOM = "custom";
    public static String PLAN_TYPE_GROUP = "group";
    public String tenant_id;
    public String api_base_url;
    /**
     * Refers to the nested PublicConfig.Application, not the model package's Application class.
     */
    public Application application;
    public String terms_of_use_url;
    public String privacy_policy_url;
    public AWSAnalytics aws_analytics;
    public PublicBrand public_brand;





    public class Application {
        public String name;
        public String minimum_android_version;
        public String android_app_store_link;
        public boolean vpp_app;
        public String plan_type;
        public int content_refresh_interval;
        public boolean app_onboarding_enabled;
        public boolean re_onboard_enabled;
        public String third_onboarding_identifier_type;
        public String second_onboarding_identifier_type;
        public String third_onboarding_identifier;
        public String second_onboarding_identifier;
        public LoginTimeout login_timeout;

    }

    /**
     * Whether fingerprint authentication is enabled, and an int timeout whose unit this class does
     * not state.
     */
    public class LoginTimeout {
        public boolean fingerprint_auth_enabled;
        public int timeout;

    }

    public class PublicBrand {
        public String primary_color;
        public String secondary_color;
        public String tertiary_color;
    }

    public class AWSAnalytics {
        public String application_id;
        public String idp_id;
        public String region;

    }
}
