/*
 * Builds a Measure from a dom4j measure element by reading its name and then, in a fixed order,
 * its counters, groupBy, history, filterBy and log sections. Counter names are resolved through
 * the name-to-Counter map given to the constructor, and an unknown name ends parsing with a
 * ParsingException. Every other section is optional. Numeric texts in history and log are parsed
 * with Integer/Long.parseLong, so a malformed number propagates as a NumberFormatException. The
 * element shape matches what MeasureXMLRenderer writes.
 */
package com.norbevia.cm.cmdiagnostics.parsing;

import com.norbevia.cm.cmdiagnostics.model.Counter;
import com.norbevia.cm.cmdiagnostics.model.Measure;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.exceptions.ParsingException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class MeasureParser
{

	/**
	 * Counter lookup table keyed by the exact item text, since getText is used rather than
	 * getTextTrim; it is shared by reference with the caller.
	 */
	private Map<String, Counter> counters;

	public MeasureParser(Map<String, Counter> counters)
	{
		this.counters = counters;
	}

	/**
	 * The name comes from the name child's text, which is null when that child is absent. Each
	 * helper writes straight onto the new Measure, so a failure partway through leaves a partly
	 * filled object that is never returned.
	 */
	public Measure parseMeasure(Element child) throws CMToolsException
	{

		String measureName = child.elementText("name");
		Measure measure = new Measure(measureName);

		parseMeasureCounters(child, measure);
		parseMeasureGroupBy(child, measure);
		parseMeasureHistory(child, measure);
		parseMeasureFilterBy(child, measure);
		parseMeasureLog(child, measure);

		return measure;
	}

	/*
	 * Parses the log element from the measure xml.
	 * <log>
	 *   <name>logFileName</name>
	 *   <format>csv/tsv</format>
	 *   <rotate>
	 *     <daysPerFile>1</daysPerFile>
	 *     <maxFiles>14</maxFiles>
	 *   </rotate>
	 * </log>
	 */
	private void parseMeasureLog(Element child, Measure measure)
	{

		Element logEle = child.element("log");
		if (logEle != null)
		{
			// Any log element turns logging on, even an empty one, in which case the log file name
			// is null.
			measure.setEnableLogging(true);
			measure.setLogFile(logEle.elementText("name"));
			String format = logEle.elementText("format");
			// Format falls back to csv only when the child is missing; any other text, such as
			// "xml", is stored unchecked.
			measure.setLogFormat((format != null) ? format : "csv");

			Element rotateEl = logEle.element("rotate");
			if (rotateEl != null)
			{
				measure.setRotateLogFiles(true);
				Element maxFilesEle = rotateEl.element("maxFiles");
				// When maxFiles is absent, -1 is stored and limitLogFiles stays unset.
				int maxFiles = -1;
				if (maxFilesEle != null)
				{
					measure.setLimitLogFiles(true);
					maxFiles = Integer.parseInt(maxFilesEle.getText());
				}
				measure.setMaxLogFiles(maxFiles);

				Element daysPerFileEle = rotateEl.element("daysPerFile");
				// Rotation without daysPerFile rotates every 1 day.
				int daysPerFile = 1;
				if (daysPerFileEle != null)
				{
					daysPerFile = Integer.parseInt(daysPerFileEle.getText());
				}
				measure.setDaysPerLogFile(daysPerFile);
			}

		}

	}

	/**
	 * <filterBy>
	 *   <user>
	 *     <item>userName</item>
	 *   </user>
	 *   <component>
	 *     <item>componentName</item>
	 *   </component>
	 *   <request>
	 *     <item>requestName</item>
	 *   </request>
	 *   <command>
	 *     <item>commandName</item>
	 *   </command>
	 * </filterBy>
	 */
	private void parseMeasureFilterBy(Element child, Measure measure)
	{
		// Without a filterBy element the measure's filters are left as they were. Each section
		// present adds its items on top of existing filters.
		Element filterByEle = child.element("filterBy");
		if (filterByEle != null)
		{
			Element user = filterByEle.element("user");
			if (user != null)
			{
				measure.addUserFilters(getItems(user));
			}

			Element component = filterByEle.element("component");
			if (component != null)
			{
				measure.addComponentFilters(getItems(component));
			}

			Element request = filterByEle.element("request");
			if (request != null)
			{
				measure.addRequestFilters(getItems(request));
			}

			Element command = filterByEle.element("command");
			if (command != null)
			{
				measure.addCommandFilters(getItems(command));
			}
		}

	}

	/**
	 * Returns the texts of the direct item children in document order, keeping duplicates, or an
	 * empty list when there are none.
	 */
	private List<String> getItems(Element element)
	{
		ArrayList<String> result = new ArrayList<String>();
		Iterator<Element> it = element.elements("item").iterator();
		while (it.hasNext())
		{
			Element item = it.next();
			result.add(item.getText());
		}
		return result;
	}

	/**
	 * <history>
	 *   <intervalLength>60000</intervalLength>
	 *   <numberOfIntervals>60</numberOfIntervals>
	 * </history>
	 */
	private void parseMeasureHistory(Element child, Measure measure)
	{
		Element historyEle = child.element("history");
		if (historyEle != null)
		{
			// Both children are required once history exists: a missing one gives null text, and
			// parseLong or parseInt then throws.
			measure.setIntervalLength(Long.parseLong(historyEle.elementText("intervalLength")));
			measure.setNumberOfIntervals(Integer.parseInt(historyEle.elementText("numberOfIntervals")));
		}

	}

	/**
	 * element text format: <br>
	 * {@code
	 *     <counters>
	 *      <item>counter name</item> <br>
	 *      <item>counter name</item> <br>
	 *     </counters>
	 * }
	 * 
	 * @throws ParsingException if an item does not name a known counter
	 */
	private void parseMeasureCounters(Element child, Measure measure) throws ParsingException
	{
		// Counters are added one by one, so on an unknown third name the first two are already on
		// the measure when the exception is thrown.
		Element countersEle = child.element("counters");
		Iterator<Element> it = countersEle.elements("item").iterator();
		while (it.hasNext())
		{
			Element itemEle = it.next();
			String counterName = itemEle.getText();
			Counter counter = counters.get(counterName);
			if (counter == null)
			{
				throw new ParsingException("Unable to match counter name '" + counterName + "' to a known counter.");
			}

			measure.addCounter(counter);
		}

	}

	private void parseMeasureGroupBy(Element child, Measure measure)
	{
		// All four flags are written whether or not groupBy exists, so a missing section resets
		// grouping to false. Matching is case-sensitive, and unrecognised items such as "User" are
		// silently ignored.
		boolean groupByUser = false, groupByComponent = false, groupByRequest = false,
				groupByCommand = false;
		Element groupByEle = child.element("groupBy");
		if (groupByEle != null)
		{
			Iterator<Element> it = groupByEle.elements("item").iterator();
			while (it.hasNext())
			{
				Element groupByChoiceEle = it.next();
				String groupBy = groupByChoiceEle.getText();
				if (groupBy.equals("user"))
				{
					groupByUser = true;
				}
				else if (groupBy.equals("component"))
				{
					groupByComponent = true;
				}
				else if (groupBy.equals("request"))
				{
					groupByRequest = true;
				}
				else if (groupBy.equals("command"))
				{
					groupByCommand = true;
				}
			}
		}

		measure.setGroupByComponent(groupByComponent);
		measure.setGroupByRequest(groupByRequest);
		measure.setGroupyByUser(groupByUser);
		measure.setGroupByCommand(groupByCommand);
	}

}
