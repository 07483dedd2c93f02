package com.norbevia.cm.plugin.Interface;

public class CMUpgradeMessage {
    public CMUpgradeMessage(String msg, int severity){
        msg_ = msg;
        // Only the five defined severities are kept. Any other value, such as 0 or 25000, becomes
        // SEVERITY_ERROR.
        if (severity == CMUpgradeConstants.SEVERITY_FATAL  ||
            severity == CMUpgradeConstants.SEVERITY_ERROR  ||
            severity == CMUpgradeConstants.SEVERITY_WARNING   ||
            severity == CMUpgradeConstants.SEVERITY_INFO ||
            severity == CMUpgradeConstants.SEVERITY_DEBUG){

           severity_ = severity;

        } else{
        // Severity value is not right, set it to Error
        severity_ = CMUpgradeConstants.SEVERITY_ERROR;
        }
    }

   /**
    * Returns the message string.
    */
   public String getMessage() {
        return msg_;
   }
   /**
    * Possible values are 50000 (Fatal), 40000 (Error), 30000 (Warning),
    * 20000 (Informational), 10000 (Debug)
    */
   public int getSeverity() {
       return severity_;
   }

    // private data members
   private String msg_;
   private int severity_;
}
