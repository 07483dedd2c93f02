/*
 * Compares one block of CM objects against the matching search index entries and produces crawler
 * notifications. Each CM object removes its own index entry from searchResults, so the deleted
 * pass must run after the missing-or-outdated pass. Whatever entries remain at that point have no
 * CM object and become DELETE notifications.
 */
package com.norbevia.cm.search.indexing.crawler;

import com.norbevia.cm.search.indexing.Operation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ConsistencyChecker {
  public List<CrawlerNotification> reconcile(CmObjects cmObjects, SearchResults searchResults) {
    List<CrawlerNotification> notifications = findMissingOrOutdatedObjects(cmObjects, searchResults);
    return appendDeletedObjects(searchResults, notifications);
  }

  private static List<CrawlerNotification> findMissingOrOutdatedObjects(CmObjects cmObjects, SearchResults searchResults) {
    List<CrawlerNotification> notifications = new ArrayList<>();
    for (CmObject cmObject : cmObjects) {
      SearchResult searchResult = searchResults.remove(cmObject.getStoreId());
      // MOVE takes precedence, so a moved object whose version also changed yields only one MOVE
      // notification.
      if (needsToBeMoved(cmObject, searchResult)) {
        notifications.add(new CrawlerNotification(Operation.MOVE, cmObject));
      } else if (needsToBeUpdated(cmObject, searchResult)) {
        notifications.add(new CrawlerNotification(Operation.UPDATE, cmObject));
      }
    }
    return notifications;
  }

  private static boolean needsToBeUpdated(CmObject cmObject, SearchResult searchResult) {
    // A missing index entry means the object was never indexed, so it is sent as UPDATE.
    return searchResult == null || searchResult.getVersion() != cmObject.getVersion();
  }

  private static boolean needsToBeMoved(CmObject cmObject, SearchResult searchResult) {
    // Skipped when the index entry cannot report its parent; two null parent store ids count as
    // equal.
    return searchResult != null &&
        searchResult.isParentStoreIdSupported() &&
        !StringUtils.equals(searchResult.getParentStoreId(), cmObject.getParentStoreId());
  }

  private static List<CrawlerNotification> appendDeletedObjects(SearchResults searchResults, List<CrawlerNotification> notifications) {
    for (String storeId : searchResults) {
      notifications.add(new CrawlerNotification(Operation.DELETE, storeId));
    }
    return notifications;
  }
}
