package com.norbevia.cm.cmtools.core.jobs;

import com.norbevia.cm.cmtools.core.exceptions.CAMAuthUnrecoverableException;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.QueryRequest;
import com.norbevia.cm.cmtools.core.status.StatusFactory;

import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Sends logon request to CM.
 *
 */
public class FormFieldVarLogonJob extends AbstractCMToolsJob
{
	/**
	 * Holds the last failure for getException; it stays null when logon succeeded or the user was
	 * already authenticated everywhere.
	 */
	private CMToolsException	exception;

	/***
	 * Part of interface requirements
	 */
	public FormFieldVarLogonJob()
	{
		super("Logon");
	}

	/**
	 * Sends logon request to CM, showing blocking messages in progress and in case of error
	 * 
	 * @param monitor
	 *            SWT monitor that opens blocking progress dialog if needed
	 * @return OK status is always returned.
	 */
	@Override
	protected IStatus run(final IProgressMonitor monitor)
	{

		monitor.beginTask("Sending logon request to CM", -1);

		try
		{
			doLogon();
		} catch (CAMAuthUnrecoverableException e)
		{

			// An unrecoverable auth fault is not reported when the user can already traverse every
			// active namespace.
			CAMAuthUnrecoverableException e1 = e;
			try
			{


				if (isUserAuthenticatedInAllNamespaces())
				{
					StatusFactory.showBlockingStatus("com.norbevia.cm.cmtools.core", IStatus.INFO, "Info",
							"User is already authenticated in all available namespaces");
					e1 = null;
				}
			} catch (CMToolsException secondException)
			{
				// This value is replaced on the next statement, so a failure of the namespace
				// check is not what gets reported.
				exception = secondException;
			}
			// Null here means the namespace check cleared the fault and no error dialog appears.
			exception = e1;
		} catch (final CMToolsException e)
		{
			exception = e;
		}

		if (exception != null)
		{
			StatusFactory.showBlockingErrorStatus("com.norbevia.cm.cmtools.core", "Error", "Unable to logon.\n"
					+ exception.getMessage());
		}
		monitor.done();
		// OK is returned even on failure; callers read getException to tell the outcomes apart.
		return Status.OK_STATUS;
	}

	/**
	 * @return true if we can traverse into all enabled namespaces from root
	 * @throws CMToolsException
	 */
	private boolean isUserAuthenticatedInAllNamespaces() throws CMToolsException
	{
		// Only namespaces on which the user holds at least one of these permissions are returned
		// by the query.
		String permissionFilter = "[permission(\"read\") or permission(\"write\") or "
				+ "permission(\"execute\") or permission(\"traverse\") or permission(\"setPolicy\")]";
		QueryRequest queryNamespaces = new QueryRequest("/directory/*[@objectClass='namespace']" + permissionFilter,
				new String[] { "active", "permissions" }, null);
		sendSynchronously(queryNamespaces, false);
		// local-name() matching lets the path find the SOAP envelope whatever namespace prefixes
		// the response uses.
		Element queryResultElement = (Element) queryNamespaces.getResponseDocument().selectSingleNode(
				"/*[local-name()='Envelope']/*[local-name()='Body']"
						+ "/*[local-name()='queryResponse']/*[local-name()='queryResult']");

		if (queryResultElement == null)
		{
			return false;
		}
		// XPath count() yields a Double, hence the casts; for example 3 traversable and 3 active
		// namespaces compare equal and return true.
		double traversableNS = (Double) queryResultElement.selectObject("count(item[permissions/value/item='traverse'])");
		double activeNS = (Double) queryResultElement.selectObject("count(item[active/value='true'])");
		// Only the totals are compared, not which namespaces are in each set.
		if (traversableNS == activeNS)
		{
			return true;
		}
		return false;
	}

	/**
	 * @return one of the exceptions that may have been raised when performing FormFieldVarLogon request. Or null if
	 *         none occurred.
	 */
	public CMToolsException getException()
	{
		return exception;
	}
}
