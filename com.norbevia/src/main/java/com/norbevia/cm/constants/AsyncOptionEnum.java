package com.norbevia.cm.constants;

/**
   This interface defines the options that control the
   behaviour of the asyncReply service.
*/

public interface AsyncOptionEnum
{
  /**
   * Option names for asyncReply; each constant is the literal option string, so changing a value
   * changes what callers must send.
   */
  public static final String HISTORY_LOCATION = "historyLocation";
  public static final String PRIMARY_WAIT_THRESHOLD = "primaryWaitThreshold";
  public static final String RUN_CONTEXT = "runContext";
  public static final String SECONDARY_WAIT_THRESHOLD = "secondaryWaitThreshold";
  public static final String ALWAYS_INCLUDE_PRIMARY_REQUEST = "alwaysIncludePrimaryRequest";

  // Testing: sleep count option.
  public static final String ASYNC_TEST_SLEEP_COUNT = "asynctest_sleepcount";
}
