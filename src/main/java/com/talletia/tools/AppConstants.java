/*
 * Holds build switches and sign-in settings: debug, log, Ptr debug and Ibike flags, app IDs and a
 * redirect URL for the social platforms, a Weibo scope string and a business server address.
 */
package com.talletia.tools;

public class AppConstants {
    /**
     * As static final constants, these flags are inlined into the classes that use them, so
     * changing one means recompiling those classes.
     */
    public static final boolean DEBUG_ENABLE = false;

    // Whether to allow the output log
    public static final boolean LOG_ENABLE = true;

    // Ptr debug supports
    public static final boolean PTR_DEBUG_ENABLE = false;

    // Ibike support
    public static final boolean IBIKE_ENABLE = false;

    // Weixin appid
    public static final String TALLETIA_WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

    // Weibo
    public static final String TALLETIA_WEIBO_APP_ID = "YOUR_WEIBO_APP_ID";
    public static final String TALLETIA_WEIBO_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    /**
     * Scope names are joined by commas with no spaces, and the + pieces are folded into one
     * constant string at compile time.
     */
    public static final String SCOPE =
            "email,direct_messages_read,direct_messages_write,"
                    + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                    + "follow_app_official_microblog,invitation_write";

    // Tencent
    public static final String TALLETIA_TENCENT_APP_ID = "YOUR_TENCENT_APP_ID";


    // Business
    public static final String BUSINESS_URL = "http://www.business.example:9002";
}
