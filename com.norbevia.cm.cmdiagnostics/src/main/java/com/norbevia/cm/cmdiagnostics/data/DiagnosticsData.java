package com.norbevia.cm.cmdiagnostics.data;

import com.norbevia.cm.cmdiagnostics.CMDiagnosticsPlugin;
import com.norbevia.cm.cmdiagnostics.constants.Constants;
import com.norbevia.cm.cmdiagnostics.jobs.FindChangesInMeasuresJob;
import com.norbevia.cm.cmdiagnostics.jobs.GetAllCountersAndMeasuresJob;
import com.norbevia.cm.cmdiagnostics.model.Counter;
import com.norbevia.cm.cmdiagnostics.model.Measure;
import com.norbevia.cm.cmdiagnostics.model.Template;
import com.norbevia.cm.cmdiagnostics.requests.DeleteMeasuresRequest;
import com.norbevia.cm.cmdiagnostics.requests.NewMeasureRequest;
import com.norbevia.cm.cmdiagnostics.requests.ReportRequest;
import com.norbevia.cm.cmtools.core.communication.CMCommunicator;
import com.norbevia.cm.cmtools.core.communication.RequestCompletionCallback;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;
import com.norbevia.cm.cmtools.core.status.StatusFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton class that performs all of the needed functions, and broadcasts
 * the events to all registered listeners.
 * This holds all the counters, templates, and measures for figuring out
 * performance issues for either CM or child systems.
 */
public class DiagnosticsData {
	/**
	 * The INSTANCE of this class.
	 */
	public static final DiagnosticsData INSTANCE = new DiagnosticsData();
	
	/**
	 * The list of listeners registered for events.
	 */
	private List<DiagnosticsDataChangeListener> listeners = new ArrayList<DiagnosticsDataChangeListener>();
	
	/**
	 * Map from counter names to counters.
	 */
	private HashMap<String, Counter> counters;
	
	/**
	 * Map from measure names to measures.  These are what are presented to
	 * the user, and could be templates or actual measures.  The indirection
	 * for templates comes from the fact that templates are associated with
	 * components/users/requests/commands.
	 */
	private HashMap<String, Measure> measures = new HashMap<String, Measure>();
	
	/**
	 * Guarded by the instance lock through isInitialized and setInitialized, because the job's
	 * finished action runs off the caller's thread.
	 */
	private boolean isInitialized = false;
	
	/**
	 * Built in the constructor, which reads CMDiagnosticsPlugin.getDefault(), so get() must not be
	 * called before the plugin's start has set the shared instance.
	 */
	private TemplateManager templates;
	
	/**
	 * Gets the singleton instance of the class.
	 * @return The instance.
	 */
	public static DiagnosticsData get() {
		return INSTANCE;
	}

	/**
	 * Create an object for this diagnostic data.
	 */
	private DiagnosticsData() {
		counters = new HashMap<String, Counter>();
		templates = new TemplateManager();
	}
	
	/**
	 * Checks whether the data has completed its initialization.
	 * @return	True if the data is initialized, false otherwise.
	 */
	synchronized public boolean isInitialized() {
		return isInitialized;
	}
	
	/**
	 * Sets whether the data is initialized, calls to this will generally
	 * specify true.
	 * @param	initialized	True if the data has been initialized.
	 */
	synchronized private void setInitialized(final boolean initialized) {
		this.isInitialized = initialized;
	}
	
	/**
	 * Perform all of the initialization steps necessary to get the data
	 * set up for use by the plugin.  This also will fire off the list
	 * of listeners for initialization completion.
	 */
	public void initializeValues() {
		// The load runs as a background job; callers return at once and learn of completion only
		// through fireInitialized.
		final GetAllCountersAndMeasuresJob job = new GetAllCountersAndMeasuresJob();
		job.setFinishedAction(new Runnable() {
			public void run() {
				// On failure nothing is replaced, isInitialized stays as it was and no listener is
				// told.
				if(job.getException() != null) {
					String message;
					if(job.getException() instanceof CMToolsException) {
						CMToolsException cmce = (CMToolsException)job.getException();
						message = cmce.getMessage();
					} else {
						message = job.getException().getMessage();
					}
					showError("Unable to initialize diagnostic data from CM.", message);
				} else {
					// Counters are replaced wholesale, but measures are only added or overwritten
					// by name, so measures missing from this response stay in the map after a hard
					// refresh.
					counters = job.getCounters();
					List<Measure> measuresFromResponse = job.getMeasures();
					synchronized(measures) {
						for(Measure measure : measuresFromResponse) {
							measures.put(measure.getName(), measure);
						}
					}
					
					try {
						// Templates are parsed against the counters just stored, so this must come
						// after the assignment above; a template failure is shown but does not
						// block initialization.
						templates.initialize();
					} catch(Exception e) {
						showError("Unable to load templates", e.getMessage());
					}
					setInitialized(true);
					fireInitialized();
				}
			}
		});
		job.schedule();
	}
	
	/**
	 * Perform all of the steps needed to perform a hard refresh.
	 * This is currently the same as initializing.
	 */
	public void hardRefresh() {
		// Shares the additive measure behaviour of initializeValues and fires initialize again
		// rather than measuresChanged.
		initializeValues();
	}
	
	/**
	 * Generates a query for a report, using default settings specified in
	 * the Report Request.
	 * @param measureName	The name of the measure to query.
	 * @param callback		The objects to execute on query success.
	 */
	public void report(final String measureName, ReportCallback callback) {
		final ReportRequest report = new ReportRequest(measureName);
		sendReportRequest(report, callback, measureName);
	}
	
	public void readyToGraphReport(final String measureName, ReportCallback callback) {
		final ReportRequest report = new ReportRequest(measureName, Constants.FORMAT_READY_TO_GRAPH);
		sendReportRequest(report, callback, measureName);
	}
	
	private void sendReportRequest(final ReportRequest report, final ReportCallback callback, final String measureName) {
		CMCommunicator.getInstance().sendRequest(report, new RequestCompletionCallback() {
			public void notifyCompletion(CMRequest request, CMToolsException e) {
				if(e != null) {
					showError("Error while quering report for measure '" + measureName + "'.", e.getMessage());
				} else {
					callback.reportReturned(report.getReportTable(), report.getUnparsedReport());
				}
			}
			public void notifyCompletion(CMRequest request, CMToolsException e,
					boolean fatal) {
				notifyCompletion(request, e);
			}
		});
	}
	
	public void softRefresh() {
		// Names are copied into an array so the job works on a fixed snapshot while the map may
		// change.
		String[] measureNames;
		synchronized(measures) {
			measureNames = measures.keySet().toArray(new String[0]);
		}
		final FindChangesInMeasuresJob job = new FindChangesInMeasuresJob(measureNames, counters);
		
		job.setFinishedAction(new Runnable() {
			public void run() {
				if(job.getException() == null) {
					synchronized(measures) {
						for(Measure added : job.getAddedMeasures()) {
							// Additions are applied before removals, so a name reported in both lists
							// ends up absent.
							measures.put(added.getName(), added);
						}
						for(String removed : job.getRemovedMeasures()) {
							measures.remove(removed);
						}
					}
					fireMeasuresChanged();
				} else {
					showError("Unable to refresh measure names from CM.", job.getException().getMessage());
				}
			}
		});
		job.schedule();
	}
	
	public void saveTemplate(Template template) throws IOException {
		templates.saveTemplate(template);
		fireTemplatesChanged();
	}
	
	/**
	 * Changes the value of a template and removes the old value using it.
	 * @param oldName	The old name of the template to delete.
	 * @param template	The template that will be the updated value.
	 */
	public void updateTemplate(String oldName, Template template) throws IOException {
		templates.updateTemplate(oldName, template);
		fireTemplatesChanged();
	}
	
	/**
	 * Saves a measure to CM, it then does a soft refresh.
	 * @param measure	The measure to send to CM
	 */
	public void saveMeasure(final Measure measure) {
		final NewMeasureRequest request = new NewMeasureRequest(measure);
		
		CMCommunicator.getInstance().sendRequest(request, new RequestCompletionCallback() {
			public void notifyCompletion(CMRequest request, CMToolsException e) {
				if(e != null) {
					showError("Error occured while creating new measure '" + measure.getName() + "'.", e.getMessage());
				} else {
					softRefresh();
				}
			}
			public void notifyCompletion(CMRequest request, CMToolsException e,
					boolean fatal) {
				notifyCompletion(request, e);
			}
		});
	}
	
	/**
	 * Deletes a measure from CM, and then refreshes the measure list
	 * @param measure	The name of the measure to delete.
	 */
	public void deleteMeasure(final String measure) {
		final DeleteMeasuresRequest delete = new DeleteMeasuresRequest(measure);
		
		CMCommunicator.getInstance().sendRequest(delete, new RequestCompletionCallback() {
			public void notifyCompletion(CMRequest request, CMToolsException e) {
				if(e != null) {
					showError("Error occured while deleting measure '" + measure + "'.", e.getMessage());
				}
				// Refreshes even when the delete failed, so the list shows what CM really holds.
				softRefresh();
			}
			public void notifyCompletion(CMRequest request, CMToolsException e,
					boolean fatal) {
				notifyCompletion(request, e);
			}
		});
	}
	
	/**
	 * Deletes a template: removes its file and drops it from the loaded templates.
	 * @param template	The template to delete.
	 * @throws IOException	If unable to delete the file.
	 */
	public void deleteTemplate(Template template) throws IOException {
		templates.deleteTemplate(template);
		fireTemplatesChanged();
	}
	
	/**
	 * Generates a unique name for a measure (i.e. can be sent to CM without worry
	 * that it will be a duplicate value).
	 * @return	A unique measure name.
	 */
	public String generateUniqueMeasureName() {
		String base = "newMeasure";
		int suffix = 1;
		// Checks measures only, not templates; with newMeasure1 and newMeasure2 taken this returns
		// newMeasure3.
		while(getMeasure(base+suffix) != null) {
			suffix += 1;
		}
		return base+suffix;
	}
	
	/**
	 * Generates a unique name for a template, using the naming scheme
	 * newTemplate#.
	 * @return	The generated template name.
	 */
	public String generateUniqueTemplateName() {
		return templates.generateUniqueTemplateName();
	}
	
	public Map<String, Counter> getCounters() {
		// A read-only view over the live map, so it reflects later changes, and after
		// initialization it wraps the job's map.
		return Collections.unmodifiableMap(counters);
	}
	
	public Counter getCounter(final String counterName) {
		return counters.get(counterName);
	}
	
	public List<Measure> getMeasures() {
		// A copy, so callers may change the list without touching the stored measures.
		synchronized(measures) {
			return new ArrayList<Measure>(measures.values());
		}
	}
	
	public Measure getMeasure(final String measureName) {
		synchronized(measures) {
			return measures.get(measureName);
		}
	}
	
	public List<Template> getTemplates() {
		return templates.getTemplates();
	}
	
	/**
	 * Adds a listener so they can get change events.
	 * @param changeListener	The listener for change events.
	 */
	synchronized public void addChangeListener(DiagnosticsDataChangeListener changeListener) {
		listeners.add(changeListener);
	}
	
	/**
	 * Removes a listener so they will not get change events.
	 * @param changeListener The listener for change events.
	 */
	synchronized public void removeChangeListener(DiagnosticsDataChangeListener changeListener) {
		listeners.remove(changeListener);
	}
	
	synchronized private void fireMeasuresChanged() {
		ArrayList<Measure> toSend;
		synchronized(measures) {
			toSend = new ArrayList<Measure>(measures.values());
		}
		// Listeners run while this object is locked, so a listener that waits on another thread
		// calling a synchronized method here can deadlock.
		for( int i = 0; i < listeners.size(); i++) {
			DiagnosticsDataChangeListener listener = listeners.get(i);
			listener.measuresChanged(toSend);
		}
	}
	
	synchronized private void fireTemplatesChanged() {
		for( int i = 0; i < listeners.size(); i++) {
			DiagnosticsDataChangeListener listener = listeners.get(i);
			listener.templatesChanged(templates.getTemplates());
		}
	}
	
	synchronized private void fireInitialized() {
		for(int i = 0; i < listeners.size(); i++) {
			DiagnosticsDataChangeListener listener = listeners.get(i);
			listener.initialize(this);
		}
	}
	
	private void showError(final String title, final String message) {
		StatusFactory.showBlockingErrorStatus(CMDiagnosticsPlugin.PLUGIN_ID, title, message);
	}
	
	/**
	 * Finds if a name specified is valid for a given measure, for the given measure.
	 * This means that if the name exists (template or measure) and belongs to a
	 * different object, will return false. Otherwise true.
	 * @param measure	The measure to check with
	 * @param measureName	The name to check.
	 * @return	True if the name is valid for a given measure, false otherwise.
	 */
	public boolean isNameValidForMeasure(final Measure measure, final String measureName) {
		Measure found;
		// Templates and measures have separate namespaces, so a template may share a name with a
		// measure.
		if(measure.getType() == Constants.MeasureType.Template) {
			found = templates.getTemplate(measureName);
		} else {
			found = getMeasure(measureName);
		}
		
		// Compares identity, so an equal but distinct object with the same name counts as a clash.
		if(found == null || found == measure) {
			return true;
		} else {
			return false;
		}
		
	}
}
