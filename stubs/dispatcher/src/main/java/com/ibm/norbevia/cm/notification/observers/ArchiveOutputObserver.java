/*
 * Stand-in for the maker's archiving software, whose presence the content manager checks (by
 * loading this class) before a content task may write to a repository; the content manager calls
 * none of its members.
 */
package com.ibm.norbevia.cm.notification.observers;

public class ArchiveOutputObserver
{
}
