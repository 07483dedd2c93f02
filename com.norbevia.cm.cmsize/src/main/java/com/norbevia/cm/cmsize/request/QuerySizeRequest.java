package com.norbevia.cm.cmsize.request;

import com.norbevia.cm.cmsize.model.QuerySizeInfoPiece;
import com.norbevia.cm.cmsize.model.QuerySizeResponseItem;
import com.norbevia.cm.cmtools.core.exceptions.ParsingException;
import com.norbevia.cm.cmtools.core.request.CMRequest;
import com.norbevia.cm.cmtools.core.request.XMLRequestRenderer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;

/**
 * Utility class for building an XML querySize request.
 * 
 */
public class QuerySizeRequest extends CMRequest {
	public static final String DESCENDING = "descending";
	public static final String ASCENDING = "ascending";

	private String m_path;
	/**
	 * A sorted set drops duplicate classes and puts them in a fixed order, so the same set of
	 * classes always produces the same request body.
	 */
	private Set<String> m_classes = new TreeSet<String>(new Comparator<String>() {
		public int compare(String o1, String o2) {
			return o1.compareTo(o2);
		}        		
	});
	private String m_sortBy = "size";
	private boolean m_descending = true;
	private boolean m_includeSize = false;
	private int m_skipObjects = 0;
	private int m_maxObjects = 10;
	private boolean m_recreate = false;
	private long totalSize;
	private long totalCount;
	
	/**
	 * The response items from the querySize call
	 */
	private List<QuerySizeResponseItem> m_responseItems = new ArrayList<QuerySizeResponseItem>();
	
	/**
	 * Constructor
	 * @param path The path to search
	 * @param classes The classes to include in the search
	 */
	public QuerySizeRequest(String path, Set<String> classes){
		this(path);
		m_classes.addAll(classes);
	}
	
	/**
	 * @param path The path to search
	 */
	public QuerySizeRequest(String path){
		m_path = path;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.cm.cmtools.core.request.CMRequest#buildSoapBody(org.dom4j.Element, org.dom4j.Namespace)
	 */
	public void buildSoapBody(Element soapBody, Namespace biBusNS) {		
		Element querySize = soapBody.addElement(new QName("querySize", biBusNS));
		XMLRequestRenderer.addElementTo(querySize, "search", "xsd:string", m_path);
		
		// classes
		Element classes = XMLRequestRenderer.addElementTo(querySize, "classes", "SOAP-ENC:Array", null);
		// The declared array length must equal the number of item elements written below, so both
		// come from the same set.
		classes.addAttribute(new QName("arrayType", XMLRequestRenderer.NS_SOAPENC), 
				"bus:classEnum[" + m_classes.size() + "]");
		for(String clazz : m_classes){
			XMLRequestRenderer.addElementTo(classes, "item", "bus:classEnum", clazz);
		}
		
		// sortBy (a single sort)
		Element sortBy = XMLRequestRenderer.addElementTo(querySize, "sortBy", "SOAP-ENC:Array", null);
		// There is exactly one sort item, so the length is fixed at 1.
		sortBy.addAttribute(new QName("arrayType", XMLRequestRenderer.NS_SOAPENC), "bus:sort[1]");
		// Build sort0
		Element sort = XMLRequestRenderer.addElementTo(sortBy, "item", "bus:sort", null);
		XMLRequestRenderer.addElementTo(sort, "propName", "bus:propEnum", m_sortBy);
		XMLRequestRenderer.addElementTo(sort, "order",    "bus:orderEnum", m_descending?DESCENDING:ASCENDING);
		
		// options
		Element options = XMLRequestRenderer.addElementTo(querySize, "options", "bus:queryOptions", null);
		// The sizeInfo option is sent only when size information was asked for; otherwise the
		// response may leave size out of each piece.
		if(m_includeSize) {
			// includeSize set!  we do size information now
			Element sizeInfo = XMLRequestRenderer.addElementTo(options, "sizeInfo", "SOAP-ENC:Array", null);
			sizeInfo.addAttribute(new QName("arrayType", XMLRequestRenderer.NS_SOAPENC), 
					"bus:querySizeInfoOption[1]");
			XMLRequestRenderer.addElementTo(sizeInfo, "item", "xsd:string", "size");
		}
		// skipObjects
		XMLRequestRenderer.addElementTo(options, "skipObjects", "xsd:integer", 
				String.valueOf(m_skipObjects));
		// maxObjects
		XMLRequestRenderer.addElementTo(options, "maxObjects", "xsd:integer", 
				String.valueOf(m_maxObjects));
		// recreate
		XMLRequestRenderer.addElementTo(options, "recreate", "xsd:boolean", 
				String.valueOf(m_recreate));
	}
	
	/**
	 * @return The response from the querySize call
	 */
	public List<QuerySizeResponseItem> getResponseItems(){
		return m_responseItems;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.cm.cmtools.core.request.CMRequest#parse(org.dom4j.Document)
	 */
	public void parse(Document doc) throws ParsingException {
		// Totals are reset on every parse, but m_responseItems is not cleared, so parsing a second
		// response appends to the earlier items.
		totalCount = 0;
		totalSize = 0;
		Node sessionStateNode = doc.selectSingleNode("/*[local-name()='Envelope']" +
				"/*[local-name()='Body']" +
				"/*[local-name()='querySizeResponse']");
		
		// Any other body, for example a SOAP fault, is rejected here before items are read.
		if(sessionStateNode == null){
			throw new ParsingException("Invalid response type, expecting querySizeResponse");
		}
		
		// 0-n items
		Iterator<Node> iItems = sessionStateNode.selectNodes("./queryResult/item").iterator();
		
		while(iItems.hasNext()){
			Node cur = iItems.next();
			
			QuerySizeResponseItem item = new QuerySizeResponseItem();
			// search path, sizeInfoArray (0-n piece) and other properties
			
			Iterator<Node> iChildren = cur.selectNodes("./*").iterator();
			
			while(iChildren.hasNext()){
				Node child = iChildren.next();
				String name = child.getName();
				
				if(name.equals("sizeInfoArray")) {
					// 0-n sizeInfoPiece
					Iterator<Node> iSizeInfo = child.selectNodes("./value/item").iterator();

					while(iSizeInfo.hasNext()){
						Node sizeInfoNode = iSizeInfo.next();
						QuerySizeInfoPiece info = new QuerySizeInfoPiece();
						
						// objectClass and count are required. If either node is missing this
						// throws NullPointerException, and a non-numeric count throws
						// NumberFormatException.
						info.objectClass = sizeInfoNode.selectSingleNode("./objectClass").getText();
						info.count = Long.parseLong(sizeInfoNode.selectSingleNode("./count").getText());
						Node sizeNode = sizeInfoNode.selectSingleNode("./size"); // may be null, important to note!
						// When size is absent the field keeps its default value, and that piece
						// adds nothing to totalSize below.
						if(sizeNode != null) {
							info.size = Long.parseLong(sizeNode.getText());
						}
						
						Node dataSizeNode = sizeInfoNode.selectSingleNode("./dataSize");
						if(dataSizeNode != null) {
							info.dataSize = Long.parseLong(dataSizeNode.getText());
						}
						Node metadataSizeNode = sizeInfoNode.selectSingleNode("./metadataSize");
						if(metadataSizeNode != null) {
							info.metadataSize = Long.parseLong(metadataSizeNode.getText());
						}
						
						item.addInfoPiece(info);
						
						// Totals add up every piece of every item, so they cover the whole
						// response and not just one class.
						totalCount += info.count;
						if(sizeNode != null) {
							totalSize += info.size;
						}
					}
										
					
				} else if(name.equals("searchPath")) {
					String searchPath = 
							child.selectSingleNode("./value").getText();
					item.setSearchPath(searchPath);
				} else {
					// Any other child is stored as a property under its element name. It must have
					// a value child, or this throws NullPointerException.
					String value = child.selectSingleNode("./value").getText();
					item.setProperty(name, value);
				}
			}
			
			m_responseItems.add(item);
		}
	}
	
	/**
	 * Add a class for which to search
	 * @param classs
	 */
	public void addClass(String classs){
		m_classes.add(classs);
	}
	
	/**
	 * Remove a class from the search
	 * @param classs
	 */
	public void removeClass(String classs){
		m_classes.remove(classs);
	}
	
	/**
	 * @return true if this is a descending query
	 */
	public boolean isDescending() {
		return m_descending;
	}
	
	/**
	 * Sets whether the query should sort in descending order
	 * @param descending
	 */
	public void setDescending(boolean descending) {
		this.m_descending = descending;
	}
	
	/**
	 * @return true if size information is to be included
	 */
	public boolean isSizeIncluded() {
		return m_includeSize;
	}
	
	/**
	 * Set whether the size information should be included
	 * @param includeSize
	 */
	public void setIncludeSize(boolean includeSize) {
		this.m_includeSize = includeSize;
	}
	

	/**
	 * @return The maximum number of objects to retrieve
	 */
	public int getMaxObjects() {
		return m_maxObjects;
	}

	/**
	 * Set the maximum number of objects to retrieve.  Default is 10
	 * @param maxObjects
	 */
	public void setMaxObjects(int maxObjects) {
		this.m_maxObjects = maxObjects;
	}

	/**
	 * @return The path to search
	 */
	public String getPath() {
		return m_path;
	}

	/**
	 * @param path The path to search
	 */
	public void setPath(String path) {
		this.m_path = path;
	}

	/**
	 * @return whether the search should be done anew
	 */
	public boolean isRecreate() {
		return m_recreate;
	}

	/**
	 * @param recreate Whether to recreate the query.  Default is false.
	 */
	public void setRecreate(boolean recreate) {
		this.m_recreate = recreate;
	}

	/**
	 * @return the number of objects to skip.  Default is zero.
	 */
	public int getSkipObjects() {
		return m_skipObjects;
	}

	/**
	 * Set the number of objects to skip.  Default is zero.
	 * @param skipObjects
	 */
	public void setSkipObjects(int skipObjects) {
		this.m_skipObjects = skipObjects;
	}

	/**
	 * @return The name of the field to sort by
	 */
	public String getSortBy() {
		return m_sortBy;
	}

	/**
	 * Set the name of the field by which the results should be sorted.  Default is "size".
	 * @param sortBy
	 */
	public void setSortBy(String sortBy) {
		this.m_sortBy = sortBy;
	}

	/**
	 * Sum of the piece sizes from the last parse, in bytes as the server sent them, before any
	 * unit factor is applied.
	 */
	public long getTotalSize() {
		return totalSize;
	}

	public long getTotalCount() {
		return totalCount;
	}
}
