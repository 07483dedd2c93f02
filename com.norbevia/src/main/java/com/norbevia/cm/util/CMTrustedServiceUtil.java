/*
 * Checks that the current request's trusted service may access a trusted property, throwing
 * CMException otherwise. The request kind is the text after the last dot of the request name, and
 * a query on a write-level property returns without any check.
 */
package com.norbevia.cm.util;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.trustedServices.trustedService;

public class CMTrustedServiceUtil {


  private static String QUERY_REQUEST = "query";
  private static String WRITE_ACCESS = "write";
  private static String READ_ACCESS = "read";
  private static String READWRITE_ACCESS = "readwrite";

  /**
   * validateTrustAccess checks to see if the property accessed during a request is a trusted
   * property and if there is trusted service on the request that can access the trusted proeprty.
   */
  public static void validateTrustAccess(CMObjectClass classObj, String requestName, CMProperty property) throws CMException {

    boolean permissionsGranted = false;

    String serviceID = CMExecutionContext.get().getServiceId();

    String propertyName = property.getName();
    String requiredPermission = property.getTrustAccessLevel();

    // For example "a.b.query" gives "query"; with no dot lastIndexOf is -1, so the whole name is
    // used.
    String request = requestName.substring(requestName.lastIndexOf(".")+1);

    if (request.equalsIgnoreCase(QUERY_REQUEST) && requiredPermission.equalsIgnoreCase(WRITE_ACCESS)) {
      return;
    }

    // Without a service ID nothing is granted, so the exception below is thrown.
    if (serviceID != null) {
      trustedService ts = CMExecutionContext.get().getTrustedService();
      String grantedPermission  = ts.getClassPropertyPermission(classObj, propertyName);
      // Granted on a case-insensitive exact match, or when read or write is required and readwrite
      // is held; holding read never satisfies write.
      if (grantedPermission != null && (requiredPermission.equalsIgnoreCase(grantedPermission) ||
            (requiredPermission.equalsIgnoreCase(WRITE_ACCESS) || requiredPermission.equalsIgnoreCase(READ_ACCESS)) && grantedPermission.equalsIgnoreCase(READWRITE_ACCESS))) {
        permissionsGranted = true;
      }
    }
    if (!permissionsGranted) {
      throw new CMException("cmTrustedRequestNotTrusted",
                            new CMException.Parm("property", propertyName),
                            new CMException.Parm("accessType", request));
    }
  }
}
