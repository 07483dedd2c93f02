package com.norbevia.cm.cmtop.preferences;

import com.norbevia.cm.cmtop.CMTopPlugin;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents a preference page that
 * is contributed to the Preferences dialog. By 
 * subclassing <samp>FieldEditorPreferencePage</samp>, we
 * can use the field support built into JFace that allows
 * us to create a page that is small and knows how to 
 * save, restore and apply itself.
 * <p>
 * This page is used to modify preferences only. They
 * are stored in the preference store that belongs to
 * the main plug-in class. That way, preferences can
 * be accessed directly via the preference store.
 */

public class CMTopPreferencePage
	extends FieldEditorPreferencePage
	implements IWorkbenchPreferencePage {

	/**
	 * GRID layout lets every field editor share aligned label and control columns.
	 */
	public CMTopPreferencePage() {
		super(FieldEditorPreferencePage.GRID);
		// All pages write to the plug-in's one store, so values set here are seen by code that
		// reads that store.
		setPreferenceStore(CMTopPlugin.getDefault().getPreferenceStore());
		setDescription("Settings for CMTop");
	}

  @Override
	public void createFieldEditors() {
    IntegerFieldEditor pollInterval = new IntegerFieldEditor(
               CMTopPreferenceConstants.P_POLLINTERVAL,
                "Poll Interval (in milliseconds):", getFieldEditorParent()) {

      @Override
      protected boolean checkState() {
          // This override replaces the base range check, so the range set below only matters if
          // this method stops handling it.
          try {
              // A non-numeric entry throws NumberFormatException here and is reported as an
              // integer error instead of a range error.
              int val = getIntValue();
              // A value of 9 is rejected with an error message, while 10 is accepted and clears
              // any earlier message.
              if (val < 10) {
                  setErrorMessage("Poll interval must be at least 10 milliseconds");
                  showErrorMessage();
                  // Returning false marks the editor invalid so the page cannot be applied while
                  // the value is bad.
                  return false;
              }
              clearErrorMessage();
              return true;
          } catch (NumberFormatException e) {
              setErrorMessage("Value must be an integer");
              showErrorMessage();
              return false;
          }
      }

    };

    // Sets the same lower bound of 10 as checkState, up to the largest int.
    pollInterval.setValidRange(10, Integer.MAX_VALUE);
    addField(pollInterval);

    // Stored as a boolean; with no registered default it starts unchecked.
    BooleanFieldEditor logWhilePolling = new BooleanFieldEditor(
               CMTopPreferenceConstants.P_LOGWHILEPOLLING, "Enable Logging",
                BooleanFieldEditor.SEPARATE_LABEL, getFieldEditorParent());
    addField(logWhilePolling);

    BooleanFieldEditor logRequests = new BooleanFieldEditor(
               CMTopPreferenceConstants.P_LOGREQUESTS, "Include Requests in Logging",
                BooleanFieldEditor.SEPARATE_LABEL, getFieldEditorParent());
    addField(logRequests);

    BooleanFieldEditor logSessions = new BooleanFieldEditor(
               CMTopPreferenceConstants.P_LOGSESSIONS, "Include Sessions in Logging",
                BooleanFieldEditor.SEPARATE_LABEL, getFieldEditorParent());
    addField(logSessions);

    BooleanFieldEditor logSystem = new BooleanFieldEditor(
               CMTopPreferenceConstants.P_LOGSYSTEM, "Include System in Logging",
                BooleanFieldEditor.SEPARATE_LABEL, getFieldEditorParent());
    addField(logSystem);

    BooleanFieldEditor logCounters = new BooleanFieldEditor(
               CMTopPreferenceConstants.P_LOGCOUNTERS, "Include Counters in Logging",
                BooleanFieldEditor.SEPARATE_LABEL, getFieldEditorParent());
    addField(logCounters);

    BooleanFieldEditor logStackTrace = new BooleanFieldEditor(
               CMTopPreferenceConstants.P_LOGSTACKTRACE, "Include StackTrace in Logging",
                BooleanFieldEditor.SEPARATE_LABEL, getFieldEditorParent());
    addField(logStackTrace);

    // An empty directory is stored as an empty string, since no default is registered for this
    // key.
    DirectoryFieldEditor logDirectory = new DirectoryFieldEditor(
               CMTopPreferenceConstants.P_LOGDIRECTORY, "Log Directory",
               getFieldEditorParent());
    addField(logDirectory);

    BooleanFieldEditor pollAllTabs = new BooleanFieldEditor(
               CMTopPreferenceConstants.P_POLLALLTABS, "Poll All Tabs",
                BooleanFieldEditor.SEPARATE_LABEL, getFieldEditorParent());
    addField(pollAllTabs);

	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
  public void init(IWorkbench workbench) {
  }
}
