/*
 * Pairs a message text with a severity, keeping the severity only when it is one of five fixed
 * levels.
 */
package com.norbevia.cm.plugin.Interface;

public class CMUpgradeMessage {

  private String msg_;
  private int severity_;

  /**
   * Private, so callers must give both a message and a severity.
   */
  private CMUpgradeMessage(){}
  
  public CMUpgradeMessage(String msg, int severity) {
    msg_ = msg;
    // unknown severities fall back to 40000
    if(severity==50000
       ||
       severity==40000
       ||
       severity==30000
       ||
       severity==20000
       ||
       severity==10000){
      severity_ = severity;
    }else{
      severity_ = 40000;
    }

  }


  public String getMessage() { return msg_; }
  public int getSeverity()   { return severity_; }
    
}
