package com.norbevia.perfMonitor;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;

import com.norbevia.cm.server.CMRuntimeException;
import com.norbevia.perfMonitor.impl.PerfException;
import com.norbevia.perfMonitor.impl.PerfOutput;
import com.norbevia.perfMonitor.impl.PerfOutputFactory;
import com.norbevia.perfMonitor.impl.PerfOutputFormatEnum;
import com.norbevia.perfMonitor.impl.PerfTimerImpl;
import com.norbevia.perfMonitor.impl.PerfTimerThreadLocalImpl;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * This is the main class to access perf tracking. It manages the whole process and acts as a main
 * repository for Entries registry, and has the capabilities to control (all-or-nothing for specific categories)
 *
 */
public class PerfMonitor {

	// map of all Entries registered, key is the full path, and value is the PerfEntry object
	private static ConcurrentHashMap mEntries = new ConcurrentHashMap();

	// map of all Entries that are currently enabled.  This helps in the case of getAll global to minimize the number of
	// items in the loop
	private static volatile ConcurrentHashMap mEnabledEntries = new ConcurrentHashMap();

	// prefixes of the categories that are currently enabled, used to enable latecomers (Entries created
	// after global enablement, that should be enabled automatically)
	private static String[] mCategories = {};

	// the current base measure to be used in enabled Entries, if any
	private static PerfMeasure mBaseEntry = null;

	// output thread and factory if output is started
	private static PerfOutputThread mOutputThread = null;
	private static PerfOutput mOutput = null;

	protected static Class timerImpl = null;
	protected static Class threadLocalTimerImpl = null;

	public static PerfCategory getCategory(String sName, String sDescription, int flags) {
		// The lookup runs first without the lock. The synchronized create method checks again, so
		// two threads racing on one name still share a single entry.
		PerfCategory category = (PerfCategory)getEntry(sName);
		if (category == null)
			category = createCategory(sName, sDescription, flags);
		return category;
	}

	/**
	 * Create a timer that uses ThreadLocal state, so that the timing is kept separately for each thread.
	 *
	 * @param sEntry
	 * @param flags
	 * @return
	 */
	public static PerfTimer getThreadLocalTimer(String sEntry, int flags) {
		return getThreadLocalTimer(sEntry, "", flags);
	}

	public static PerfTimer getThreadLocalTimer(String sEntry, String sDescription, int flags) {
		PerfEntry entry = getEntry(sEntry);

		if (entry == null)
			entry = createTimerEntry(sEntry, sDescription, flags);

		// The cast fails with ClassCastException if the name is already registered under a
		// non-measure type, such as a counter or a category.
		PerfMeasure measure = (PerfMeasure)entry;

		return newPerfTimerThreadLocalImpl(measure);
	}

	private static PerfTimer newPerfTimerThreadLocalImpl(PerfMeasure measure) {
		if (threadLocalTimerImpl == null) {
			return new PerfTimerThreadLocalImpl(measure);
		} else
			return newInstance(threadLocalTimerImpl, measure);
	}

	public static PerfTimer getTimer(String sEntry) {
		return getTimer(sEntry, "");
	}

	public static PerfTimer getTimer(String sEntry, String sDescription) {
		// The default flags value is 1. getCounter uses the same default.
		return getTimer(sEntry, sDescription, 1);
	}

	public static PerfTimer getTimer(String sEntry, String sDescription, int flags) {
		PerfEntry entry = getEntry(sEntry);

		if (entry == null) {
			entry = createTimerEntry(sEntry, sDescription, flags);
		}

		return newPerfTimerImpl((PerfMeasure)entry);
	}

	private static PerfTimer newPerfTimerImpl(PerfMeasure entry) {
		PerfTimer timer;
		if (timerImpl == null)
			timer = new PerfTimerImpl(entry);
		else
			timer = newInstance(timerImpl, entry);
		return timer;
	}

	private static PerfTimer newInstance(Class clazz, PerfMeasure entry)  {

		try {
			Class [] args = {PerfMeasure.class};
			Constructor constructor  = clazz.getConstructor(args);
			return (PerfTimer)constructor.newInstance(entry);
		} catch  (Exception e) {
			// Every reflection failure, including a missing constructor, access errors and
			// exceptions thrown by the constructor, is rethrown unchecked.
			throw new CMRuntimeException(e);
		}
	}

	private synchronized static PerfCategory createCategory(String sEntry, String sDescription, int flags) {

		PerfEntry entry = getEntry(sEntry);

		if (entry == null) {
			boolean bEnabled = true;
			// potentially enable new entry if necessary
			if (!isCategoryEnabled(sEntry))
				bEnabled = false;
			entry = newEntry(PerfEntryTypeEnum.CATEGORY, flags, bEnabled, sEntry, sDescription);
			addEntry(sEntry, entry);
		}

		return (PerfCategory)entry;
	}

	private synchronized static PerfEntry createTimerEntry(String sEntry, String sDescription, int flags) {

		PerfEntry entry = getEntry(sEntry);

		if (entry == null) {
			boolean bEnabled = true;
			// potentially enable new entry if necessary
			if (!isCategoryEnabled(sEntry))
				bEnabled = false;
			entry = newEntry(PerfEntryTypeEnum.TIME, flags, bEnabled, sEntry, sDescription);
			addEntry(sEntry, entry);
		}

		return entry;
	}

	public static PerfCounter getCounter(String sEntry) {
		return getCounter(sEntry, "", 1);
	}

	public static PerfCounter getCounter(String sEntry, String sDescription, int flags) {
		PerfEntry entry = getEntry(sEntry);

		if (entry == null)
			entry = createCounterEntry(sEntry, sDescription, flags);

		return (PerfCounter)entry;
	}

	private synchronized static PerfEntry createCounterEntry(String sEntry, String sDescription, int flags) {
		PerfEntry entry = getEntry(sEntry);

		if (entry == null) {
			boolean bEnabled = true;
			// potentially enable new entry if necessary
			if (!isCategoryEnabled(sEntry))
				bEnabled = false;
			entry = newEntry(PerfEntryTypeEnum.COUNT, flags, bEnabled, sEntry, sDescription);
			addEntry(sEntry, entry);
		}

		return entry;
	}

	public static PerfMeasure getMeasure(String sEntry, int flags) {
		return getMeasure(sEntry, "", flags);
	}

	public static PerfMeasure getMeasure(String sEntry, String sDescription, int flags) {
		PerfEntry entry = getEntry(sEntry);

		if (entry == null)
			entry = createMeasureEntry(sEntry, sDescription, flags);

		return (PerfMeasure)entry;
	}

	// default to size type always
	private synchronized static PerfEntry createMeasureEntry(String sEntry, String sDescription, int flags) {

		PerfEntry entry = getEntry(sEntry);

		if (entry == null) {
			boolean bEnabled = true;
			// potentially enable new entry if necessary
			if (!isCategoryEnabled(sEntry))
				bEnabled = false;
			entry = newEntry(PerfEntryTypeEnum.SIZE, flags, bEnabled, sEntry, sDescription);
			addEntry(sEntry, entry);
		}

		return entry;
	}

	public static PerfEntry newEntry(PerfEntryTypeEnum type, int flags, boolean bEnabled, String sName,
			String sDescription) {
		PerfEntry entry;
		if (type == PerfEntryTypeEnum.CATEGORY)
			entry = new PerfCategory(sName, sDescription, flags);
		else if (type == PerfEntryTypeEnum.COUNT)
			entry = new PerfCounter(sName, sDescription, flags);
		else if (type == PerfEntryTypeEnum.TIME || type == PerfEntryTypeEnum.SIZE)
			entry = new PerfMeasure(type.toString(), sName, sDescription, flags);
		else
			throw new RuntimeException("Unknown counter type: " + type);

		entry.setEnabled(bEnabled);
		return entry;
	}

	/**
	 * Looks up the entry registered under the given path.
	 *
	 * @param sEntry
	 * @return the entry, or null if none is registered
	 */
	public static PerfEntry getEntry(String sEntry) {
		// The key is used exactly as given, so lookups are case-sensitive. A null key throws.
		String lowerString = sEntry;

		return (PerfEntry)mEntries.get(lowerString);
	}

	public static void addEntry(String sEntry, PerfEntry entry) {
		// An existing entry under the same name is replaced. Timers already built on the old entry
		// keep that entry.
		mEntries.put(sEntry, entry);
		// An entry goes into the enabled map only if its name matches a currently enabled category
		// prefix.
		if (isCategoryEnabled(sEntry))
			mEnabledEntries.put(sEntry, entry);
	}

	public static void removeEntry(String sEntry) {
		mEntries.remove(sEntry);
		mEnabledEntries.remove(sEntry);
	}

	public static int getNumber() {
		return mEntries.size();
	}

	/**
	 * get the keys of all enabled entries
	 *
	 * @return ArrayList of Strings
	 */
	public static ArrayList getEnabledEntryKeys() {
		ArrayList entryNames = new ArrayList();

		Iterator e = mEnabledEntries.keySet().iterator();
		while (e.hasNext())
			entryNames.add(e.next());

		return entryNames;
	}

	/**
	 * Enables all items under each given category (include their name too). Entries outside the given categories
	 * that are not permanent are disabled and removed.
	 *
	 * It is synchronized as there can be parallel changes to mEntries (addEntry)
	 *
	 * @param categories
	 */
	public static void enableCategory(String category) {
		enableCategory(new String[] { category }, true);
	}

	public synchronized static void enableCategory(String[] categories, boolean bResetPeriod) {
		// The array is copied so that later changes to the caller's array do not change which
		// prefixes count as enabled.
		mCategories = new String[categories.length];
		for (int i = 0; i < categories.length; i++)
			mCategories[i] = categories[i];

		ConcurrentHashMap newEnabledEntries = new ConcurrentHashMap();

		Iterator iter = mEntries.keySet().iterator();
		while (iter.hasNext()) {
			String sEntry = (String)iter.next();
			PerfEntry entry = (PerfEntry) mEntries.get(sEntry);
			// This runs after mCategories is replaced, so every entry is judged against the new
			// prefixes only.
			boolean bEnabled = isCategoryEnabled(sEntry);
			if (bEnabled) {
				entry.enable();
				newEnabledEntries.put(sEntry, entry);
			} else if (!entry.isPermanent()) {
				// Removal goes through the iterator, so the entry leaves mEntries without breaking
				// the loop. Entries outside the categories that are not permanent are dropped
				// entirely, and a later get call creates them again.
				iter.remove();
				entry.disable();
			}
		}

		// This reset runs on the old enabled set, because mEnabledEntries is only swapped after
		// it.
		if (bResetPeriod)
			resetPeriod();

		// Readers iterate this map without holding the lock, so the new map is built fully and
		// swapped in by one volatile write. Readers therefore see either the old or the new set,
		// never a half-built one.
		mEnabledEntries = newEnabledEntries;
	}

	/**
	 * This is synchronized on the class lock, so every caller waits while enableCategory is
	 * running.
	 */
	private synchronized static boolean isCategoryEnabled(String sCategory) {
		boolean bEnabled = false;
		for (int i = 0; i < mCategories.length; i++)
			if (sCategory.startsWith(mCategories[i]))
				bEnabled = true;
		return bEnabled;
	}

	public static PerfMeasure getBaseEntry() {
		return mBaseEntry;
	}

	public static void setBaseEntry(PerfMeasure measure) {
		mBaseEntry = measure;
	}

	public static void resetAll() {

		Iterator it = mEntries.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry me = (Map.Entry)it.next();
			PerfEntry entry = (PerfEntry)me.getValue();

			// Mandatory entries keep their values through a full reset.
			if (!entry.isMandatory())
				entry.resetAll();
		}
	}

	/**
	 * Resets the period values of all enabled entries.
	 *
	 * For each entry, we simply call its assigned reset method
	 *
	 */
	public static void resetPeriod() {
		Iterator it = mEnabledEntries.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry me = (Map.Entry)it.next();
			PerfEntry entry = (PerfEntry)me.getValue();
			entry.resetPeriod();
		}
	}

	/**
	 * Output switch
	 *
	 * Starts a thread that periodically outputs the enabled entries in the given format, resetting the period values
	 * on each output. A non-positive interval outputs only once.
	 *
	 * @return true if thread created started, false otherwise - previous recording was already on
	 */
	public synchronized static boolean startRecording(int nInterval, String sFormat, String sOutputLocation,
			String sFilter) throws PerfException {
		if (mOutputThread == null) {
			PerfOutputFormatEnum format = getOutputFormat(sFormat);
			if (format == null)
				throw new PerfException("Illegal output format \"" + sFormat + "\" specified");

			// The output is created before the thread, because the thread takes mOutput when it
			// is constructed.
			mOutput = PerfOutputFactory.newOutput(format, sOutputLocation);
			mOutputThread = new PerfOutputThread(nInterval, sFilter);
			mOutputThread.start();
			// For a single-shot run, the thread is detached at once, so isRecording returns false
			// and a new recording can start. The thread still makes its one pass and then closes
			// the output.
			if (nInterval <= 0)
				stopRecording();

			return true;
		}

		return false;
	}

	public synchronized static boolean isRecording() {
		if (mOutputThread == null)
			return false;
		else
			return true;
	}

	/**
	 * Stop output. Signals the output thread to finish after its current pass; it closes the output when done.
	 *
	 * @return true if stopped, false otherwise - no recording was running
	 */
	public synchronized static boolean stopRecording() {
		if (mOutputThread != null) {
			mOutputThread.stopOutputing();
			mOutputThread = null;
			return true;
		}

		return false;
	}

	public static void outputEntries(OutputStream o, String sFilter, boolean bResetPeriod) {
		if (o != null)
			mOutput = PerfOutputFactory.newOutput(PerfOutputFormatEnum.OUTPUT_FORMAT_XML, o);

		outputEntriesTo(mOutput, sFilter, bResetPeriod);
	}

	private static void outputEntriesTo(PerfOutput output, String sFilter, boolean bResetPeriod) {
		if (bResetPeriod)
			resetPeriod();

		Iterator e = mEnabledEntries.keySet().iterator();
		while (e.hasNext()) {
			String sEntry = (String)e.next();

			// An empty filter matches every entry. A null filter throws.
			if (!sEntry.startsWith(sFilter))
				continue;

			// The entry is fetched again from mEntries, so anything removed after the enabled
			// snapshot was taken returns null and is skipped.
			PerfEntry entry = getEntry(sEntry);
			// entry is from ConcurrentHashMap => last get is visible
			if ((entry != null) && entry.isEnabled() && !(entry instanceof PerfCategory)) {
				PerfEntry baseEntry = getBaseEntry();
				// A percentage is set only for entries of the same runtime class as the base
				// entry, or a subclass of it.
				if (baseEntry != null && baseEntry.getClass().isInstance(entry))
					entry.setPct(baseEntry);
				output.outputToSystem(sEntry, entry, bResetPeriod);
			}
		}
	}

	private static PerfOutputFormatEnum getOutputFormat(String sConst) {
		// Format names are matched ignoring case. Any unknown name gives null, which
		// startRecording turns into PerfException.
		if (PerfOutputFormatEnum.OUTPUT_FORMAT_XML.toString().equalsIgnoreCase(sConst))
			return PerfOutputFormatEnum.OUTPUT_FORMAT_XML;
		else if (PerfOutputFormatEnum.OUTPUT_FORMAT_CSV.toString().equalsIgnoreCase(sConst))
			return PerfOutputFormatEnum.OUTPUT_FORMAT_CSV;
		return null;
	}

	protected static void dump(PrintStream out) {
		Iterator it = mEntries.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry me = (Map.Entry)it.next();
			PerfEntry entry = (PerfEntry)me.getValue();
			out.println("entry=" + entry + " => " + System.identityHashCode(entry));
		}
	}

	private static class PerfOutputThread extends Thread {

		private volatile boolean bRun = true;
		private int nInterval;
		private String sFilter;
		private final PerfOutput output;

		public PerfOutputThread(int interval, String filter) {
			nInterval = interval;
			sFilter = filter;
			output = mOutput;
			// With no positive interval the loop runs exactly once, because do/while checks bRun
			// only after the first pass.
			if (nInterval <= 0)
				bRun = false;
		}

		public void run() {

			output.initialize();
			do {
				try {
					output.beforeOutput();
					// Each pass resets period values right after reading them, so every output
					// covers only the time since the previous pass.
					PerfMonitor.outputEntriesTo(output, sFilter, true);
					output.afterOutput();
					if (nInterval > 0)
						sleep(nInterval);
				} catch (InterruptedException i) {
					// loop ends once stopped
				}

			} while (bRun);

			// The thread closes the output itself after its final pass, so stopRecording does not
			// wait for the thread to finish.
			output.close();
		}

		public void stopOutputing() {
			bRun = false;
		}

	}

}
