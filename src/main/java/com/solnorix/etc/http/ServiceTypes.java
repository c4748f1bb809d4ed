/*
 * Adds HostType constants for further service keys, which HostManager.getHost resolves. None of
 * them is the HostManager.HostType.hostType instance, so BaseTask.getBaseUrl hands their base URL
 * to the superclass unless a task overrides getBaseUrl.
 */
package com.solnorix.etc.http;

public class ServiceTypes {
  public static final HostManager.HostType etcService = new HostManager.HostType("ETC");

  public static final HostManager.HostType apService = new HostManager.HostType("AP");

  public static final HostManager.HostType portalService = new HostManager.HostType("PORTAL");

  public static final HostManager.HostType oaService = new HostManager.HostType("OA");

  public static final HostManager.HostType mallApiService = new HostManager.HostType("MALLSAPI");

  /**
   * Same key as HostManager.HostType.trafficRecordType but a separate object, so a reference
   * comparison with that constant is false.
   */
  public static final HostManager.HostType trafficRecordService = new HostManager.HostType("TRAFFIC_RECORD");

  public static final HostManager.HostType appLoanService = new HostManager.HostType("APPLOAN");

  public static final HostManager.HostType fPrizeService = new HostManager.HostType("FPRIZE");

  public static final HostManager.HostType etcSupportService = new HostManager.HostType("ETCSUPPORT");

  public static final HostManager.HostType etcMaterialService = new HostManager.HostType("ETCMATERIAL");

  public static final HostManager.HostType creditService = new HostManager.HostType("CREDIT");

  public static final HostManager.HostType etcRefundService = new HostManager.HostType("ETC_REFUND");

  public static final HostManager.HostType etccService = new HostManager.HostType("ETCC");
}
