/*
 * Writes a Measure back into a dom4j measure element with children name, counters, filterBy,
 * groupBy, history and log, in that order, producing the shape MeasureParser reads. Counters and
 * history are always emitted. filterBy, groupBy and log appear only when the measure reports
 * filters, grouping or enabled logging, and each one writes just its non-empty or enabled parts.
 * Because MeasureParser treats missing sections as defaults, omitted parts read back as empty
 * filters, no grouping and no logging.
 */
package com.norbevia.cm.cmdiagnostics.parsing;

import com.norbevia.cm.cmdiagnostics.model.Counter;
import com.norbevia.cm.cmdiagnostics.model.Measure;

import java.util.Iterator;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MeasureXMLRenderer
{

	public MeasureXMLRenderer()
	{}

	/**
	 * With a null parent the element is created detached through DocumentHelper; otherwise it is
	 * appended as the last child of parent. Either way the new element is returned.
	 */
	public static Element renderMeasure(Measure measure, Element parent)
	{
		Element measureEle;

		if (parent != null)
		{
			measureEle = parent.addElement("measure");
		}
		else
		{
			measureEle = DocumentHelper.createElement("measure");
		}

		measureEle.addElement("name").setText(measure.getName());

		buildCountersElement(measureEle, measure);

		buildFilterByElement(measureEle, measure);

		buildGroupByElement(measureEle, measure);

		buildHistoryElement(measureEle, measure);

		buildLogElement(measureEle, measure);

		return measureEle;

	}

	/*
	 * Builds the log element for the measure xml.
	 * <log>
	 *   <name>logFileName</name>
	 *   <format>csv/tsv</format>
	 *   <rotate>
	 *     <daysPerFile>1</daysPerFile>
	 *     <maxFiles>14</maxFiles>
	 *   </rotate>
	 * </log>
	 */
	private static void buildLogElement(Element measureEle, Measure measure)
	{

		// rotate is written only when rotation is on, and maxFiles only when the limit is on, so a
		// stored -1 never reaches the XML.
		if (measure.getEnableLogging())
		{
			Element log = measureEle.addElement("log");
			log.addElement("name").setText(measure.getLogFile());
			log.addElement("format").setText(measure.getLogFormat());
			if (measure.getRotateLogFiles())
			{
				Element rotate = log.addElement("rotate");
				rotate.addElement("daysPerFile").setText(String.valueOf(measure.getDaysPerLogFile()));
				if (measure.getLimitLogFiles())
				{
					rotate.addElement("maxFiles").setText(String.valueOf(measure.getMaxLogFiles()));
				}
			}

		}
	}

	private static void buildHistoryElement(Element measureEle, Measure measure)
	{
		// Always emitted, so a parsed-then-rendered measure gains a history section carrying
		// whatever interval values the Measure holds.
		Element history = measureEle.addElement("history");
		history.addElement("intervalLength").setText(String.valueOf(measure.getIntervalLength()));
		history.addElement("numberOfIntervals").setText(
				String.valueOf(measure.getNumberOfIntervals()));
	}

	private static void buildGroupByElement(Element measureEle, Measure measure)
	{
		// Items come out in the order component, request, user, command; MeasureParser ignores
		// item order, so this round-trips.
		if (measure.hasGrouping())
		{
			Element groupBy = measureEle.addElement("groupBy");
			addGroupByPart(groupBy, measure.getGroupByComponent(), "component");
			addGroupByPart(groupBy, measure.getGroupByRequest(), "request");
			addGroupByPart(groupBy, measure.getGroupyByUser(), "user");
			addGroupByPart(groupBy, measure.getGroupByCommand(), "command");
		}
	}

	private static void addGroupByPart(Element groupBy, boolean enabled, String name)
	{
		if (enabled)
		{
			groupBy.addElement("item").setText(name);
		}

	}

	private static void buildFilterByElement(Element measureEle, Measure measure)
	{
		if (measure.hasFilters())
		{
			Element filterBy = measureEle.addElement("filterBy");
			buildFilterByPart(filterBy, "user", measure.getUserFilters());
			buildFilterByPart(filterBy, "component", measure.getComponentFilters());
			buildFilterByPart(filterBy, "request", measure.getRequestFilters());
			buildFilterByPart(filterBy, "command", measure.getCommandFilters());
		}

	}

	/*
	 * <user> <item>username</item> <item>username</item> </user>
	 */
	private static void buildFilterByPart(Element filterBy, String name, List<String> filters)
	{
		// An empty list writes no section at all, which the parser reads back as adding no filters
		// of that kind.
		if (filters.isEmpty())
		{
			return;
		}

		Element section = filterBy.addElement(name);
		Iterator<String> iterator = filters.iterator();
		while (iterator.hasNext())
		{
			section.addElement("item").setText(iterator.next());
		}
	}

	/*
	 * <counters> <item>counter name</item> <item>counter name</item>
	 * </counters>
	 */
	private static void buildCountersElement(Element measureEle, Measure measure)
	{
		// Written even with no counters, giving an empty element. Names come from Counter.getName,
		// so reparsing works only if the parser's map is keyed by those same names.
		Element countersEle = measureEle.addElement("counters");
		Iterator<Counter> counters = measure.getCounters().iterator();
		while (counters.hasNext())
		{
			Counter counter = counters.next();
			countersEle.addElement("item").setText(counter.getName());
		}
	}

}
