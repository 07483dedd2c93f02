/*
 * Holds the preference keys (P_ prefix) and their defaults (D_ prefix); the initializer sets each
 * D_ value as the default for its P_ key, and the preference pages edit these same keys.
 */
package com.norbevia.cm.cmtop.preferences;

/**
 *  * Constant definitions for plug-in preferences
 *   */
public class CMTopPreferenceConstants {

  /**
   * The store saves values under these key strings, not under the field names, so changing a
   * string orphans values users saved earlier.
   */
  public static final String P_POLLINTERVAL = "CMTOP_POLLINTERVAL";
  /**
   * This key, the log directory and poll-all-tabs have no D_ default here.
   */
  public static final String P_LOGWHILEPOLLING = "CMTOP_LOGWHILEPOLLING";
  public static final String P_LOGDIRECTORY = "CMTOP_LOGDIRECTORY";
  public static final String P_POLLALLTABS = "CMTOP_POLLALLTABS";
  public static final String P_SESSIONSMAXOBJECTS = "CMTOP_SESSIONSMAXOBJECTS";
  public static final String P_REQUESTSMAXOBJECTS = "CMTOP_REQUESTSMAXOBJECTS";
  public static final String P_PERF_FILTER = "CMTOP_PERFFILTER";

  public static final String P_LOGREQUESTS = "CMTOP_LOGREQUESTS";
  public static final String P_LOGSESSIONS = "CMTOP_LOGSESSIONS";
  public static final String P_LOGSYSTEM = "CMTOP_LOGSYSTEM";
  public static final String P_LOGCOUNTERS = "CMTOP_LOGCOUNTERS";
  public static final String P_LOGSTACKTRACE = "CMTOP_LOGSTACKTRACE";

  public static final String P_ENABLE_REQUESTS_HISTORY = "CMTOP_ENABLE_REQUESTS_HISTORY";
  public static final String P_ENABLE_SESSIONS_HISTORY = "CMTOP_ENABLE_SESSION_HISTORY";
  public static final String P_MAX_REQUESTS_HISTORY = "CMTOP_MAX_REQUESTS_HISTORY";
  public static final String P_MAX_SESSIONS_HISTORY = "CMTOP_MAX_SESSIONS_HISTORY";

  /**
   * Milliseconds: 30 * 1000 = 30000, a 30 second poll; the general page rejects anything under 10.
   */
  public static final int D_POLLINTERVAL = 30 * 1000;
  /**
   * The panel pages label 0 as no limit on objects.
   */
  public static final int D_SESSIONSMAXOBJECTS = 0;
  public static final int D_REQUESTSMAXOBJECTS = 0;
  public static final String D_PERF_FILTER = "com.norbevia";

  public static final boolean D_LOGREQUESTS = true;
  public static final boolean D_LOGSESSIONS = true;
  public static final boolean D_LOGSYSTEM = false;
  public static final boolean D_LOGCOUNTERS = false;
  public static final boolean D_LOGSTACKTRACE = false;


  public static final boolean D_ENABLE_REQUESTS_HISTORY = true;
  public static final boolean D_ENABLE_SESSIONS_HISTORY = false;
  /**
   * Shows the last 400 history entries; 0 is labelled as no limit.
   */
  public static final int D_MAX_REQUESTS_HISTORY = 400;
  public static final int D_MAX_SESSIONS_HISTORY = 400;
}
