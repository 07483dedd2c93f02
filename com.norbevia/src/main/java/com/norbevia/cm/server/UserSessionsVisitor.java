package com.norbevia.cm.server;

/**
 * Callback applied to each user session entry; receives the session key reference together with
 * its cache entry.
 */
public interface UserSessionsVisitor {

  void visit(String userSessionKeyRef, UserSessionCacheEntry cacheEntry);
};
