/*
 * Accepts either an absolute URL, recognised by containing "://" and checked by the parent URL
 * rules, or a relative path that starts with "/" and does not end with one. Each failed rule adds
 * its own message and returns at once. An absolute URL that fails the parent checks gets one extra
 * general message after the parent's own.
 */
package com.norbevia.crconfig.data;

import com.norbevia.crconfig.CnfgLog;
import com.norbevia.crconfig.CnfgResource;

public class RelativeOrAbsoluteURIParameter extends URLParameter
{
    public RelativeOrAbsoluteURIParameter(String namespace, String dataType)
    {
        super(namespace, dataType);
    }

    public boolean validate(String sValue)
    {
        boolean bRetAbsolute = false;
        boolean bRetRelative = false;
        boolean bRetValue = false;

        // Empty input fails with the mandatory-value message before any format check.
        if (sValue.length() == 0) {
            addErrorMsg(CnfgResource.getMessage("Message.errorOnValidation.mandatory"));
            return false;
        }

        // starting "http:// ... " Absolute URI
        // otherwise it has to start with "/" and it can not end with "/"
        int nextIdx = sValue.indexOf("://");

        if (nextIdx == -1) {
            if (!sValue.startsWith("/")) {
                if (CnfgLog.isDebugEnabled()) {
                    CnfgLog.debug("AbsoluteOrRelativeURLParameter::validate(" + sValue +
                                  "), should start with '/'");
                }
                addErrorMsg(CnfgResource.getMessage("Message.errorOnValidation.relativeURI.firstCharError"));
                return false;
            }

            // A lone "/" passes the first check but fails here.
            if (sValue.endsWith("/")) {
                if (CnfgLog.isDebugEnabled()) {
                    CnfgLog.debug("AbsoluteOrRelativeURLParameter::validate(" + sValue +
                                  "), can't end with '/'");
                }
                addErrorMsg(CnfgResource.getMessage("Message.errorOnValidation.relativeURI.lastCharError"));
                return false;
            }
            
            // The leading slash is removed before the rest is checked, so "/app/report" passes
            // "app/report" to validateRest.
            if (!validateRest(sValue.substring(1, sValue.length()))) {
	                if (CnfgLog.isDebugEnabled()) {
	                    CnfgLog.debug("AbsoluteOrRelativeURLParameter::validate(" + sValue +
	                                  "), length is invalid or contains empty, spaces or non-ascii chars.");
	                }
                    addErrorMsg(CnfgResource.getMessage("Message.errorOnValidation.relativeURI.restInvalid"));
	                return false;
            }	            	

            bRetRelative = true;
        } else {
            bRetAbsolute = super.validate(sValue);

            if (!bRetAbsolute) {
                addErrorMsg(CnfgResource.getMessage("Message.errorOnValidation.absoluteURI.error"));
                return false;
            }
        }

        // Every failing path has already returned, so reaching here means one of the two branches
        // succeeded.
        if ((bRetAbsolute == true) || (bRetRelative == true)) {
            bRetValue = true;
        }
        return bRetValue;
    }
}
