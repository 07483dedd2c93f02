/*
 * Builds the POST request that creates the search index. A fixed, ordered field schema is held in
 * a static list filled once at class load. The constructor combines that list with the index
 * instance id and version into a JSON document and serializes it into the request body straight
 * away. The path is the indices collection itself, so the index name cm travels in the body, not
 * in the url.
 */
package com.norbevia.cm.connectors.rest.search;

import com.norbevia.cm.connectors.rest.BusRESTMethod;
import com.norbevia.cm.search.indexing.FieldSchema;
import com.norbevia.cm.search.indexing.TraceLogger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class CreateCMIndexMethod extends BusRESTMethod {

	private static final TraceLogger logger = new TraceLogger();
	/**
	 * Static and shared by every instance; the order of additions is the order in which fields
	 * appear in the request's fields array, and a name added twice would be sent twice.
	 */
	private static List<FieldSchema> CMIndexFieldSchemaList = new ArrayList<FieldSchema>();
	static {
		CMIndexFieldSchemaList.add(new FieldSchema("id", FieldSchema.Type.STRING, FieldSchema.Handling.SEARCH, true));
		CMIndexFieldSchemaList.add(new FieldSchema("type", FieldSchema.Type.STRING, FieldSchema.Handling.FACET, true));
		CMIndexFieldSchemaList
				.add(new FieldSchema("selfUrl", FieldSchema.Type.SELF_URL, FieldSchema.Handling.SEARCH, false));
		// Unlike most entries, name and description take an array of handlings plus a number and
		// analysis options: name gets two handlings and the number 5, description one handling and
		// the number 1.
		CMIndexFieldSchemaList.add(new FieldSchema("name", FieldSchema.Type.MULTILINGUAL, new FieldSchema.Handling[] {
				FieldSchema.Handling.SEARCH, FieldSchema.Handling.SUGGEST }, true, 5, FieldSchema.Analysis.STEMMING,
				FieldSchema.Analysis.SPECIALCHARACTERS));
		CMIndexFieldSchemaList.add(new FieldSchema("description", FieldSchema.Type.MULTILINGUAL,
				new FieldSchema.Handling[] { FieldSchema.Handling.SEARCH }, false, 1, FieldSchema.Analysis.STEMMING,
				FieldSchema.Analysis.SPECIALCHARACTERS));
		CMIndexFieldSchemaList
				.add(new FieldSchema("permissions", FieldSchema.Type.SECURITY_POLICY, FieldSchema.Handling.SEARCH, false));
		CMIndexFieldSchemaList
				.add(new FieldSchema("creationTime", FieldSchema.Type.DATE, FieldSchema.Handling.FACET, false));
		CMIndexFieldSchemaList
				.add(new FieldSchema("modificationTime", FieldSchema.Type.DATE, FieldSchema.Handling.FACET, false));
		CMIndexFieldSchemaList.add(new FieldSchema("owner", FieldSchema.Type.STRING, FieldSchema.Handling.FACET, false));
		CMIndexFieldSchemaList.add(new FieldSchema("tenantID", FieldSchema.Type.TENANT, FieldSchema.Handling.SEARCH, false));
		CMIndexFieldSchemaList
				.add(new FieldSchema("ancestors", FieldSchema.Type.ANCESTORS, FieldSchema.Handling.SEARCH, true));
		CMIndexFieldSchemaList
				.add(new FieldSchema("content", FieldSchema.Type.CONTENT, FieldSchema.Handling.SEARCH, false));
		CMIndexFieldSchemaList.add(new FieldSchema("hidden", FieldSchema.Type.STRING, FieldSchema.Handling.SEARCH, false));
		CMIndexFieldSchemaList
				.add(new FieldSchema("disabled", FieldSchema.Type.STRING, FieldSchema.Handling.SEARCH, false));

		CMIndexFieldSchemaList
				.add(new FieldSchema("credential", FieldSchema.Type.STRING, FieldSchema.Handling.SEARCH, false));
		CMIndexFieldSchemaList.add(new FieldSchema("active", FieldSchema.Type.STRING, FieldSchema.Handling.SEARCH, false));
		CMIndexFieldSchemaList
				.add(new FieldSchema("priority", FieldSchema.Type.STRING, FieldSchema.Handling.SEARCH, false));
		// Handling.NONE is used only here and for version.
		CMIndexFieldSchemaList.add(new FieldSchema("requestedExecutionTime", FieldSchema.Type.DATE,
				FieldSchema.Handling.NONE, false));
		CMIndexFieldSchemaList
				.add(new FieldSchema("dispatcherID", FieldSchema.Type.STRING, FieldSchema.Handling.SEARCH, false));
		CMIndexFieldSchemaList.add(new FieldSchema("status", FieldSchema.Type.STRING, FieldSchema.Handling.SEARCH, false));
		CMIndexFieldSchemaList.add(new FieldSchema("user", FieldSchema.Type.STRING, FieldSchema.Handling.SEARCH, false));

		CMIndexFieldSchemaList
				.add(new FieldSchema("history", FieldSchema.Type.STRING_ARRAY, FieldSchema.Handling.SEARCH, false));

		CMIndexFieldSchemaList.add(
				new FieldSchema("snapShotEnabled", FieldSchema.Type.STRING, FieldSchema.Handling.SEARCH, false));
		CMIndexFieldSchemaList.add(
				new FieldSchema("references", FieldSchema.Type.STRING_ARRAY, FieldSchema.Handling.SEARCH, false));

		CMIndexFieldSchemaList.add(new FieldSchema("iconURI", FieldSchema.Type.STRING, FieldSchema.Handling.SEARCH, false));
		CMIndexFieldSchemaList.add(new FieldSchema("defaultScreenTip", FieldSchema.Type.STRING, FieldSchema.Handling.SEARCH,
				false));
		CMIndexFieldSchemaList.add(new FieldSchema("routingHints", FieldSchema.Type.STRING_ARRAY,FieldSchema.Handling.SEARCH,
				false));

		CMIndexFieldSchemaList.add(new FieldSchema("tags", FieldSchema.Type.STRING_ARRAY, FieldSchema.Handling.SEARCH,
				false));
		CMIndexFieldSchemaList
				.add(new FieldSchema("documentID", FieldSchema.Type.STRING, FieldSchema.Handling.SEARCH, false));
		CMIndexFieldSchemaList
				.add(new FieldSchema("documentType", FieldSchema.Type.STRING, FieldSchema.Handling.SEARCH, false));
		CMIndexFieldSchemaList.add(new FieldSchema("version", FieldSchema.Type.STRING, FieldSchema.Handling.NONE, false));

		CMIndexFieldSchemaList.add(new FieldSchema("virtualParent", FieldSchema.Type.STRING, FieldSchema.Handling.SEARCH,
				false));
	}

	/**
	 * Serializing in the constructor fills the body buffer before prepareRequest reads its size
	 * for Content-Length.
	 */
	public CreateCMIndexMethod(String indexId, String version) {
		JSONObject jsonObj = buildCMIndexJson(indexId, version);
		super.setBody(jsonObj);
	}

	public String getName() {
		return "POST";
	}

	@Override
	public void addRequestHeaders(String url) {
		// For base url U the path is U/indices; no index segment is added.
		StringBuilder indicesEndPoint = new StringBuilder(url).append(INDICES_ENDPOINT);
		setPath(indicesEndPoint.toString());

	}

	/**
	 * Each field becomes an object with name, required, type, handling and boost, plus analysis
	 * only when the schema gives one. required is written as the string "true" or "false" through
	 * Boolean.toString, not as a JSON boolean.
	 */
	private JSONObject buildCMIndexJson(String indexId, String version) {
		JSONObject schemaObj = new JSONObject();
		// id is the fixed index name cm, uniqueid points at the schema field named id, and
		// instance and version come from the caller unchanged.
		schemaObj.put("id", "cm");
		schemaObj.put("uniqueid", "id");
		schemaObj.put("instance", indexId);
		schemaObj.put("version", version);
		JSONArray fieldsObj = new JSONArray();
		for (FieldSchema field : CMIndexFieldSchemaList) {
			JSONObject fieldObj = new JSONObject();
			fieldObj.put("name", field.getName());
			fieldObj.put("required", Boolean.toString(field.mandatorySchemaRequired()));
			fieldObj.put("type", field.getType());
			fieldObj.put("handling", field.getHandling());
			fieldObj.put("boost", field.getBoost());
			String analysis = field.getAnalysis();
			if (analysis != null) {
				fieldObj.put("analysis", analysis);
			}
			fieldsObj.add(fieldObj);
		}
		schemaObj.put("fields", fieldsObj);
		// The full schema is logged at info level on every construction.
		log("CM.CreateCMIndexMethod: schema= " + schemaObj.toString());
		return schemaObj;
	}

	private void log(String text) {
		logger.logInfo(text);
	}

}
