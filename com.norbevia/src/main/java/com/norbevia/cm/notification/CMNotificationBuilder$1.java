/*
 * Empty package-private class with no members or behaviour.
 */
package com.norbevia.cm.notification;

class CMNotificationBuilder$1
{
}
