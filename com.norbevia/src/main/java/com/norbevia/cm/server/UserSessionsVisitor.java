package com.norbevia.cm.server;

/**
 * Callback applied to each user session entry; receives the passport id together with its cache
 * entry.
 */
public interface UserSessionsVisitor {

  void visit(String passportId, UserSessionCacheEntry entry);
};
