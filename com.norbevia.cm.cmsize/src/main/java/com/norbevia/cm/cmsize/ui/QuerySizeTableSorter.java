/*
 * Orders table rows for a JFace viewer by one field and one direction held in this sorter. compare
 * dispatches on element type: two response items are compared by their summary values, two info
 * pieces by their own fields, and any other pair counts as equal. setSorting changes the state
 * that both comparisons read.
 */
package com.norbevia.cm.cmsize.ui;

import com.norbevia.cm.cmsize.model.QuerySizeInfoPiece;
import com.norbevia.cm.cmsize.model.QuerySizeResponseItem;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * The table sorter.  Sorts on different fields including the info pieces
 * if they are displayed.  Keeps the current sort field and direction.
 *
 */
public class QuerySizeTableSorter extends ViewerSorter {
	private QuerySizeResponseItem.QuerySizeField sortField = QuerySizeResponseItem.QuerySizeField.objectClass;
	/**
	 * true sorts ascending; false reverses every result in compare.
	 */
	private boolean sortDirection = true;
	
	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		// Stays 0 when the elements are not both items or both pieces.
		int compareResult = 0;
		
		if(e1 instanceof QuerySizeResponseItem && e2 instanceof QuerySizeResponseItem){
			QuerySizeResponseItem item1 = (QuerySizeResponseItem)e1;
			QuerySizeResponseItem item2 = (QuerySizeResponseItem)e2;
			
			compareResult =  compareResponseItems(item1, item2);
		} else if (e1 instanceof QuerySizeInfoPiece && 
				
				e2 instanceof QuerySizeInfoPiece){
			QuerySizeInfoPiece piece1 = (QuerySizeInfoPiece)e1;
			QuerySizeInfoPiece piece2 = (QuerySizeInfoPiece)e2;
			
			compareResult = compareInfoPieces(piece1, piece2);
		}
		
		// multiply by -1 if direction is descending
		if(!sortDirection){
			// For counts 5 and 9 the result -1 becomes 1, so 9 sorts first.
			compareResult *= -1;
		}
		
		return compareResult;
	}
	
	/**
	 * Compare entire response items by the keys
	 */
	private int compareResponseItems(QuerySizeResponseItem item1, QuerySizeResponseItem item2){
		switch(sortField) {
		case objectClass:
			// The objectClass column orders items by their defaultName property, case-sensitively,
			// unlike pieces.
			return item1.getProperty("defaultName").compareTo(
					item2.getProperty("defaultName"));
		case count:
			return new Long(item1.getCountSummary()).compareTo(new Long(item2.getCountSummary()));
		case size:
			// Items sort on getSize itself rather than on a summary method as the other numeric
			// fields do.
			return new Long(item1.getSize()).compareTo(new Long(item2.getSize()));
		case dataSize:
			return new Long(item1.getDataSizeSummary()).compareTo(new Long(item2.getDataSizeSummary()));
		case metadataSize:
			return new Long(item1.getMetadataSizeSummary()).compareTo(new Long(item2.getMetadataSizeSummary()));
		}
		
		// Reached for a field with no case above, and such rows compare as equal.
		return 0;
	}
	
	/**
	 * Compare info pieces by keys
	 */
	private int compareInfoPieces(QuerySizeInfoPiece info1, QuerySizeInfoPiece info2) {
		switch(sortField){
		case objectClass:
			// Case is ignored, so Report and report compare as 0.
			return info1.objectClass.compareToIgnoreCase(info2.objectClass);
		case count:
			return new Long(info1.count).compareTo(new Long(info2.count));
		case size:
			return new Long(info1.size).compareTo(new Long(info2.size));
		case dataSize:
			return new Long(info1.dataSize).compareTo(new Long(info2.dataSize));
		case metadataSize:
			return new Long(info1.metadataSize).compareTo(new Long(info2.metadataSize));
		}
		return 0;
	}
	
	
	/**
	 * Set the sorting field and direction
	 * @param sortField
	 * @param direction
	 */
	public void setSorting(QuerySizeResponseItem.QuerySizeField sortField, 
			boolean direction){
		this.sortField = sortField;
		this.sortDirection = direction;
	}
	
	
	public QuerySizeResponseItem.QuerySizeField getSortField(){
		return sortField;
	}
	
	public boolean getSortDirection(){
		return sortDirection;
	}
}
