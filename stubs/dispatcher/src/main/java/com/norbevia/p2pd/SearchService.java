/*
 * Stand-in for the search service the content manager's index connector calls
 * (com.norbevia.cm.connectors.rest.search) at <dispatcher host:port>/bi/v1: it keeps in memory the
 * indices created in it and the objects sent to them, and answers each call of the connector from
 * what it keeps. It keeps no files apart from the objects, so deleting their files leaves nothing
 * to do. Store ids ("i" and hex digits) are kept and given in the form the index crawler compares
 * them in: "i" and upper-case digits.
 */
package com.norbevia.p2pd;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class SearchService extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	/** the schema of each index, by index id */
	private final Map<String, JSONObject> schemas = new HashMap<String, JSONObject>();
	/** the objects of each index by their id, by index id */
	private final Map<String, Map<String, JSONObject>> indices = new HashMap<String, Map<String, JSONObject>>();

	/**
	 * GET /indices/ gives the schema of each index; GET /search/&lt;index&gt;?filter=&lt;field&gt;|&lt;from&gt;|&lt;to&gt;|&lt;from
	 * included&gt;|&lt;to included&gt;&amp;fields=&lt;field&gt;|... gives the named fields of the objects whose field lies
	 * in the range. The connector sends the query encoded into the path.
	 */
	@Override
	protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String path = request.getPathInfo();
		String query = request.getQueryString();
		if (query == null && path.indexOf('?') > 0)
		{
			query = path.substring(path.indexOf('?') + 1);
			path = path.substring(0, path.indexOf('?'));
		}
		String[] parts = path.substring(1).split("/");
		JSONObject answer = new JSONObject();
		if (parts.length == 1 && parts[0].equals("indices"))
		{
			for (Map.Entry<String, JSONObject> schema : schemas.entrySet())
			{
				JSONObject index = new JSONObject();
				index.put("schema", schema.getValue());
				answer.put(schema.getKey(), index);
			}
		}
		else if (parts.length == 2 && parts[0].equals("search") && indices.containsKey(parts[1]))
			answer.put("results", search(indices.get(parts[1]), parameters(query)));
		else
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		response.setContentType("application/json; charset=utf-8");
		answer.serialize(response.getOutputStream());
	}

	/**
	 * POST /indices creates the index the schema names (replacing one of that id);
	 * POST /indices/&lt;index&gt;/objects adds the objects; POST /indices/&lt;index&gt;/objects/batch runs
	 * the add, update and delete commands of the batch in turn.
	 */
	@Override
	protected synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String[] parts = request.getPathInfo().substring(1).split("/");
		JSONObject body = JSONObject.parse(request.getInputStream());
		if (parts.length == 1 && parts[0].equals("indices"))
		{
			String id = (String) body.get("id");
			schemas.put(id, body);
			indices.put(id, new LinkedHashMap<String, JSONObject>());
		}
		else if (parts.length == 3 && indices.containsKey(parts[1]) && parts[2].equals("objects"))
			put(indices.get(parts[1]), (JSONArray) body.get("objects"));
		else if (parts.length == 4 && indices.containsKey(parts[1]) && parts[3].equals("batch"))
		{
			for (Object command : (JSONArray) body.get("batch"))
			{
				for (Map.Entry<String, Object> operation : ((JSONObject) command).entrySet())
				{
					if (operation.getKey().equals("delete"))
						remove(indices.get(parts[1]), (JSONArray) operation.getValue());
					else
						put(indices.get(parts[1]), (JSONArray) operation.getValue());
				}
			}
		}
		else
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

	/**
	 * PUT /indices/&lt;index&gt;/objects updates the objects; PUT /indices/&lt;index&gt;/permissions updates
	 * them and gives their permissions to the descendants each names, which take them from it.
	 */
	@Override
	protected synchronized void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String[] parts = request.getPathInfo().substring(1).split("/");
		JSONObject body = JSONObject.parse(request.getInputStream());
		if (parts.length != 3 || !indices.containsKey(parts[1]))
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		Map<String, JSONObject> index = indices.get(parts[1]);
		JSONArray objects = (JSONArray) body.get("objects");
		put(index, objects);
		if (parts[2].equals("permissions"))
		{
			for (Object object : objects)
			{
				JSONArray descendants = (JSONArray) ((JSONObject) object).remove("descendants");
				for (Object id : (descendants == null) ? new JSONArray() : descendants)
				{
					if (index.containsKey(id(id)))
						index.get(id(id)).put("permissions", ((JSONObject) object).get("permissions"));
				}
			}
		}
	}

	/**
	 * DELETE /indices/&lt;index&gt; drops the index; DELETE /indices/&lt;index&gt;/objects removes the objects
	 * whose ids it is given; DELETE /files has nothing to remove.
	 */
	@Override
	protected synchronized void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String[] parts = request.getPathInfo().substring(1).split("/");
		if (parts.length == 2 && indices.containsKey(parts[1]))
		{
			schemas.remove(parts[1]);
			indices.remove(parts[1]);
		}
		else if (parts.length == 3 && indices.containsKey(parts[1]) && parts[2].equals("objects"))
			remove(indices.get(parts[1]), (JSONArray) JSONObject.parse(request.getInputStream()).get("objectIds"));
		else if (!(parts.length == 1 && parts[0].equals("files")))
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

	/** an object added or updated takes the place of the one of its id */
	private static void put(Map<String, JSONObject> index, JSONArray objects)
	{
		for (Object object : objects)
		{
			String id = id(((JSONObject) object).get("id"));
			((JSONObject) object).put("id", id);
			index.put(id, (JSONObject) object);
		}
	}

	private static void remove(Map<String, JSONObject> index, JSONArray ids)
	{
		for (Object id : ids)
			index.remove(id(id));
	}

	private static String id(Object id)
	{
		String text = (String) id;
		return text.startsWith("i") ? "i" + text.substring(1).toUpperCase() : text;
	}

	private static JSONArray search(Map<String, JSONObject> index, Map<String, String> parameters)
	{
		String[] filter = parameters.get("filter").split("\\|");
		String[] fields = parameters.get("fields").split("\\|");
		long from = Long.parseLong(filter[1]);
		long to = Long.parseLong(filter[2]);
		JSONArray results = new JSONArray();
		for (JSONObject object : index.values())
		{
			Object value = object.get(filter[0]);
			if (value == null)
				continue;
			long number = Long.parseLong(value.toString());
			if ((number > from || (number == from && Boolean.parseBoolean(filter[3])))
					&& (number < to || (number == to && Boolean.parseBoolean(filter[4]))))
			{
				JSONObject result = new JSONObject();
				for (String field : fields)
				{
					if (object.containsKey(field))
						result.put(field, object.get(field));
				}
				results.add(result);
			}
		}
		return results;
	}

	private static Map<String, String> parameters(String query) throws IOException
	{
		Map<String, String> parameters = new HashMap<String, String>();
		for (String parameter : query.split("&"))
		{
			int equals = parameter.indexOf('=');
			parameters.put(URLDecoder.decode(parameter.substring(0, equals), "UTF-8"),
					URLDecoder.decode(parameter.substring(equals + 1), "UTF-8"));
		}
		return parameters;
	}
}
