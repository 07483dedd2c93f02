package com.norbevia.cm.backgroundTask.periods;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.IPluginLoader;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.dom4j.Element;

/**
 * Turns blackout and execution period configuration elements into weekly periods, one per listed
 * day, and rejects the whole list if any two overlap.
 */
public class BackgroundPeriodsBuilder implements IBackgroundPeriodsBuilder {

	private IPluginLoader pluginLoader;

	/**
	 * Constant names are matched case-insensitively against the trimmed text of each day element,
	 * so "monday" and " Monday " are both accepted.
	 */
	public static enum DayOfWeek {
		MONDAY, 
		TUESDAY, 
		WEDNESDAY, 
		THURSDAY, 
		FRIDAY, 
		SATURDAY, 
		SUNDAY;
	} 

	public BackgroundPeriodsBuilder(IPluginLoader pluginLoader) {
		this.pluginLoader = pluginLoader;
	}

	/**
	 * Creates a BackgroundPeriod list for Blackout Period parameters. Then the
	 * entire BackgroundPeriod list is validated by checking to see if any blackout
	 * periods overlap.
	 * 
	 * @param blackoutPeriodsElement
	 * @param configurationResourceName
	 * @return List of parsed blackout periods
	 * @throws CMException
	 */
	public List<BackgroundPeriod> buildBlackoutPeriods(Element blackoutPeriodsElement, String configurationResourceName) 
			throws CMException {

		// An absent periods element is allowed and yields an empty list; the overlap check then
		// passes trivially.
		List<BackgroundPeriod> blackoutPeriods = new LinkedList<BackgroundPeriod>();

		if (blackoutPeriodsElement != null) {

			List<Element> blackoutPeriodElements = (List<Element>) pluginLoader.getRequiredChildElements(
					blackoutPeriodsElement, "blackoutPeriod", configurationResourceName);

			for (Element blackoutPeriodElement : blackoutPeriodElements) {

				// Get values that apply to all days.
				Element startTimeElement = getStartTimeElement(
						configurationResourceName, blackoutPeriodElement);

				// Start and stop times are read once per period element and shared by every day it
				// lists.
				int beginHour = getHour(configurationResourceName, startTimeElement);
				int minuteWithinBeginHour = getMinuteWithinHour(configurationResourceName,
						startTimeElement);

				Element stopTimeElement = getStopTimeElement(configurationResourceName,
						blackoutPeriodElement);

				int endHour = getHour(configurationResourceName, stopTimeElement);
				int minuteWithinEndHour = getMinuteWithinHour(configurationResourceName,
						stopTimeElement);

				// Create an BackgroundPeriod for each specified day
				List<Element> dayElements = getDayElements(configurationResourceName,
						blackoutPeriodElement);

				for (Element dayElement : dayElements) {
					DayOfWeek dayOfWeek = getDayOfWeek(dayElement, configurationResourceName);

					// This runs inside the day loop, so an invalid time is only reported once a
					// day element has been parsed; a bad day name is reported first.
					validateBackgroundPeriodParameters(beginHour, minuteWithinBeginHour, endHour,
							minuteWithinEndHour, configurationResourceName);

					// Each day produces its own calendars, anchored to the next occurrence of that
					// weekday from now.
					Calendar startCalendar = getCalendar(beginHour, minuteWithinBeginHour, 0, 0, dayOfWeek);
					Calendar stopCalendar = getCalendar(endHour, minuteWithinEndHour, 0, 0, dayOfWeek);

					BackgroundPeriod blackoutPeriod = new BackgroundPeriod(startCalendar,
							stopCalendar);

					blackoutPeriods.add(blackoutPeriod);
				}
			}
		}
		
		// Overlap is checked across every period built from every element, not just within one
		// element.
		validateBackgroundPeriods(blackoutPeriods, configurationResourceName);

		return blackoutPeriods;
	}

	/**
	 * Creates a BackgroundPeriod list for Execution Period parameters. Then the
	 * entire BackgroundPeriod list is validated by checking to see if any execution 
	 * periods overlap.
	 * 
	 * @param executionPeriodsElement
	 * @param configurationResourceName
	 * @param defaultNumberOfWorkerThreads
	 * @return List of parsed execution periods
	 * @throws CMException
	 */
	public List<ExecutionPeriod> buildExecutionPeriods(Element executionPeriodsElement, String configurationResourceName, int defaultNumberOfWorkerThreads)
			throws CMException {

		List<ExecutionPeriod> executionPeriods =  new LinkedList<ExecutionPeriod>();

		if (executionPeriodsElement != null) {

			List<Element> executionPeriodElements = (List<Element>) pluginLoader.getRequiredChildElements(
					executionPeriodsElement, "executionPeriod", configurationResourceName);

			for (Element executionPeriodElement  : executionPeriodElements) {

				// Get values that apply to all days.
				Element startTimeElement = getStartTimeElement(
						configurationResourceName, executionPeriodElement);

				int beginHour = getHour(configurationResourceName, startTimeElement);
				int minuteWithinBeginHour = getMinuteWithinHour(configurationResourceName,
						startTimeElement);

				Element stopTimeElement = getStopTimeElement(configurationResourceName,
						executionPeriodElement);

				int endHour = getHour(configurationResourceName, stopTimeElement);
				int minuteWithinEndHour = getMinuteWithinHour(configurationResourceName,
						stopTimeElement);

				// Create an BackgroundPeriod for each specified day
				List<Element> dayElements = getDayElements(configurationResourceName,
						executionPeriodElement);

				// Get the number for worker threads for this execution period or default to the
				// specified default number of worker threads.
				Element numberOfWorkerThreadsElement = getNumberOfWorkerThreadsElement(executionPeriodElement);
				// Without a threads element the caller's default applies; with one, its text must
				// parse as an integer or NumberFormatException escapes instead of a CMException.
				int numberOfWorkerThreads = defaultNumberOfWorkerThreads;
				if (numberOfWorkerThreadsElement != null){
					numberOfWorkerThreads = getNumberOfWorkerThreads(numberOfWorkerThreadsElement);
				}


				for (Element dayElement : dayElements) {
					DayOfWeek dayOfWeek = getDayOfWeek(dayElement, configurationResourceName);

					validateBackgroundPeriodParameters(beginHour, minuteWithinBeginHour, endHour,
							minuteWithinEndHour, configurationResourceName);

					Calendar startCalendar = getCalendar(beginHour, minuteWithinBeginHour, 0, 0, dayOfWeek);
					Calendar stopCalendar = getCalendar(endHour, minuteWithinEndHour, 0, 0, dayOfWeek);

					ExecutionPeriod executionPeriod = new ExecutionPeriod(startCalendar,
							stopCalendar, numberOfWorkerThreads);

					executionPeriods.add(executionPeriod);
				}
			}
		}
		
		validateBackgroundPeriods(executionPeriods, configurationResourceName);

		return executionPeriods;
	}

	/**
	 * Parse value of day element for a valid day of week.
	 * 
	 * @param dayElement
	 * @param configurationResourceName
	 * @return Enumeration indicating a parsed valid day of week
	 * @throws CMException thrown if parsed day element value is not valid
	 */
	private DayOfWeek getDayOfWeek(Element dayElement, String configurationResourceName)
			throws CMException {

		String day = dayElement.getTextTrim();
		DayOfWeek dayOfWeek = null;
		try {
			// valueOf rejects unknown names with IllegalArgumentException, which is turned into a
			// CMException naming the "day" element; the null return after the catch is never
			// reached because throwCMException always throws.
			dayOfWeek = DayOfWeek.valueOf(day.toUpperCase());
		} catch (IllegalArgumentException e) {
			throwCMException("day", configurationResourceName);
		}
		return dayOfWeek;
	}

	/**
	 * Get the days element.
	 * 
	 * @param configurationResourceName
	 * @param backgroundPeriodElement
	 * @return days element used for getting recurring BackgroundPeriods for specified days
	 * @throws CMException
	 */
	private List<Element> getDayElements(String configurationResourceName,
			Element backgroundPeriodElement) throws CMException {

		Element daysElements = pluginLoader.getRequiredChildElement(backgroundPeriodElement,
				"days", configurationResourceName);

		List<Element> dayElements = (List<Element>) pluginLoader.getRequiredChildElements(
				daysElements, "day", configurationResourceName);
		return dayElements;
	}

	/**
	 * Get the stopTime element.
	 * 
	 * @param configurationResourceName
	 * @param backgroundPeriodElement
	 * @return stopTimeElement used for parsing the end time of day of a BackgroundPeriod
	 * @throws CMException
	 */
	private Element getStopTimeElement(String configurationResourceName,
			Element backgroundPeriodElement) throws CMException {

		Element stopTimeElement = pluginLoader.getRequiredChildElement(backgroundPeriodElement,
				"stopTime", configurationResourceName);
		return stopTimeElement;
	}

	/**
	 * Get the minute within specified hour
	 * 
	 * @param configurationResourceName
	 * @param startTimeElement
	 * @return minute within a hour within a day
	 * @throws CMException
	 */
	private int getMinuteWithinHour(String configurationResourceName, Element startTimeElement)
			throws CMException {

		// Non-numeric text throws NumberFormatException here, not a CMException; range checks
		// happen later in validateBackgroundPeriodParameters.
		int minuteWithinBeginHour = Integer.parseInt(pluginLoader.getRequiredChildElement(
				startTimeElement, "minute", configurationResourceName).getTextTrim());
		return minuteWithinBeginHour;
	}

	/**
	 * Get the hour within a day
	 * 
	 * @param configurationResourceName
	 * @param startTimeElement
	 * @return hour within a day
	 * @throws CMException
	 */
	private int getHour(String configurationResourceName, Element startTimeElement)
			throws CMException {

		int beginHour = Integer.parseInt(pluginLoader.getRequiredChildElement(startTimeElement,
				"hour", configurationResourceName).getTextTrim());
		return beginHour;
	}

	/**
	 * Get the startTime element.
	 * 
	 * @param configurationResourceName
	 * @param backgroundPeriodElement
	 * @return startTimeElement used for parsing the start time of day of a BackgroundPeriod
	 * @throws CMException
	 */
	private Element getStartTimeElement(String configurationResourceName,
			Element backgroundPeriodElement) throws CMException {

		Element startTimeElement = pluginLoader.getRequiredChildElement(backgroundPeriodElement,
				"startTime", configurationResourceName);
		return startTimeElement;
	}

	/**
	 * Get the Element representing the number of worker threads.
	 * 
	 * @param executionPeriodElement
	 * @return Element representing the number of worker threads.
	 */
	private Element getNumberOfWorkerThreadsElement(Element executionPeriodElement) {
		// Optional child, so null means no override rather than an error.
		return executionPeriodElement.element("threads");
	}

	/**
	 * Gets the integer value of the numberOfWorkerThreadsElement Element.
	 * 
	 * @param numberOfWorkerThreadsElement
	 * @return the number of worker threads
	 */
	private int getNumberOfWorkerThreads(Element numberOfWorkerThreadsElement) {
		return Integer.parseInt(numberOfWorkerThreadsElement.getTextTrim());	}

	/**
	 * Validate if any background periods overlap.
	 * 
	 * @param backgroundPeriods
	 * @param configurationResourceName
	 * @throws CMException
	 */
	private void validateBackgroundPeriods(List<? extends BackgroundPeriod> backgroundPeriods, String configurationResourceName)
			throws CMException {

		for (BackgroundPeriod blackoutPeriodUnderValidation : backgroundPeriods) {

			// Every period is compared with every other, including itself, so
			// startsWithinBackgroundPeriod must return false when a period is compared with itself
			// or every non-empty list would be rejected.
			for (BackgroundPeriod blackoutPeriod : backgroundPeriods) {
				if (blackoutPeriodUnderValidation.startsWithinBackgroundPeriod(blackoutPeriod)) {
					throw new CMException(
							"cmOverlappingBackgroundPeriod",
							new CMException.Parm("File", configurationResourceName));

				}
			}
		}
	}

	/**
	 * Get calendar for parsed background period parameter values.
	 * 
	 * @param hourOfDay
	 * @param minute
	 * @param second
	 * @param millisecond
	 * @param dayOfWeek
	 * @return Calendar for parsed background period parameter values.
	 */
	private Calendar getCalendar(int hourOfDay, int minute, int second, int millisecond, DayOfWeek dayOfWeek) {
		Calendar calendar = Calendar.getInstance();
		setCalendar(calendar, hourOfDay, minute, second, millisecond, dayOfWeek);
		return calendar;
	}

	/**
	 * Set calendar for background periods.
	 * 
	 * @param calendar
	 * @param hourOfDay
	 * @param minute
	 * @param second
	 * @param millisecond
	 * @param dayOfWeek
	 */
	private void setCalendar(Calendar calendar, int hourOfDay, int minute, int second, int millisecond, DayOfWeek dayOfWeek) {
		// Snapshot of the starting time, used to decide whether moving to the target weekday
		// stepped into the past.
		Calendar compareCalendar = Calendar.getInstance();
		
		compareCalendar.setTimeInMillis(calendar.getTimeInMillis());
		
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		calendar.set(Calendar.MILLISECOND, millisecond);
		
		// Setting DAY_OF_WEEK keeps the calendar in its current week, which can land on an earlier
		// date than now, e.g. Monday when today is Thursday.
		calendar.set(Calendar.DAY_OF_WEEK, getCalendarDayOfWeekValue(dayOfWeek));
		
		// When the target weekday is today, a time already past today is left as is and not pushed
		// forward a week.
		if (compareCalendar.get(Calendar.DAY_OF_WEEK) != getCalendarDayOfWeekValue(dayOfWeek)) {
			// Example: on Thursday a Monday period falls back to this week's Monday, so a week is
			// added to reach next Monday.
			if (calendar.before(compareCalendar)) {
				addAWeek(calendar);
			}
		}
	}
	
	/**
	 * Makes sure that all blackout period parameters are valid parameters for a background period. 
	 * @param beginHour
	 * @param minuteWithinBeginHour
	 * @param endHour
	 * @param minuteWithinEndHour
	 * @param configurationResourceName
	 * @throws CMException
	 */
	private void validateBackgroundPeriodParameters(int beginHour, int minuteWithinBeginHour,
			int endHour, int minuteWithinEndHour, String configurationResourceName) throws CMException {

		// Check hour and minute apply to a specific day
		validateHourOfDay(beginHour, minuteWithinBeginHour, configurationResourceName);
		validateHourOfDay(endHour, minuteWithinEndHour, configurationResourceName);

		// Check minute is within a hour
		validateMinuteWithinHour(minuteWithinBeginHour, configurationResourceName);
		validateMinuteWithinHour(minuteWithinEndHour, configurationResourceName);

		validateEndBlackoutPeriodParameters(beginHour, minuteWithinBeginHour, endHour,
				minuteWithinEndHour, configurationResourceName);
	}

	/**
	 * Check if hour and minute apply to a specific day
	 * 
	 * @param hour
	 * @param minuteWithinHour
	 * @param configurationResourceName
	 * @throws CMException thrown if hour is not within a 24 hour day
	 */
	private void validateHourOfDay(int hour, int minuteWithinHour, String configurationResourceName) throws CMException {
		// 24:00 is allowed as end of day, but only with minute 0, e.g. 24:15 is rejected as a bad
		// "minute".
		if (hour == 24) {
			if (minuteWithinHour != 0) {
				throwCMException("minute", configurationResourceName);
			}
		} else if (hour < 0 || hour > 23) {
			throwCMException("hour", configurationResourceName);
		}
	}

	/**
	 * Check if minute is within a hour
	 * 
	 * @param minute
	 * @param configurationResourceName 
	 * @throws CMException thrown if minute is not within a hour
	 */
	private void validateMinuteWithinHour(int minute, String configurationResourceName) throws CMException {
		if (minute < 0 || minute > 59) {
			throwCMException("minute", configurationResourceName);
		}
	}

	/**
	 * Throws a background period CMException
	 * 
	 * @param invalidElementName
	 * @param configurationResourceName
	 * @throws CMException
	 */
	private void throwCMException(String invalidElementName, String configurationResourceName)
			throws CMException {
		throw new CMException("cmInvalidBackgroundPeriod", new CMException.Parm("File",
				configurationResourceName), new CMException.Parm("InvalidElement",
				invalidElementName));
	}

	/**
	 * Checks to make sure a blackout period end time of day is after its begin time of day. 
	 * @param beginHour
	 * @param minuteWithinBeginHour
	 * @param endHour
	 * @param minuteWithinEndHour
	 * @param configurationResourceName
	 * @throws CMException thrown if the end time of day for a blackout period is before or equal 
	 * to its begin time of day.
	 */
	private void validateEndBlackoutPeriodParameters(int beginHour, int minuteWithinBeginHour,
			int endHour, int minuteWithinEndHour, String configurationResourceName)	throws CMException {
		// Both times are placed on the same date so only time of day is compared; hour 24 rolls
		// over to the next day, making 24:00 later than any time that day.
		Calendar currentCalendar = Calendar.getInstance();
		Calendar beginCalendar = Calendar.getInstance();
		Calendar endCalendar = Calendar.getInstance();
		beginCalendar.setTimeInMillis(currentCalendar.getTimeInMillis());
		endCalendar.setTimeInMillis(currentCalendar.getTimeInMillis());

		beginCalendar.set(Calendar.HOUR_OF_DAY, beginHour);
		beginCalendar.set(Calendar.MINUTE, minuteWithinBeginHour);
		endCalendar.set(Calendar.HOUR_OF_DAY, endHour);
		endCalendar.set(Calendar.MINUTE, minuteWithinEndHour);

		// Check end blackout period parameters are after begin blackout period
		// parameters
		if (endCalendar.after(beginCalendar) == false) {
			throwCMException("stopTime", configurationResourceName);
		}
	}

	/**
	 * Adds one week to the given calendar.
	 * 
	 * @param calendar
	 */
	private void addAWeek(Calendar calendar) {
		calendar.add(Calendar.WEEK_OF_YEAR, 1);
	}

	/**
	 * Gets the Calendar class day of week value.
	 * 
	 * @param dayOfWeek
	 * @return day of week value
	 */
	private int getCalendarDayOfWeekValue(DayOfWeek dayOfWeek) {
		// Maps to Calendar constants because Calendar numbers weeks from Sunday, unlike this
		// enum's ordinals which start at Monday.
		switch(dayOfWeek) {
		case MONDAY:
			return Calendar.MONDAY;
		case TUESDAY:
			return Calendar.TUESDAY;
		case WEDNESDAY:
			return Calendar.WEDNESDAY;
		case THURSDAY:
			return Calendar.THURSDAY;
		case FRIDAY:
			return Calendar.FRIDAY;
		case SATURDAY:
			return Calendar.SATURDAY;
		case SUNDAY:
			return Calendar.SUNDAY;
		default:
			return Calendar.MONDAY;
		}
	}
}
