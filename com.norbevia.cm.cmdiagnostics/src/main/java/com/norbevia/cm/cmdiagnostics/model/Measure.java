/*
 * Holds the editable definition of one measure: its name, the counters it collects, four sets of
 * filter values, four group-by flags, interval settings and logging options. A new measure keeps
 * counters and filters in name-sorted tree sets and starts with one interval of length 600000. The
 * copy constructor instead duplicates another measure's settings into hash sets. The list getters
 * hand out fresh lists, so callers change the sets only through the add, remove and clear methods.
 * Template subclasses it and differs only in its type and an attached file.
 */
package com.norbevia.cm.cmdiagnostics.model;

import com.norbevia.cm.cmdiagnostics.constants.Constants;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class Measure {
	/**
	 * Public, non-final defaults; neither constructor applies them, so a new measure starts with
	 * zero days per file and zero max files.
	 */
	public static int DEFAULT_DAYS_PER_LOG_FILE = 1;
	public static int DEFAULT_MAX_FILES = 7;

	private String name;

	/**
	 * Ordering and duplicate checks depend on the constructor: by counter name in a new measure,
	 * by Counter's own equals and hashCode in a copy.
	 */
	private Set<Counter> counters;

	// FILTERS
	private Set<String> filterUsers;
	private Set<String> filterComponents;
	private Set<String> filterRequests;
	private Set<String> filterCommands;

	// GROUP BYS
	private boolean groupyByUser;
	private boolean groupByComponent;
	private boolean groupByRequest;
	private boolean groupByCommand;

	// PROPERTIES
	private long intervalLength;
	private int numberOfIntervals;

	/**
	 * Logging options are only stored here; in this class they are read by their getters, the copy
	 * constructor and toString.
	 */
	private boolean enableLogging;
	private String logFormat;
	private String logFile;
	private boolean rotateLogFiles;
	private int daysPerLogFile;
	private boolean limitLogFiles;
	private int maxLogFiles;

	public Measure(String name) {
		this.setName(name);
		// Plain natural ordering, shared by the counter comparator and the four filter sets, so
		// the getters return values alphabetically.
		Comparator<String> stringComparator = new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		};
		// Two counters with the same name count as one here: adding the second is ignored and
		// containsCounter matches either.
		counters = new TreeSet<Counter>(new Comparator<Counter>() {
			@Override
			public int compare(Counter o1, Counter o2) {
				return stringComparator.compare(o1.getName(), o2.getName());
			}
		});

		filterComponents = new TreeSet<String>(stringComparator);
		filterRequests = new TreeSet<String>(stringComparator);
		filterUsers = new TreeSet<String>(stringComparator);
		filterCommands = new TreeSet<String>(stringComparator);

		// Logging fields are left at their Java defaults: disabled, null format and file, no
		// rotation or limit.
		setDefaultValues();
	}

	private void setDefaultValues() {
		this.setNumberOfIntervals(1);
		this.setIntervalLength(600000);
	}

	/**
	 * Copies every setting except the name from the given measure; setDefaultValues is not run, so
	 * the copy's interval values are the source's.
	 */
	public Measure(String newName, Measure copy) {
		this.setName(newName);

		this.setGroupByComponent(copy.getGroupByComponent());
		this.setGroupByRequest(copy.getGroupByRequest());
		this.setGroupyByUser(copy.getGroupyByUser());
		this.setGroupByCommand(copy.getGroupByCommand());

		this.setNumberOfIntervals(copy.getNumberOfIntervals());
		this.setIntervalLength(copy.getIntervalLength());

		this.setEnableLogging(copy.getEnableLogging());
		this.setLogFile(copy.getLogFile());
		this.setLogFormat(copy.getLogFormat());
		this.setRotateLogFiles(copy.getRotateLogFiles());
		this.setDaysPerLogFile(copy.getDaysPerLogFile());
		this.setLimitLogFiles(copy.getLimitLogFiles());
		this.setMaxLogFiles(copy.getMaxLogFiles());

		// The filter getters return fresh lists, so these sets share no state with the source; the
		// Counter objects themselves are shared, not cloned.
		filterComponents = new HashSet<String>(copy.getComponentFilters());
		filterUsers = new HashSet<String>(copy.getUserFilters());
		filterRequests = new HashSet<String>(copy.getRequestFilters());
		filterCommands = new HashSet<String>(copy.getCommandFilters());
		// Reads the field directly, skipping the list copy that getCounters makes; order in the
		// copy follows hashing, not names.
		counters = new HashSet<Counter>(copy.counters);
	}

	public Constants.MeasureType getType() {
		return Constants.MeasureType.Measure;
	}

	/**
	 * In a new measure a match is by name, through the tree set's comparator.
	 */
	public boolean containsCounter(Counter counter) {
		return counters.contains(counter);
	}

	/**
	 * A snapshot; changing the returned list leaves the measure unchanged.
	 */
	public List<Counter> getCounters() {
		return new ArrayList<Counter>(counters);
	}

	public void addCounter(Counter counter) {
		counters.add(counter);
	}

	public void clearCounters() {
		counters.clear();
	}

	public void addCounters(ArrayList<Counter> selectedCounters) {
		counters.addAll(selectedCounters);
	}

	public void removeCounter(Counter selectedCounter) {
		counters.remove(selectedCounter);
	}

	public void clearFilters() {
		filterUsers.clear();
		filterComponents.clear();
		filterRequests.clear();
		filterCommands.clear();
	}

	public List<String> getUserFilters() {
		return new ArrayList<String>(filterUsers);
	}

	public void addUserFilter(String user) {
		filterUsers.add(user);
	}

	public void addUserFilters(List<String> users) {
		filterUsers.addAll(users);
	}

	public void removeUserFilter(String user) {
		filterUsers.remove(user);
	}

	public List<String> getComponentFilters() {
		return new ArrayList<String>(filterComponents);
	}

	public void addComponentFilter(String component) {
		filterComponents.add(component);
	}

	public void addComponentFilters(List<String> components) {
		filterComponents.addAll(components);
	}

	public void removeComponentFilter(String component) {
		filterComponents.remove(component);
	}

	public List<String> getRequestFilters() {
		return new ArrayList<String>(filterRequests);
	}

	public void addRequestFilter(String request) {
		filterRequests.add(request);
	}

	public void addRequestFilters(List<String> requests) {
		filterRequests.addAll(requests);
	}

	public void removeRequestFilter(String request) {
		filterRequests.remove(request);
	}

	public List<String> getCommandFilters() {
		return new ArrayList<String>(filterCommands);
	}

	public void addCommandFilter(String command) {
		filterCommands.add(command);
	}

	public void addCommandFilters(List<String> commands) {
		filterCommands.addAll(commands);
	}

	public void removeCommandFilter(String command) {
		filterCommands.remove(command);
	}

	/**
	 * True when at least one of the four filter sets is non-empty.
	 */
	public boolean hasFilters() {
		boolean hasFilters = true;
		if (filterUsers.isEmpty() && filterComponents.isEmpty() && filterRequests.isEmpty() && filterCommands.isEmpty()) {
			hasFilters = false;
		}
		return hasFilters;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean getGroupyByUser() {
		return groupyByUser;
	}

	public void setGroupyByUser(boolean groupyByUser) {
		this.groupyByUser = groupyByUser;
	}

	public boolean getGroupByComponent() {
		return groupByComponent;
	}

	public void setGroupByComponent(boolean groupByComponent) {
		this.groupByComponent = groupByComponent;
	}

	public boolean getGroupByRequest() {
		return groupByRequest;
	}

	public void setGroupByRequest(boolean groupByRequest) {
		this.groupByRequest = groupByRequest;
	}

	public boolean getGroupByCommand() {
		return groupByCommand;
	}

	public void setGroupByCommand(boolean groupByCommand) {
		this.groupByCommand = groupByCommand;
	}

	public String getLogFormat() {
		return logFormat;
	}

	public void setLogFormat(String logFormat) {
		this.logFormat = logFormat;
	}

	public String getLogFile() {
		return logFile;
	}

	public void setLogFile(String logFile) {
		this.logFile = logFile;
	}

	public long getIntervalLength() {
		return intervalLength;
	}

	public void setIntervalLength(long intervalLength) {
		this.intervalLength = intervalLength;
	}

	public int getNumberOfIntervals() {
		return numberOfIntervals;
	}

	public void setNumberOfIntervals(int numberOfIntervals) {
		this.numberOfIntervals = numberOfIntervals;
	}

	public int getDaysPerLogFile() {
		return daysPerLogFile;
	}

	public void setDaysPerLogFile(int daysPerLogFile) {
		this.daysPerLogFile = daysPerLogFile;
	}

	public int getMaxLogFiles() {
		return maxLogFiles;
	}

	public void setMaxLogFiles(int maxLogFiles) {
		this.maxLogFiles = maxLogFiles;
	}

	public boolean getRotateLogFiles() {
		return rotateLogFiles;
	}

	public void setRotateLogFiles(boolean rotateLogFiles) {
		this.rotateLogFiles = rotateLogFiles;
	}

	public boolean getLimitLogFiles() {
		return limitLogFiles;
	}

	public void setLimitLogFiles(boolean limitLogFiles) {
		this.limitLogFiles = limitLogFiles;
	}

	public boolean getEnableLogging() {
		return enableLogging;
	}

	public void setEnableLogging(boolean enableLogging) {
		this.enableLogging = enableLogging;
	}

	/**
	 * Debug text; each list item is followed by a comma and a space, including the last, and the
	 * counters line ends without a newline.
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("==MEASURE==\n");

		buffer.append("Name: ");
		buffer.append(this.getName()).append("\n");

		buffer.append("GroupByComponent: ");
		buffer.append(this.getGroupByComponent()).append("\n");

		buffer.append("GroupByUser: ");
		buffer.append(this.getGroupyByUser()).append("\n");

		buffer.append("GroupByRequest: ");
		buffer.append(this.getGroupByRequest()).append("\n");

		buffer.append("Log: ");
		buffer.append(this.getLogFormat()).append(" ");
		buffer.append(this.getLogFile()).append("\n");

		buffer.append("filter By Components: ");
		addTo(buffer, this.getComponentFilters());
		buffer.append("\n");

		buffer.append("filter By Users: ");
		addTo(buffer, this.getUserFilters());
		buffer.append("\n");

		buffer.append("filter By request: ");
		addTo(buffer, this.getRequestFilters());
		buffer.append("\n");

		buffer.append("counters:\n");
		addTo(buffer, new ArrayList<Counter>(counters));

		return buffer.toString();
	}

	/**
	 * Takes a concrete ArrayList so that it overloads the List<String> version without clashing
	 * after erasure.
	 */
	private void addTo(StringBuffer buffer, ArrayList<Counter> arrayList) {
		for (int i = 0; i < arrayList.size(); i++) {
			buffer.append(arrayList.get(i).toString()).append(", ");
		}
	}

	private void addTo(StringBuffer buffer, List<String> list) {
		for (int i = 0; i < list.size(); i++) {
			buffer.append(list.get(i).toString()).append(", ");
		}
	}

	/**
	 * Example: only groupByRequest set gives true; all four flags false gives false.
	 */
	public boolean hasGrouping() {
		if (groupByCommand || groupByComponent || groupByRequest || groupyByUser) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the type of whichever counter the set iterates first (the alphabetically first name
	 * in a new measure), or null when there are no counters; the other counters' types are not
	 * checked.
	 */
	public String getCounterType() {
		String result = null;
		Iterator<Counter> countersIt = counters.iterator();
		if(countersIt.hasNext()){
			result = countersIt.next().getType();
		}
		return result;
	}
}
