/*
 * Holds the app's identity, the Wi-Fi network name it looks for, and the server endpoints as
 * mutable static strings. The endpoint strings are concatenated from baseUrl once, at class
 * initialisation, so refreshEndpoints must run after baseUrl is reassigned for them to follow it.
 */
package com.daltavio.flashzone.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class ApiConfig {
  public static String appName = "flashzone";
  public static String appVersion = "1.7.0";
  public static String wifiSsid = "flashzone-seamless";

  /**
   * Prefix for every endpoint field below; changing it alone leaves those fields still built from
   * the old value.
   */
  public static String baseUrl = "http://203.0.113.34:8000/client-api";
  public static String eulaUrl = baseUrl + "/pages/eula";
  public static String helpUrl = baseUrl + "/pages/help";
  public static String playStoreUrl = "https://play.google.com/store/apps/details?id=com.example.selfcare";
  public static String setupInitUrl = baseUrl + "/setup/init";
  public static String registerUrl = baseUrl + "/users/register";
  /**
   * The :id segment stays literal in these paths; nothing in this class substitutes a user id into
   * it.
   */
  public static String verifyUrl = baseUrl + "/users/:id/verify";
  public static String verifyResendUrl = baseUrl + "/users/:id/verifyResend";
  public static String userUrl = baseUrl + "/users/:id";
  public static String userPackagesUrl = baseUrl + "/users/:id/packages";
  public static String locationsUrl = baseUrl + "/locations";
  public static String activateDesktopUrl = baseUrl + "/users/:id/activateDesktop";
  public static String deactivateDesktopUrl = baseUrl + "/users/:id/deactivateDesktop";
  public static String wifiPackagesUrl = baseUrl + "/wifipackages";

  /**
   * Overwrites the built-in appVersion with the installed package's versionName, which RestClient
   * sends as X-Version; if the package can't be found the default stays.
   */
  public static void loadVersion(Context ctx) {
    PackageInfo pinfo;
    try {
      pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
      appVersion = pinfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
  }

  /**
   * Rebuilds each derived URL from the current baseUrl using the same suffixes as the initialisers
   * above.
   */
  public static void refreshEndpoints(Context ctx) {
    eulaUrl = baseUrl + "/pages/eula";
    helpUrl = baseUrl + "/pages/help";
    playStoreUrl = "https://play.google.com/store/apps/details?id=com.example.selfcare";
    setupInitUrl = baseUrl + "/setup/init";
    registerUrl = baseUrl + "/users/register";
    verifyUrl = baseUrl + "/users/:id/verify";
    verifyResendUrl = baseUrl + "/users/:id/verifyResend";
    userUrl = baseUrl + "/users/:id";
    userPackagesUrl = baseUrl + "/users/:id/packages";
    locationsUrl = baseUrl + "/locations";
    activateDesktopUrl = baseUrl + "/users/:id/activateDesktop";
    deactivateDesktopUrl = baseUrl + "/users/:id/deactivateDesktop";
    wifiPackagesUrl = baseUrl + "/wifipackages";
  }
}
