/*
 * Answers a session-state query. It reads the request options (which subject to report,
 * maxObjects, and a list of field/operator/operand filters) and snapshots either the running
 * request contexts or the cached user sessions. Each snapshot entry becomes a row map keyed by
 * column title. Rows that fail any filter are removed, and the rest are written as a SOAP-encoded
 * sessionStateResponse holding a schema and rows. getParams must fill requestInfo before handle
 * runs, because handle and filter read it directly. dateTimeFormat serves both to parse filter
 * operands and to print date values.
 */
package com.norbevia.cm.request;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMSessionStateRequestsAction;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.UserSessionCacheEntry;
import com.norbevia.cm.server.UserSessionsVisitor;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMIndentedPrintStream;
import com.norbevia.cmutils.xml.XMLUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Request handler whose two fixed schemas, one for requests and one for sessions, define both the
 * column order of the response and the field names that filters may use.
 */
public class sessionState extends RequestHandler
{
	/**
	 * Accepted values of the about option, matched case-insensitively; getParams stores the
	 * matching constant and defaults to requests.
	 */
	public static final String	ABOUT_ENUM_REQUESTS				= "requests";
	public static final String	ABOUT_ENUM_SESSIONS				= "sessions";
	public static final String	ABOUT_ENUM_SYSTEM				= "system";

	/**
	 * Column titles double as row map keys and schema names, so a filter field has to match one
	 * exactly, spaces and case included, e.g. "User Name".
	 */
	public static final String	TITLE_THREAD					= "Thread";
	public static final String	TITLE_REQUEST					= "Request";
	public static final String	TITLE_SIGNATURE					= "Signature";
	public static final String	TITLE_SESSION					= "Session";
	public static final String	TITLE_USERNAME					= "User Name";
	public static final String	TITLE_IPFPATH					= "Ipf Path";
	public static final String	TITLE_EXECUTIONTIME				= "Execution Time";
	public static final String	TITLE_CREATIONTIME				= "Creation Time";
	public static final String	TITLE_LASTAUTHENTICATETIME		= "Last Autentication";
	public static final String	TITLE_SAMPLETIME				= "Sample Time";
	
	/**
	 * Element names read under options/filters; each filter element is expected to have field,
	 * operator and operand children.
	 */
	public static final String	FILTERS							= "filters";
	public static final String	FILTER							= "filter";
	public static final String	FIELD							= "field";
	public static final String	OPERATOR						= "operator";
	public static final String	OPERAND							= "operand";
	
	public static final String	FILTER_OPERATION_EQUALS				= "equals";
	public static final String	FILTER_OPERATION_NOTEQUALS			= "notEquals";
	public static final String	FILTER_OPERATION_CONTAINS			= "contains";
	public static final String	FILTER_OPERATION_NOTCONTAINS		= "notContains";
	public static final String	FILTER_OPERATION_STARTSWITH			= "startsWith";
	public static final String	FILTER_OPERATION_NOTSTARTSWITH		= "notStartsWith";
	public static final String	FILTER_OPERATION_GREATERTHAN		= "greaterThan";
	public static final String	FILTER_OPERATION_GREATERTHANEQUAL	= "greaterThanEqual";
	public static final String	FILTER_OPERATION_LESSTHAN			= "lessThan";
	public static final String	FILTER_OPERATION_LESSTHANEQUAL		= "lessThanEqual";
	
	/**
	 * getParams checks each requested operator against this list with indexOf; a name not in it is
	 * rejected with cmBadAttrValue.
	 */
	public static List<String>	FILTER_OPERATIONS					= new ArrayList<String>(10);
	
	static
	{
		FILTER_OPERATIONS.add(FILTER_OPERATION_EQUALS); 
		FILTER_OPERATIONS.add(FILTER_OPERATION_NOTEQUALS);
		FILTER_OPERATIONS.add(FILTER_OPERATION_CONTAINS);
		FILTER_OPERATIONS.add(FILTER_OPERATION_NOTCONTAINS);
		FILTER_OPERATIONS.add(FILTER_OPERATION_STARTSWITH);
		FILTER_OPERATIONS.add(FILTER_OPERATION_NOTSTARTSWITH);
		FILTER_OPERATIONS.add(FILTER_OPERATION_GREATERTHAN);
		FILTER_OPERATIONS.add(FILTER_OPERATION_GREATERTHANEQUAL);
		FILTER_OPERATIONS.add(FILTER_OPERATION_LESSTHAN);
		FILTER_OPERATIONS.add(FILTER_OPERATION_LESSTHANEQUAL);
	}
		

	/**
	 * A column's data type picks the comparison path in Filter.filter and is echoed in each schema
	 * entry's dataType element.
	 */
	public static final String	DATATYPE_STRING					= "string";
	public static final String	DATATYPE_LONG					= "long";
	public static final String	DATATYPE_DOUBLE					= "double";
	public static final String	DATATYPE_DATETIME				= "dateTime";
	
	/**
	 * Every schema entry built in the constructor passes null units, so printResponse writes no
	 * units element for any column.
	 */
	public static final String	UNITS_MILLISECONDS				= "milliseconds";
	
	
	/**
	 * Parsed options of one request; filters stays null when the options carry no filters element,
	 * which filter() treats as no filtering.
	 */
	public class RequestInfo
	{
		public XMLElement requestElement_;
		public int maxObjects_;
		public String about_;
		public Filter[] filters;
	}
	
	/**
	 * One test of a single row column against an operand; filter() returns true to keep the row
	 * and false to drop it.
	 */
	public class Filter
	{
		public String field;
		public String operator;
		public String operand;
		public SchemaEntry correspondingSchemaEntry;
		
		public Filter(String field, String operator, String operand, SchemaEntry correspondingSchemaEntry)
		{
			this.field = field;
			this.operator = operator;
			this.operand = operand;
			this.correspondingSchemaEntry = correspondingSchemaEntry;
			
			// For string columns a missing operand becomes "", so the filter still applies: equals
			// with no operand keeps only rows whose value is null or empty. For other types the
			// operand stays null and filter() keeps every row.
			if (this.operand == null && correspondingSchemaEntry != null && correspondingSchemaEntry.dataType.equals(DATATYPE_STRING))
			{
				this.operand = "";
			}
		}
		
		public boolean filter(Map<String, Object> row) throws CMException
		{
			if (correspondingSchemaEntry == null || operand == null) return true; // No Operand means no filtering	
			
			String dataType	= correspondingSchemaEntry.dataType;
			
			// field is the schema name, so it is also the row map key filled in by handle.
			Object fieldVal = row.get(field);
			if (fieldVal == null)
			{
				// A null column becomes "" for strings, 0 for long and 0.0 for double. Example: a
				// null Execution Time tested with lessThan 5 compares 0 < 5 and is kept. dateTime
				// has no replacement, so such rows are dropped.
				fieldVal = getNullReplacement(dataType);
				if (fieldVal == null) return false;	// This means the field hasn't a valid value, so should be filtered out
			}
			
			// The text operators (contains, startsWith and their negations) compare text on any
			// type. For example, contains 12 on Execution Time matches a value of 1200.
			if (isStringBasedOperation(operator) || dataType.equals(DATATYPE_STRING))
			{
				// Coerce the field to a string value and compare
				String rowVal = fieldVal.toString();
				// Dates are compared in the same text form the response prints, so a startsWith
				// operand must follow the yyyy-MM-dd'T'HH:mm:ss:SSS layout.
				if (dataType.equals(DATATYPE_DATETIME)) rowVal = dateTimeFormat.format((Date)fieldVal);
				return evaluateString(operator, rowVal, operand);
			}
			else if (dataType.equals(DATATYPE_DATETIME))
			{
				try 
				{
					Date rowDate = (Date)fieldVal;
					// The operand must parse with dateTimeFormat; a parse failure is reported as
					// cmSessionStateFilterWrongDataType naming the type, field and operand.
					Date operandDate = dateTimeFormat.parse(operand);
					return evaluateDate(operator, rowDate, operandDate);
				}
				catch (ParseException e) 
				{
					throw new CMException("cmSessionStateFilterWrongDataType", new CMException.Parm("DataType", DATATYPE_DATETIME),
																			   new CMException.Parm("FieldName", field),
																			   new CMException.Parm("Value", operand));
				}
			}
			else if (dataType.equals(DATATYPE_LONG))
			{
				try
				{
					// The cast expects a Long in the row, which handle supplies for Execution
					// Time; an operand such as "1.5" fails Long.parseLong and becomes a
					// CMException.
					long rowLong = ((Long)fieldVal).longValue();
					long operandLong = Long.parseLong(operand);
					return evaluateLong(operator, rowLong, operandLong);
				}
				catch (NumberFormatException e) 
				{
					throw new CMException("cmSessionStateFilterWrongDataType", new CMException.Parm("DataType", DATATYPE_LONG),
																			   new CMException.Parm("FieldName", field),
																			   new CMException.Parm("Value", operand));
				}
			}
			else if (dataType.equals(DATATYPE_DOUBLE))
			{
				try
				{
					// Neither schema built in the constructor declares a double column, so only a
					// schema entry typed double reaches this branch.
					double rowDouble = ((Double)fieldVal).doubleValue();
					double operandDouble = Double.parseDouble(operand);
					return evaluateDouble(operator, rowDouble, operandDouble);
				}
				catch (NumberFormatException e) 
				{
					throw new CMException("cmSessionStateFilterWrongDataType", new CMException.Parm("DataType", DATATYPE_DOUBLE),
																			   new CMException.Parm("FieldName", field),
																			   new CMException.Parm("Value", operand));
				}
			}
			// Reached only for a data type outside the four known ones, in which case the row is
			// kept.
			return true;
		}
		
		/**
		 * Supplies the value a null column is compared as; returning null tells filter() to drop
		 * the row.
		 */
		private Object getNullReplacement(String dataType)
		{
			if (dataType.equals(DATATYPE_STRING))
			{
				return "";
			}
			else if (dataType.equals(DATATYPE_DOUBLE))
			{
				return new Double(0.0);
			}
			else if (dataType.equals(DATATYPE_LONG))
			{
				return new Long(0L);
			}
			else if (dataType.equals(DATATYPE_DATETIME))
			{
				return null; // For dates, doesn't make sense to replace null with some default value
			}
			
			return null;
		}
		
		/**
		 * These four operators only make sense on text, so filter() routes them to evaluateString
		 * whatever the column type.
		 */
		private boolean isStringBasedOperation(String operator)
		{
			return (operator.equals(FILTER_OPERATION_CONTAINS) || operator.equals(FILTER_OPERATION_NOTCONTAINS) || operator.equals(FILTER_OPERATION_STARTSWITH) || operator.equals(FILTER_OPERATION_NOTSTARTSWITH));
		}
		
		/**
		 * equals and notEquals are case-sensitive. Ordering operators are not handled for text and
		 * fall through to true, so greaterThan on a string column keeps every row.
		 */
		private boolean evaluateString(String operator, String rowValue, String operand)
		{
			boolean result = true;
			if (FILTER_OPERATION_EQUALS.equals(operator))					result = rowValue.equals(operand);
			else if (FILTER_OPERATION_NOTEQUALS.equals(operator))			result = !rowValue.equals(operand);
			else if (FILTER_OPERATION_CONTAINS.equals(operator))			result = (rowValue.indexOf(operand) != -1);
			else if (FILTER_OPERATION_NOTCONTAINS.equals(operator))			result = (rowValue.indexOf(operand) == -1);
			else if (FILTER_OPERATION_STARTSWITH.equals(operator))			result = rowValue.startsWith(operand);
			else if (FILTER_OPERATION_NOTSTARTSWITH.equals(operator))		result = !rowValue.startsWith(operand);
			else															result = true;
			
			return result;
		}
		
		/**
		 * Plain numeric comparison of the row value against the parsed operand; an operator not
		 * listed here keeps the row.
		 */
		private boolean evaluateLong(String operator, long rowValue, long operand)
		{
			boolean result = true;
			if (FILTER_OPERATION_EQUALS.equals(operator))					result = (rowValue == operand);
			else if (FILTER_OPERATION_NOTEQUALS.equals(operator))			result = (rowValue != operand);
			else if (FILTER_OPERATION_GREATERTHAN.equals(operator))			result = (rowValue > operand);
			else if (FILTER_OPERATION_GREATERTHANEQUAL.equals(operator))	result = (rowValue >= operand);
			else if (FILTER_OPERATION_LESSTHAN.equals(operator))			result = (rowValue < operand);
			else if (FILTER_OPERATION_LESSTHANEQUAL.equals(operator))		result = (rowValue <= operand);
			else															result = true;
			
			return result;
		}
		
		/**
		 * equals uses exact double equality, so 0.1+0.2 does not equal an operand of 0.3.
		 */
		private boolean evaluateDouble(String operator, double rowValue, double operand)
		{
			boolean result = true;
			if (FILTER_OPERATION_EQUALS.equals(operator))					result = (rowValue == operand);
			else if (FILTER_OPERATION_NOTEQUALS.equals(operator))			result = (rowValue != operand);
			else if (FILTER_OPERATION_GREATERTHAN.equals(operator))			result = (rowValue > operand);
			else if (FILTER_OPERATION_GREATERTHANEQUAL.equals(operator))	result = (rowValue >= operand);
			else if (FILTER_OPERATION_LESSTHAN.equals(operator))			result = (rowValue < operand);
			else if (FILTER_OPERATION_LESSTHANEQUAL.equals(operator))		result = (rowValue <= operand);
			else															result = true;
			
			return result;
		}
		
		/**
		 * Only the sign of compareTo is used. Dates compare to the millisecond, and the operand
		 * format carries milliseconds.
		 */
		private boolean evaluateDate(String operator, Date rowValue, Date operand)
		{
			boolean result = true;
			int r = rowValue.compareTo(operand);
			if (FILTER_OPERATION_EQUALS.equals(operator))					result = (r == 0);
			else if (FILTER_OPERATION_NOTEQUALS.equals(operator))			result = (r != 0);
			else if (FILTER_OPERATION_GREATERTHAN.equals(operator))			result = (r > 0);
			else if (FILTER_OPERATION_GREATERTHANEQUAL.equals(operator))	result = (r >= 0);
			else if (FILTER_OPERATION_LESSTHAN.equals(operator))			result = (r < 0);
			else if (FILTER_OPERATION_LESSTHANEQUAL.equals(operator))		result = (r <= 0);
			else															result = true;
			
			return result;
		}
	};
	
	/**
	 * Describes one column; name serves as the printed header and as the row map key.
	 */
	public class SchemaEntry
	{
		String name = null;
		String dataType = null;
		String units = null;
	  
		SchemaEntry(String name, String dataType, String units)
		{
			this.name = name;
			this.dataType = dataType;
			this.units = units;
		}
	};
	
	/**
	 * Column lists built once per handler instance; their order fixes the position of each value
	 * in every output row.
	 */
	private ArrayList<SchemaEntry> requestsSchema = new ArrayList<SchemaEntry>(5);
	private ArrayList<SchemaEntry> sessionsSchema = new ArrayList<SchemaEntry>(4);
	/**
	 * Set by getParams; handle and filter dereference it without a null check.
	 */
	private RequestInfo requestInfo;
	
	/**
	 * One pattern for both directions, so a Sample Time printed in a response can be sent back
	 * unchanged as a filter operand.
	 */
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SSS");
	/**
	 * Counts rows removed by filter(); it starts at 0, is never reset, and is reported as
	 * filteredCount.
	 */
	private int filteredCount = 0;
	
	/**
	 * Runs the base preparation before reading parameters, so that requestInfo exists when handle
	 * is called.
	 */
	public void prepareRequest(IConfiguration configuration, Request request) throws CMException
	{
		super.prepareRequest(configuration, request);
		getParamsAll();
	}

	/**
	 * Fills both schemas; adding a column means adding an entry here and putting a value under the
	 * same title in handle.
	 */
	public sessionState(CMStore store)
	{
		super(store);

		requestsSchema.add(new SchemaEntry(TITLE_SAMPLETIME, DATATYPE_DATETIME, null));
		requestsSchema.add(new SchemaEntry(TITLE_THREAD, DATATYPE_STRING, null));
		requestsSchema.add(new SchemaEntry(TITLE_REQUEST, DATATYPE_STRING, null));
		requestsSchema.add(new SchemaEntry(TITLE_SIGNATURE, DATATYPE_STRING, null));
		requestsSchema.add(new SchemaEntry(TITLE_SESSION, DATATYPE_STRING, null));
		requestsSchema.add(new SchemaEntry(TITLE_USERNAME, DATATYPE_STRING, null));
		requestsSchema.add(new SchemaEntry(TITLE_IPFPATH, DATATYPE_STRING, null));
		requestsSchema.add(new SchemaEntry(TITLE_EXECUTIONTIME, DATATYPE_LONG, null));
		
		sessionsSchema.add(new SchemaEntry(TITLE_SAMPLETIME, DATATYPE_DATETIME, null));
		sessionsSchema.add(new SchemaEntry(TITLE_SESSION, DATATYPE_STRING, null));
		sessionsSchema.add(new SchemaEntry(TITLE_USERNAME, DATATYPE_STRING, null));
		sessionsSchema.add(new SchemaEntry(TITLE_CREATIONTIME, DATATYPE_DATETIME, null));
		sessionsSchema.add(new SchemaEntry(TITLE_LASTAUTHENTICATETIME, DATATYPE_DATETIME, null));
	}
	
	/**
	 * Removes, in place, each row that fails any filter having a schema entry, and returns the
	 * same list; filters combine with AND.
	 */
	public List<Map<String, Object>> filter(List<Map<String, Object>> rows) throws CMException
	{
		Filter[] filters = requestInfo.filters;
		
		if (filters == null || filters.length == 0) return rows; // No filter is defined
		
		for (int i = rows.size() - 1; i >= 0; i--) // Iterate in reversed order so to allow the object to be removed safely from the List
		{
			Map<String, Object> curRow = rows.get(i);
			boolean remove = false;
			// The loop stops at the first failing filter. With two filters, a row survives only if
			// both pass.
			for (int j = 0; j < filters.length && !remove; j++)
			{
				Filter curFilter = filters[j];
				if (curFilter.correspondingSchemaEntry != null)
				{
					if (!curFilter.filter(curRow)) remove = true;
				}
			}
			if (remove) 
			{
				rows.remove(i);
				filteredCount++;
			}
		}
		
		return rows;
	}
	
	/**
	 * Linear scan by exact name; returns null for a null schema or an unknown name, which
	 * getParams turns into cmBadAttrValue.
	 */
	public SchemaEntry getSchemaEntry(List<SchemaEntry> schema, String name)
	{
		if (schema == null) return null;
		
		for (int i = 0; i < schema.size(); i++)
		{
			SchemaEntry cur = schema.get(i);
			if (cur.name.equals(name))
			{
				return cur;
			}
		}
		return null;
	}
	
	/**
	 * The subject is compared case-sensitively, but getParams has already normalised about_ to a
	 * constant. system has no schema, so any filter under about=system is rejected.
	 */
	public List<SchemaEntry> getSchema(String subject)
	{
		if (subject.equals(ABOUT_ENUM_REQUESTS)) return requestsSchema;
		else if (subject.equals(ABOUT_ENUM_SESSIONS)) return sessionsSchema;
		return null;
	}
	
	/**
	 * The administrator check runs before anything is written; a non-administrator receives
	 * cmUnknownRequest, so the request looks unknown rather than forbidden.
	 */
	private void printResponse(List<SchemaEntry> schema, List<Map<String, Object>> rows) throws CMException
	{
		CMExecutionContext context = CMExecutionContext.get();
		boolean isAdmin = context.getCurrentUserIsAdministrator();
		if (!isAdmin)
		{
			throw new CMException("cmUnknownRequest", new CMException.Parm("Name", "sessionState"));
		}
		
		CMIndentedPrintStream indentedOut = new CMIndentedPrintStream(oStream);
		
		//print response

		indentedOut.indent();

		indentedOut.print(baLT);
		indentedOut.print(s2ba(getCMPrefixString()));
		indentedOut.print(baColon);
		indentedOut.print("sessionStateResponse");

		indentedOut.print(" xmlns:");
		indentedOut.print("cm");
		indentedOut.print("=\"");
		indentedOut.print(getBiBusNamespace());
		indentedOut.print("\"");

		indentedOut.println(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\">");
		indentedOut.indent();

		indentedOut.println("<item xsi:type=\"cm:sessionStateTable\">");
		indentedOut.indent();
		
		indentedOut.print("<filteredCount>");
		// Reports how many rows filter() has removed so far on this instance.
		indentedOut.print(filteredCount);
		indentedOut.println("</filteredCount>");
		
		// The declared array length equals the number of schema entries that follow.
		indentedOut.print("<schema xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:sessionStateSchemaEntry[");
		indentedOut.print(schema.size());
		indentedOut.println("]\">");
		indentedOut.indent();
		
		for (int i = 0; i < schema.size(); i++)
		{
			indentedOut.println("<item xsi:type=\"cm:sessionStateSchemaEntry\">");
			indentedOut.indent();
			
			indentedOut.print("<name xsi:type=\"xsd:string\">");
			indentedOut.print(schema.get(i).name);
			indentedOut.println("</name>");
			
			indentedOut.print("<dataType xsi:type=\"cm:sessionStateDataTypeEnum\">");
			indentedOut.print(schema.get(i).dataType);
			indentedOut.println("</dataType>");
			
			String units = schema.get(i).units;
			if (units != null)
			{
				indentedOut.print("<units xsi:type=\"xsd:string\">");
				indentedOut.print(units);
				indentedOut.print("</units>");
			}
			
			indentedOut.unindent();
			indentedOut.println("</item>");
		}
		
		indentedOut.unindent();
		indentedOut.println("</schema>");
		
		indentedOut.print("<rows xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:sessionStateRow[");
		indentedOut.print(rows.size());
		indentedOut.println("]\">");
		indentedOut.indent();
		
		for (Iterator<Map<String, Object>> it = rows.iterator(); it.hasNext();)
		{
			Map<String, Object> curInfo = it.next();
			
			indentedOut.println("<item xsi:type=\"cm:sessionStateRow\">");
			indentedOut.indent();
			// Every row emits exactly schema.size() entries in schema order; a missing or null
			// value gives an empty item, so positions stay aligned with the schema.
			indentedOut.print("<entries xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"xsd:string[");
			indentedOut.print(schema.size());
			indentedOut.println("]\">");
			indentedOut.indent();
			
			for (int i = 0; i < schema.size(); i++)
			{
				indentedOut.print("<item xsi:type=\"xsd:string\">");
				Object val = curInfo.get(schema.get(i).name);
				if (val != null) 
				{
					// Dates use the shared pattern and are written unescaped; every other value is
					// XML-escaped via toString.
					if (val instanceof Date)
					{
						indentedOut.print(dateTimeFormat.format((Date)val));
					}
					else
					{
						indentedOut.print(XMLUtils.escape(val.toString()));
					}
				}
				indentedOut.println("</item>");
			}
			
			indentedOut.unindent();
			indentedOut.println("</entries>");
			indentedOut.unindent();
			indentedOut.println("</item>");
		}

		//end printing response

		indentedOut.unindent();
		indentedOut.println("</rows>");
		indentedOut.unindent();
		indentedOut.println("</item>");
		indentedOut.unindent();
		indentedOut.print("</");
		indentedOut.print(s2ba(getCMPrefixString()));
		indentedOut.print(baColon);
		indentedOut.print("sessionStateResponse");
		indentedOut.print(">");
	}
	
	/**
	 * Builds rows for the requested subject, filters them and prints them; it returns true in each
	 * branch.
	 */
	public boolean handle(IConfiguration configuration, Request request) throws CMException
	{
		boolean rc = true;

		// Sampled once, so every row in one response carries the same Sample Time.
		final Date curTime = new Date();
		
		if (requestInfo.about_.equalsIgnoreCase(ABOUT_ENUM_REQUESTS))
		{
			final List<Map<String, Object>> requestStates = new ArrayList<Map<String, Object>>();
			// The callback runs once per execution context and adds one row for each.
			CMExecutionContext.iterateOverContexts(new CMSessionStateRequestsAction() {
					public void doAction(CMExecutionContext context) 
					{
						HashMap<String, Object> values = new HashMap<String, Object>();
						values.put(TITLE_REQUEST, context.getIPFOperation());
						values.put(TITLE_SESSION, context.getSessionContext());
						values.put(TITLE_SIGNATURE, context.getRequestContext());
						values.put(TITLE_THREAD, context.getName());
						values.put(TITLE_USERNAME, context.getCurrentUser());
						values.put(TITLE_IPFPATH, context.getIPFObjectPath());
						// Wrapped as a Long, because Filter.filter casts long columns to Long.
						values.put(TITLE_EXECUTIONTIME, new Long(context.getExecutionTime()));
						values.put(TITLE_SAMPLETIME, curTime);
						requestStates.add(values);
					}
				});
			
			// filter() changes requestStates in place, so its return value is not needed.
			filter(requestStates);
			printResponse(requestsSchema, requestStates);
		}
		else if (requestInfo.about_.equalsIgnoreCase(ABOUT_ENUM_SESSIONS))
		{
			final List<Map<String, Object>> sessionStates = new ArrayList<Map<String, Object>>();
			CMExecutionContext.getSessionCache().iterateOverPassports(new UserSessionsVisitor() {
					public void visit(String passportId, UserSessionCacheEntry entry) 
					{
						HashMap<String, Object> values = new HashMap<String, Object>();
						values.put(TITLE_SESSION, entry.sessionContext_);
						values.put(TITLE_USERNAME, entry.currentUserDisplayName_);
						values.put(TITLE_CREATIONTIME, entry.creationTime_);
						// Converted from milliseconds to a Date, because dateTime filters cast the
						// value to Date.
						values.put(TITLE_LASTAUTHENTICATETIME, new Date(entry.lastAuthenticateTimeMillis_));
						values.put(TITLE_SAMPLETIME, curTime);
						sessionStates.add(values);
					}
				});
			
			filter(sessionStates);
			printResponse(sessionsSchema, sessionStates);
		}
		else if (requestInfo.about_.equalsIgnoreCase(ABOUT_ENUM_SYSTEM))
		{
			// TBD
		}
		
		return rc;
	}

	public void validate(IConfiguration configuration, Request request) throws CMException
	{
		// Don't need to do anything here
	}

	/**
	 * Resets requestInfo to defaults (about=requests, maxObjects=0), then overrides them from the
	 * options element. about is read first because the filter schema depends on it.
	 */
	public void getParams(XMLElement requestElement) throws CMException
	{
		requestInfo = new RequestInfo();
		requestInfo.requestElement_ = requestElement;

		//get default values for request params
		requestInfo.about_ = ABOUT_ENUM_REQUESTS;
		requestInfo.maxObjects_ = 0;
		
		//get the options version if indicated
		XMLElement options = requestElement.getOptionalChildWithName("options");
		if (options != null)
		{
			XMLElement aboutElement = options.getOptionalChildWithName("about");		
			if (aboutElement != null && aboutElement.value_ != null)
			{
				if (aboutElement.value_.equalsIgnoreCase(ABOUT_ENUM_REQUESTS))
				{
					requestInfo.about_ = ABOUT_ENUM_REQUESTS;
				}
				else if (aboutElement.value_.equalsIgnoreCase(ABOUT_ENUM_SESSIONS))
				{
					requestInfo.about_ = ABOUT_ENUM_SESSIONS;
				}
				else if (aboutElement.value_.equalsIgnoreCase(ABOUT_ENUM_SYSTEM))
				{
					requestInfo.about_ = ABOUT_ENUM_SYSTEM;
				}
				else
				{
					throw new CMException("cmBadAttrValue",
										  new CMException.Parm("Value", aboutElement.value_),
										  new CMException.Parm("Attribute", "about"));
				}
			}
			
			XMLElement maxObjectsElement = options.getOptionalChildWithName("maxObjects");
			if (maxObjectsElement != null && maxObjectsElement.value_ != null)
			{
				try
				{
					// A value that is not an integer, such as "ten", becomes cmBadAttribute naming
					// maxObjects.
					Integer intValue = new Integer(maxObjectsElement.value_);
					requestInfo.maxObjects_ = intValue.intValue();
				}
				catch (NumberFormatException e)
				{
					throw new CMException("cmBadAttribute", new CMException.Parm("Name", "maxObjects"));
				}
			}
			
			XMLElement filtersElement = options.getOptionalChildWithName(FILTERS);
			if (filtersElement != null)
			{
				List<XMLElement> filters = filtersElement.getChildrenAllShouldBe(FILTER);
				if (filters != null)
				{
					requestInfo.filters = new Filter[filters.size()];
					
					// The schema is chosen from about_, which was set above; for system it is null
					// and every filter then fails the lookup.
					List<SchemaEntry> schema = getSchema(requestInfo.about_);
					for (int i = 0; i < filters.size(); i++)
					{
						XMLElement filterEle = filters.get(i);
						XMLElement fieldEle = filterEle.getChildWithName(FIELD);
						XMLElement operatorEle = filterEle.getChildWithName(OPERATOR);
						XMLElement operandEle = filterEle.getChildWithName(OPERAND);
						
						SchemaEntry entry = getSchemaEntry(schema, fieldEle.value_);
						if (entry == null)
						{
							throw new CMException("cmBadAttrValue",
												  new CMException.Parm("Value", fieldEle.value_),
												  new CMException.Parm("Attribute", FIELD));
						}
						
						String operator = operatorEle.value_;
						// The operator check is case-sensitive, so "Equals" is rejected while
						// "equals" passes.
						if (FILTER_OPERATIONS.indexOf(operator) == -1)
						{
							throw new CMException("cmBadAttrValue",
												  new CMException.Parm("Value", operatorEle.value_),
												  new CMException.Parm("Attribute", OPERATOR));
						}
						
						// operandEle.value_ may be null; the Filter constructor and filter()
						// handle that case.
						requestInfo.filters[i] = new Filter(fieldEle.value_, operator, operandEle.value_, entry);
					}
				}
			}
		}
	}
}
