/*
 * Shared log-tag prefixes; classes implementing this interface, such as RGPluginsLog and its
 * subclasses, use them unqualified.
 */
package com.veldatro.plugins.utilities;

public interface RGDebugTags
{


    /**
     * Default prefix, and also the one importantLog always uses.
     */
    public static final String TAG = "RG_Utils: ";
    public static final String TAG_ASSET_BUNDLE = "RG_AssetBundle: ";
    public static final String TAG_RGA = "RG_Analytics: ";
    public static final String TAG_SOCIAL_SHARE = "RG_Social_Share: ";
    public static final String TAG_PUSH_NOTI = "RG_PushNotification: ";
    public static final String TAG_IAP_VERIFICATION = "RG_IAPVerification: ";
    public static final String TAG_PRICING_TOOL = "RG_PricingTool: ";
    public static final String TAG_GAME_VARIABLES = "RG_GameVariables: ";
    public static final String TAG_PROGRESS_BAR = "RGProgressBar";

}
