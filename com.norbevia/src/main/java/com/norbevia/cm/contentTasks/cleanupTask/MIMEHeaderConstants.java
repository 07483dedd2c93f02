/*
 * Header names under which OutputDataObject reports content type and length.
 */
package com.norbevia.cm.contentTasks.cleanupTask;

public class MIMEHeaderConstants
{
    public static final String CONTENT_LENGTH = "Content-Length";
    public static final String CONTENT_TYPE = "Content-Type";
}
