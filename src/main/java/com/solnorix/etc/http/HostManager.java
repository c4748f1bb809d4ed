/*
 * Resolves a service's base host by choosing the host list for the current environment. Three
 * HostConfig objects, for dev, QA and production, are built once in the static initializer from
 * string resources, so first use of the class reads resources via LogUtils.getContext(). Each
 * getHost call asks HostServiceClient for the environment and falls back to production when none
 * is given. It then delegates to that HostConfig, which picks one host at random among those
 * listed under the type's key.
 */
package com.solnorix.etc.http;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.solnorix.etc.utils.DebugLog;
import com.solnorix.host.ConfigurationService;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugin.admin.commons.osgi.HostServiceClient;
import com.solnorix.utils.LogUtils;

public class HostManager {

  private static HostConfig proHostConfig;
  private static HostConfig devHostConfig;
  private static HostConfig qaHostConfig;

  /**
   * Wraps the key looked up in a HostConfig. BaseTask compares instances by reference, so a new
   * HostType with the same key as one of these constants is not treated as equal.
   */
  public static class HostType {
    public static final HostType hostType = new HostType("HOST");

    public static final HostType ssoType = new HostType("SSO");

    public static final HostType locType = new HostType("LOC");

    public static final HostType pushType = new HostType("PUSH");

    public static final HostType qosType = new HostType("QOS");

    public static final HostType payUrlType = new HostType("PAY_URL");

    public static final HostType voipType = new HostType("VOIP");

    public static final HostType smsType = new HostType("SMS");

    public static final HostType ucType = new HostType("UC");

    public static final HostType dcsType = new HostType("DCS");

    public static final HostType couponType = new HostType("COUPON");

    public static final HostType uomsMngType = new HostType("UOMS_MNG");

    public static final HostType opcType = new HostType("OPC");

    public static final HostType ulLogType = new HostType("UL_LOG");

    public static final HostType lpsType = new HostType("LPS");

    public static final HostType trafficRecordType = new HostType("TRAFFIC_RECORD");

    public static final HostType adType = new HostType("AD");

    public static final HostType etcaType = new HostType("ETCA");

    /**
     * Matched against the key part of each configured entry.
     */
    public final String key;

    public HostType(String keyStr) {
      key = keyStr;
    }
  }

  static {
    // Every lookup below catches its own exceptions, so if the context or resources are unusable
    // each config ends up empty and getHost returns null.
    Context context = LogUtils.getContext();
    devHostConfig = loadDevHosts(context);
    proHostConfig = loadProHosts(context);
    qaHostConfig = loadQaHosts(context);
  }

  /**
   * Looks up dev_hosts by name in the context's package first. getIdentifier yields 0 when that
   * resource is missing, and getString then throws; the throw is caught so the plugin's own
   * R.string.dev_hosts is tried next.
   */
  private static HostConfig loadDevHosts(Context context) {
    String devHosts = "";

    try {
      devHosts = context.getResources().getString(getDevHostsResId(context));
    } catch (Exception e) {
      e.printStackTrace();
    }

    // An empty string counts as missing here and falls back just like a lookup failure.
    if (TextUtils.isEmpty(devHosts)) {
      try {
        devHosts = context.getResources().getString(R.string.dev_hosts);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    DebugLog.logObject(String.format("init debug host %s", devHosts));
    return new HostConfig(devHosts);
  }

  /**
   * Uses the same two-step lookup as loadDevHosts, with qa_hosts.
   */
  private static HostConfig loadQaHosts(Context context) {
    String qaHosts = "";

    try {
      qaHosts = context.getResources().getString(getQaHostsResId(context));
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (TextUtils.isEmpty(qaHosts)) {
      try {
        qaHosts = context.getResources().getString(R.string.qa_hosts);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    DebugLog.logObject(String.format("init debug host %s", qaHosts));
    return new HostConfig(qaHosts);
  }

  /**
   * Resolving the id by name at run time lets a string in the context's package take precedence
   * over the bundled resource.
   */
  private static int getDevHostsResId(Context context) {
    Resources res = context.getResources();

    return res.getIdentifier("dev_hosts", "string", context.getPackageName());
  }

  /**
   * Uses the same two-step lookup as loadDevHosts, with pro_hosts.
   */
  private static HostConfig loadProHosts(Context context) {
    String proHosts = "";

    try {
      proHosts = context.getResources().getString(getProHostsResId(context));
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (TextUtils.isEmpty(proHosts)) {
      try {
        proHosts = context.getResources().getString(R.string.pro_hosts);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    DebugLog.logObject(String.format("init release host %s", proHosts));
    return new HostConfig(proHosts);
  }

  private static int getProHostsResId(Context context) {
    Resources res = context.getResources();

    return res.getIdentifier("pro_hosts", "string", context.getPackageName());
  }

  private static int getQaHostsResId(Context context) {
    Resources res = context.getResources();

    return res.getIdentifier("qa_hosts", "string", context.getPackageName());
  }

  public static String getHost(HostType hostType) {
    ConfigurationService.PluginWalletEnv env = HostServiceClient.getInstance().getHostEnv();

    // A null environment is treated as production.
    if (env == null) {
      env = ConfigurationService.PluginWalletEnv.PRO;
    }

    String host;
    // TEST selects the QA config, and any value not listed falls through to production.
    switch (env) {
      case TEST:
        host = qaHostConfig.getHost(hostType.key);
        break;
      case PRO:
        host = proHostConfig.getHost(hostType.key);
        break;
      case DEV:
        host = devHostConfig.getHost(hostType.key);
        break;
      default:
        host = proHostConfig.getHost(hostType.key);
        break;
    }

    // Null when the chosen config has no list for the key or the list is empty.
    return host;
  }
}
