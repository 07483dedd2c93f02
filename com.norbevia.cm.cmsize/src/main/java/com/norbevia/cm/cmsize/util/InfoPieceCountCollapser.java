package com.norbevia.cm.cmsize.util;

import com.norbevia.cm.cmsize.model.QuerySizeInfoPiece;
import com.norbevia.cm.cmsize.model.QuerySizeResponseItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** <p>This class accepts information about object counts in a list of
 * QuerySizeResponseItem objects and collapses them into one list, adding up all
 * of the object counts where the object class type is the same. Each list is
 * sorted by class name before merging.</p>
 */
public class InfoPieceCountCollapser {
	
	/** Static method to do this transformation, where you've got a list of
	 * QuerySizeResponseItem objects, each with its own list of info pieces, but
	 * you want one list that has information from all response items.
	 * 
	 * @param queryResponseItems The list of responses from a call to CM to ask for
	 * classification object sizes on packages or models.
	 * 
	 * @return The list of info pieces summarizing all the objects in all the packages/models,
	 * or null if the list of responses is empty.
	 * @throws Exception If the class lists of the responses do not match.
	 */
	public static List<QuerySizeInfoPiece> mergeInfoPieceCountsFromQueryResponseItems(
			List<QuerySizeResponseItem> queryResponseItems) throws Exception  {
		if ( queryResponseItems.size() == 0 ) {
			return null;
		}
		// A single response is returned as it is, unsorted and uncopied, unlike the merge path,
		// which sorts.
		if ( queryResponseItems.size() == 1 ) {
			QuerySizeResponseItem item = queryResponseItems.get(0);
			return item.getInfoPieces();
		}
		List<List<QuerySizeInfoPiece>> subLists = getAndSortSubLists(queryResponseItems);
		return mergeLists(subLists);
	}

	/** Merges N lists of QuerySizeInfoPiece items to form one list where
	 * each item has a sum of the counts in the supplied lists. It is presumed
	 * that each list contains exactly the same elements with the same values
	 * for the objectClass field. A class mismatch at any position causes an
	 * exception to be thrown.
	 * 
	 * @param lists The lists to be merged.
	 * 
	 * @return The merged list.
	 * @throws Exception If the class lists do not match.
	 */
	private static List<QuerySizeInfoPiece> mergeLists(List<List<QuerySizeInfoPiece>> lists) throws Exception {
		// The first sorted list becomes the result and is updated in place, so the caller's first
		// response item ends up holding the summed counts. Removing it also changes the list
		// passed in.
		List<QuerySizeInfoPiece> merged = lists.remove(0);
		for ( int i = 0; i < merged.size(); i++ ) {
			QuerySizeInfoPiece currentMergedItem = merged.get(i);
			for ( int y = 0; y < lists.size(); y++ ) {
				List<QuerySizeInfoPiece> currentList = lists.get(y);
				// Matching is by position only, so every list must be the same length after
				// sorting. A shorter list throws IndexOutOfBoundsException, and extra entries in a
				// longer list are ignored.
				QuerySizeInfoPiece itemToCollapseIn = currentList.get(i);
				// Because the lists are sorted by class name, equal positions should hold the same
				// class. Any difference means the class sets differ between responses.
				if ( ! itemToCollapseIn.objectClass.equals(currentMergedItem.objectClass) ) {
					throw new Exception("QuerySizeResponse from CM did not have matching class lists");
				}
				// Example: counts of 3 and 5 for the same class in two responses give 8.
				currentMergedItem.count += itemToCollapseIn.count;
			}
		}
		return merged;
	}

	/** Sorts the info pieces in each list of info pieces in each QuerySizeResponseItem,
	 * putting them each individually in alphabetical order of class name. Then puts the
	 * resulting sorted sublists in one big ArrayList for later processing.
	 */
	private static List<List<QuerySizeInfoPiece>> getAndSortSubLists(List<QuerySizeResponseItem> queryResponseItems) {
		Comparator<QuerySizeInfoPiece> comparator = new Comparator<QuerySizeInfoPiece>() {
			@Override
			public int compare(QuerySizeInfoPiece o1, QuerySizeInfoPiece o2) {
				// Ordinary String ordering, which is case-sensitive. A null class name throws
				// NullPointerException.
				return o1.objectClass.compareTo(o2.objectClass);
			}
		};
		List<List<QuerySizeInfoPiece>> subLists = new ArrayList<List<QuerySizeInfoPiece>>(queryResponseItems.size());
		for ( int i = 0; i < queryResponseItems.size(); i++ ) {
			QuerySizeResponseItem item = queryResponseItems.get(i);
			List<QuerySizeInfoPiece> currentList = item.getInfoPieces();
			// This sorts each response's own list in place, so the order in the response items is
			// changed too.
			Collections.sort(currentList, comparator);
			subLists.add(currentList);
		}
		return subLists;
	}

}
