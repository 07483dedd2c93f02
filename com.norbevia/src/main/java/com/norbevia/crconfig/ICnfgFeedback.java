package com.norbevia.crconfig;

/**
 * Where a running task reports to: the task dialog, the console response file or a silent log.
 */
public interface ICnfgFeedback
{
	/**
	 * These three only report. Use promptForConfirmation or prompt when an answer is needed.
	 */
	public void showError(String message);
	public void showInformational(String message);
	public void showWarning(String message);

	/**
	 * Marks the parameter at the given path as holding a bad value.
	 */
	public void invalidateParameter(String parameterPath);

	/**
	 * @return true if the user answered yes.
	 */
	public boolean promptForConfirmation(String message);

	/**
	 * Shows a prompt described by an XML prompt specification.
	 * @return the user's answer (the index of the chosen button as text), or null/"" if no answer
	 *         could be had.
	 */
	public String prompt(String promptSpec);
}
