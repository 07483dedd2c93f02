/*
 * Opens the XSL stylesheets bundled beside this class as input streams, resolving each file name
 * relative to this class's package on the classpath.
 */
package com.norbevia.cm.cmtop.resources;

import java.io.InputStream;

public class ResourceLoader {

  public static InputStream getPerfReportInputStream() {
    // Class.getResourceAsStream returns null when the file is absent, and the caller owns and must
    // close the stream.
    return ResourceLoader.class.getResourceAsStream("perfReportTrans.xsl");
  }

  public static InputStream getCompactTransformInputStream() {
    return ResourceLoader.class.getResourceAsStream("compactTransformation.xsl");
  }

  public static InputStream getCompactTotalTransformInputStream() {
    return ResourceLoader.class.getResourceAsStream("compactTransformationTotalOnly.xsl");
  }

  public static InputStream getCompactPeriodTransformInputStream() {
    return ResourceLoader.class.getResourceAsStream("compactTransformationPeriodOnly.xsl");
  }

  public static InputStream getPlainTextTransformInputStream() {
    return ResourceLoader.class.getResourceAsStream("PlainTextTransformation.xsl");
  }
}
