package com.norbevia.cm.rest.handlers;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.rest.NameValuePair;
import com.norbevia.cm.rest.ResultProperty;
import com.norbevia.cm.rest.ResultRow;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public abstract class ChildPagedPropertyHandler extends BasePropertyHandler {

	public static final String MAX_OBJECTS = "maxObjects";
	public static final String SKIP_OBJECTS = "skipObjects";

	public ChildPagedPropertyHandler() {
		super();
	}

	public ChildPagedPropertyHandler(CMExecutionContext ctx) {
		super(ctx);
	}

	/**
	 * This method calls the CMStoreQueryHelper's executeOrderedQuery. The
	 * results are then put into a JSONArray. The object fields are determined by using that passed in properties
	 *
	 * @param path, the store path for the query
	 * @param props, the properties desired from the query
	 * @param skipObjects, objects to skip from the result list
	 * @param maxObjects, maximum objects in the result set
	 * @return a JSONArray
	 * @throws CMException
	 */
	protected JSONArray getChildrenAsJSONArray (CMStorePath path, CMProperty[] props, int skipObjects, int maxObjects) throws CMException {
		JSONArray objArray = new JSONArray();

		List<ResultRow> results = queryHelper.executeOrderedQuery(path, props);
		int resultCount = results.size();
		// A negative skip counts as zero.
		int start = (skipObjects >= 0) ? skipObjects : 0;

		if (start < resultCount) {
			int end;
			// Integer.MAX_VALUE means no limit and also prevents start + maxObjects from
			// overflowing. Other large values can still overflow to a negative end, which is then
			// used as is.
			if (maxObjects == Integer.MAX_VALUE) {
				end = Integer.MAX_VALUE;
			} else {
				end = start + maxObjects;
			}
			// adjust sublist end to not get greater than results size
			end = (end < resultCount)? end : resultCount;

			// The full result is always loaded; paging is done in memory.
			List<ResultRow> toReturn = results.subList(start, end);

			for (ResultRow row : toReturn) {
				JSONObject jsonObj = createJSONObject(row);
				objArray.add(jsonObj);
			}
		}
		return objArray;
	}

	protected int getParameterIntValue(HttpServletRequest request, String paramName, int defaultValue) {
		String value = request.getParameter(paramName);
		int intValue = defaultValue;
		try {
			if (value != null) {
				intValue = Integer.parseInt(value);
			}
		}
		catch (NumberFormatException e) {
			// if value cannot be parsed, the default value is kept
		}
		return intValue;
	}
	
	protected CMStorePath getChildrenSearchPath(String encodedStoreId, NameValuePair param) throws CMException {
		String childStep = "*";
		String paramName = param.getName();
		Object paramValue = param.getValue();
		if (paramName != null && paramValue != null) {
			// The value is attribute-encoded so quotes cannot break the XPath predicate; the
			// parameter name is inserted unencoded.
			childStep = "*[@" + paramName + "='" + CMStoreXPath.attributeEncodeString(paramValue.toString()) + "']";
		}
		return queryHelper.getChildPath(encodedStoreId,childStep);		
	}

	private JSONObject createJSONObject(ResultRow row) {

		JSONObject jsonObj = new JSONObject();
		for ( ResultProperty property : row){
			Object value = property.getValue();
			// Null values are left out instead of written as JSON null, and all values are sent as
			// strings.
			if (value != null) {
				jsonObj.put(property.getKey(), value.toString() );
			}
		}
		return jsonObj;
	}
}
