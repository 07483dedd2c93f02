package com.norbevia.cm.constants;

/**
   This interface defines the status values that can be returned
   as part of an asyncReply.
*/

public interface AsyncReplyStatusEnum
{
  /**
   * Status values are compared as plain strings, so spelling and case must match exactly.
   */
  public static final String COMPLETE = "complete";

  public static final String CONVERSATION_COMPLETE = "conversationComplete";

  public static final String STILL_WORKING = "stillWorking";

  public static final String WORKING = "working";
}
