/*
 * Builds an SWT panel for composing a request, sending it through the shared CMCommunicator and
 * showing the reply. The text chosen from a namespace and template pair, loaded from a URL, is
 * edited either as a bare body or as a full SOAP envelope, and the view toggles rewrite it between
 * the two forms. On Send, #name# placeholders are filled from a prompt dialog, and their values
 * are kept in the preference store as next time's defaults. Options come from the check boxes in
 * non-envelope mode, and headers are attached only in envelope mode. The communicator calls back
 * through notifyCompletion, which hands the display work to the UI thread.
 */
package com.norbevia.cm.cmtester.ui.panels;

import com.norbevia.cm.cmtester.CMTesterPlugin;
import com.norbevia.cm.cmtester.RequestTemplateChangeListener;
import com.norbevia.cm.cmtester.preferences.CMTesterPreferenceConstants;
import com.norbevia.cm.cmtester.request.CMTesterRequest;
import com.norbevia.cm.cmtester.ui.dialogs.HttpHeaderDialog;
import com.norbevia.cm.cmtester.ui.dialogs.MultiPromptDialog;
import com.norbevia.cm.cmtester.ui.dialogs.OptionsDialog;
import com.norbevia.cm.cmtester.views.CMTesterView;
import com.norbevia.cm.cmtools.core.actions.LogoffAction;
import com.norbevia.cm.cmtools.core.actions.LogonAction;
import com.norbevia.cm.cmtools.core.communication.CMCommunicator;
import com.norbevia.cm.cmtools.core.communication.RequestCompletionCallback;
import com.norbevia.cm.cmtools.core.dialogs.CMToolsTextPromptDialog;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;
import com.norbevia.cm.cmtools.core.request.CMRequestRenderer;
import com.norbevia.cm.cmtools.core.request.TextRequestRenderer;
import com.norbevia.cm.cmtools.ui.helpers.GUIHelper;
import com.norbevia.cm.cmtools.util.TextWidgetSearcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Also serves as the send callback and as a listener that rebuilds the template combos when the
 * plugin reports template changes.
 */
public class CMTesterPanel extends AbstractCMTesterPanel implements RequestCompletionCallback,RequestTemplateChangeListener
{
	/**
	 * Editor for the outgoing request; it holds a bare body or a full envelope depending on
	 * m_bViewSoapRequest.
	 */
	private Text m_textRequest;
	private Text m_textResponse;
	private Combo m_comboNamespace;
	private Combo m_comboRequestTemplates;
	private Button m_buttonViewSoapRequest;
	private Button m_buttonHoldLocks;
	private Text m_textHoldLocks;
	private Button  m_buttonBenchmark;
	private Text m_textBenchmark;
	
	private Button m_buttonViewSOAPResponse;
	
	private Button m_buttonHTTPHeader;
	
	private LogonAction m_actionLogon;
	private LogoffAction m_actionLogoff;
	
	private String[] m_namespaces;
	/**
	 * Namespace, then template name, then the URL the template text is read from; it is replaced
	 * on each mapRequests call.
	 */
	private Map<String,Map<String,URL>> m_requestsMap;
	/**
	 * Namespace to its template names, sorted, used to fill the template combo.
	 */
	private Map<String,String[]> m_mapNS2ReqArray;
	
	/**
	 * Routes default selection, such as pressing Enter, to the same handler as a normal selection,
	 * so each anonymous listener below implements only one method.
	 */
	abstract class SelectionAdapter implements SelectionListener
	{
		public void widgetDefaultSelected(SelectionEvent e) 
		{
			widgetSelected(e);
		}
		public abstract void widgetSelected(SelectionEvent e);
	}
	
	private CMCommunicator m_communicator = CMCommunicator.getInstance();
	/**
	 * Last request reported complete; the View SOAP response toggle reads its stored response
	 * again without resending.
	 */
	private CMTesterRequest m_request;
	
	/**
	 * Toggle states mirrored from the check boxes, so the handlers and doSend can read them
	 * without querying widgets.
	 */
	private boolean m_bViewSoapRequest = false;
	private boolean m_bViewSoapResponse = false;
	private boolean m_bBenchmark = false;
	private boolean m_bHoldLocks = false;
	
	/**
	 * Extra headers edited through the HTTP Header dialog; doSend attaches this same object only
	 * to full-envelope requests.
	 */
	private Properties m_workingHeaders;
	
	private IPreferenceStore preferenceStore = CMTesterPlugin.getDefault().getPreferenceStore();


	public CMTesterPanel(Composite parent, CMTesterView parentView)
	{
		super(parent, parentView);
	}
	
	protected void configure()
	{
		// Both actions are bound to the window active at configure time.
		m_actionLogon = new LogonAction();
		m_actionLogon.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		
		m_actionLogoff = new LogoffAction();
		m_actionLogoff.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		
		m_request = new CMTesterRequest();
		
		// Registering here lets requestTemplateChanged later refresh the combos built in
		// constructGUI.
		CMTesterPlugin.getDefault().registerRequestTemplateChangeListener(this);
		// constructGUI reads m_namespaces and m_mapNS2ReqArray, so this must run before the GUI is
		// built.
		mapRequests();
		
		m_workingHeaders = new Properties();
	}
	
	/**
	 * Rebuilds the namespace array in the requests map's iteration order, and for each namespace a
	 * sorted array of template names. For example, templates {query, add, delete} are stored as
	 * [add, delete, query].
	 */
	private void mapRequests()
	{
		m_mapNS2ReqArray = new HashMap<String,String[]>();
		m_requestsMap = CMTesterPlugin.getDefault().getRequestsMap();
		Set<String> namespaces = m_requestsMap.keySet();
		m_namespaces = new String[namespaces.size()];
		Iterator<String> reqIt = namespaces.iterator();
		int i=0;
		while(reqIt.hasNext())
		{
			String curNS = reqIt.next();
			m_namespaces[i++] = curNS;
			Map<String,URL> reqsMap = m_requestsMap.get(curNS);
			Set<String> reqsKeys = reqsMap.keySet();
			String[] reqNames = new String[reqsKeys.size()];
			Iterator<String> reqNamesIt = reqsKeys.iterator();
			int ii = 0;
			while(reqNamesIt.hasNext())
			{
				String name = reqNamesIt.next();
				reqNames[ii++] = name;
			}
			Arrays.sort(reqNames);
			m_mapNS2ReqArray.put(curNS, reqNames);
		}
	}

	public void requestTemplateChanged() {
		refreshRequestTemplates();
	}
	
	/**
	 * The template combo is emptied rather than refilled, because no namespace is selected after
	 * setItems replaces the namespace list.
	 */
	private void refreshRequestTemplates()
	{
		mapRequests();
		m_comboNamespace.setItems(m_namespaces);
		m_comboRequestTemplates.setItems(new String[0]); //clear it out.
	}

	protected void constructGUI() {
		//panel will be a vertical container
		GridLayout layout = new GridLayout(1,false);
		setLayout(layout);
		
		//top row of controls 
		Composite comp2 = new Composite(this, SWT.NONE);
		layout = new GridLayout(7,false);
		comp2.setLayout(layout);
		
		//combo for namespace choice
		GUIHelper.createLabel(comp2, SWT.NONE, "Choose a Namespace:");
		m_comboNamespace = GUIHelper.createCombo(comp2, 
													SWT.DROP_DOWN | SWT.READ_ONLY, 
													m_namespaces, 
													new SelectionAdapter()
														{
															@Override
															public void widgetSelected(SelectionEvent e)
															{
																// Replaces the template list with the sorted names
																// for the chosen namespace; the editor text is left
																// unchanged until a template is picked.
																m_comboRequestTemplates.setItems(m_mapNS2ReqArray.get(m_comboNamespace.getItem(m_comboNamespace.getSelectionIndex())));
															}
														});		
		
		//combo for request template choice
		GUIHelper.createLabel(comp2, SWT.NONE, "Choose a request template:");
		m_comboRequestTemplates = GUIHelper.createCombo(comp2, 
															SWT.DROP_DOWN | SWT.READ_ONLY,
															null /* no items; filled in when a namespace is selected */,
															new SelectionAdapter()
																{
																	@Override
																	public void widgetSelected(SelectionEvent e)
																	{
																		// Loads the template text on each pick; in envelope
																		// mode it is wrapped at once, so the editor keeps
																		// matching the checkbox state.
																		String req = loadTemplate(m_comboNamespace.getItem(m_comboNamespace.getSelectionIndex()), m_comboRequestTemplates.getItem(m_comboRequestTemplates.getSelectionIndex()));
																		if (m_bViewSoapRequest)
																			m_textRequest.setText(renderRequest(req));
																		else
																			m_textRequest.setText(req);
																	}
																});
		
		//Send button
		GUIHelper.createButton(comp2, SWT.PUSH, "Send", new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) { doSend(); }
		});
		
		//Options button -- presents an options dialog.
		GUIHelper.createButton(comp2, SWT.PUSH, "Options...", new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) 
			{
				OptionsDialog dialog = new OptionsDialog(getShell());
				dialog.open();
			}
		});
		
		// Hidden unless envelope mode is on, because doSend attaches these headers only to
		// full-envelope requests.
		m_buttonHTTPHeader = GUIHelper.createButton(comp2, SWT.PUSH, "HTTP Header...", 
										new SelectionAdapter() {
									public void widgetSelected(SelectionEvent e) {
										HttpHeaderDialog dialog = new HttpHeaderDialog(getShell(), "HTTP Header", m_workingHeaders);
										dialog.open();
									}
								});
		m_buttonHTTPHeader.setVisible(m_bViewSoapRequest);
		
		//2nd row of controls
		Composite comp3 = new Composite(this, SWT.NONE);
		layout = new GridLayout(6,false);
		comp3.setLayout(layout);
		
		GUIHelper.createLabel(comp3, SWT.NONE, "Request:");
		
		m_buttonViewSoapRequest = GUIHelper.createButton(comp3, SWT.CHECK, "View SOAP Request", 
										new SelectionAdapter() {
									public void widgetSelected(SelectionEvent e) {
										// Switching on wraps the current body in an envelope built
										// from the current options. Switching off strips it back
										// to the first child of Body, and any edits made outside
										// that element are dropped.
										m_bViewSoapRequest = m_buttonViewSoapRequest.getSelection();
										m_buttonHTTPHeader.setVisible(m_bViewSoapRequest);
										if (m_bViewSoapRequest)
											m_textRequest.setText(renderRequest(m_textRequest.getText()));
										else
											m_textRequest.setText(getSOAPBodyFrom(m_textRequest.getText()));								
									}
								});
		m_buttonViewSoapRequest.setSelection(m_bViewSoapRequest);
		
		m_buttonHoldLocks = GUIHelper.createButton(comp3, SWT.CHECK, "Hold Locks(ms):", 
								new SelectionAdapter() {
							public void widgetSelected(SelectionEvent e) {
								// The number field is usable only while its box is checked;
								// fillInRequest and renderRequest read it only in that state.
								m_bHoldLocks = m_buttonHoldLocks.getSelection();
								m_textHoldLocks.setEnabled(m_bHoldLocks);
							}
						});
		m_textHoldLocks = GUIHelper.createText(comp3, SWT.BORDER, null);
		m_textHoldLocks.setEnabled(false);

		m_buttonBenchmark = GUIHelper.createButton(comp3, SWT.CHECK, "Benchmark:",
								new SelectionAdapter() {
							public void widgetSelected(SelectionEvent e) {
								m_bBenchmark = m_buttonBenchmark.getSelection();
								m_textBenchmark.setEnabled(m_bBenchmark);
							}
						});
		m_textBenchmark = GUIHelper.createText(comp3, SWT.BORDER, null);
		m_textBenchmark.setEnabled(false);
		
		//Single SashForm
		SashForm sash = new SashForm(this, SWT.VERTICAL);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		//First Composite -- Request Editor
		m_textRequest = GUIHelper.createText(sash, SWT.V_SCROLL | SWT.BORDER | SWT.H_SCROLL | SWT.MULTI, null);
		// Adds search support to the request editor; the same is done for the response editor
		// below.
		new TextWidgetSearcher(m_textRequest);
		
		//Second Composite -- Response Editor and the response button row
		Composite comp4 = new Composite(sash, SWT.NONE);
		layout = new GridLayout(3,false);
		comp4.setLayout(layout);
		
		Label responseLabel = new Label(comp4, SWT.NONE);
		responseLabel.setText("Response:");
		
		m_buttonViewSOAPResponse = GUIHelper.createButton(comp4, SWT.CHECK, "View SOAP response", 
												new SelectionAdapter() {
											public void widgetSelected(SelectionEvent e) {
												// Redisplays the stored response of the last
												// completed request in the chosen form; nothing is
												// resent.
												m_bViewSoapResponse = m_buttonViewSOAPResponse.getSelection();
												if (m_bViewSoapResponse)
													m_textResponse.setText(m_request.getResponseSoapString());
												else
													m_textResponse.setText(m_request.getResponseBody());
											}
										});
	
		GUIHelper.createButton(comp4, SWT.PUSH, "Clear", new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				m_textResponse.setText("");
			}
		});
		
		//response viewer
		m_textResponse = new Text(comp4, SWT.V_SCROLL | SWT.BORDER | SWT.H_SCROLL | SWT.MULTI);
		m_textResponse.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		new TextWidgetSearcher(m_textResponse);
		
		// Preselects the first namespace so the template combo starts filled; with no namespaces
		// both combos stay empty.
		if (m_comboNamespace.getItemCount() > 0)
		{
			m_comboNamespace.select(0);
			m_comboRequestTemplates.setItems(m_mapNS2ReqArray.get(m_comboNamespace.getItem(m_comboNamespace.getSelectionIndex())));
		}
	}
	
	/**
	 * Reads the template's stream to its end, appending each byte as one char, and returns what
	 * was read. On an IOException it shows an error and returns the text gathered so far, possibly
	 * empty. Closing is attempted in every case, and any failure during close is ignored.
	 */
	public String loadTemplate(String namespace, String template)
	{
		StringBuffer buf = new StringBuffer();
		InputStream in = null;
		try
		{
			Map<String,URL> requests = m_requestsMap.get(namespace);
			URL reqURL = requests.get(template);
			
			in = reqURL.openStream();
			int cur;
			
			while((cur = in.read()) != -1)
				buf.append((char) cur);
		}
		catch (IOException e)
		{
			showErrorMessage("Unable to load template: " + namespace + ":" + template);
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (Exception e)
			{
				//ignore failures on close
			}
		}
		
		return buf.toString();
	}
	
	/**
	 * Parses the text as XML and returns the first element under Envelope/Body, matched by local
	 * name so any namespace prefix fits. It returns an empty string when no such element exists.
	 * On a parse error it reloads the selected template, or returns an empty string when either
	 * combo has no selection.
	 */
	private String getSOAPBodyFrom(String fullRequest)
	{
		String result = "";
		try
		{
			//see if we can parse as XML...
			Document request = DocumentHelper.parseText(fullRequest);
			Node bodyNode = request.selectSingleNode("/*[local-name()='Envelope']/*[local-name()='Body']/*");
			
			//kill double newlines
			if (bodyNode != null)
			{
				// Collapses each blank-line pair left by serialisation, so "a\n\nb" becomes
				// "a\nb".
				result = bodyNode.asXML().replaceAll("\n\n", "\n");
			}
		}
		catch (DocumentException e)
		{
			showErrorMessage("Request is invalid XML reloading template...");
			int nsIndex = m_comboNamespace.getSelectionIndex();
			int templateIndex = m_comboRequestTemplates.getSelectionIndex();
			String namespace = nsIndex >= 0 ? m_comboNamespace.getItem(nsIndex) : null;
			String template = templateIndex >= 0 ? m_comboRequestTemplates.getItem(templateIndex) : null;
			if (namespace != null && template != null)
				result = loadTemplate(namespace, template);
		}
		return result;
	}
	
	/**
	 * Wraps a body in a SOAP envelope using the current user preferences, the communicator's
	 * passport and namespace, and a lock wait. The lock wait is 0 unless Hold Locks is checked and
	 * its field holds a valid integer, so "abc" or an empty field also gives 0.
	 */
	private String renderRequest(String body)
	{
		int lockWait = 0;
		if (m_bHoldLocks)
		{
			try
			{
				lockWait = Integer.parseInt(m_textHoldLocks.getText());
			}
			catch(NumberFormatException e) { /*do nothing */ }
		}
		Properties userPrefs = assembleUserPrefsMap(); 
		String passport = m_communicator.getPassportId();
		String biBusNS = m_communicator.getBIBusNamespace();
		return TextRequestRenderer.renderSOAPEnvelope(body, userPrefs, lockWait, passport, biBusNS);
	}
	
	private void doSend()
	{
		String requestBody = m_textRequest.getText();
		
		// A null result means the user cancelled the placeholder prompt, so nothing is sent.
		String filledIn = fillInHashes(requestBody);
		if (filledIn == null)
			return;
		
		// The mode at send time decides how the request is built: an envelope is sent as typed
		// plus the working headers, and a bare body gets the options from fillInRequest.
		boolean isSoapRequest = m_bViewSoapRequest;
		CMTesterRequest request = new CMTesterRequest();
		request.setContent(filledIn);
		request.setIsFullEnvelope(isSoapRequest); 
		
		if (isSoapRequest)
		{
			/*
			 *  If it's a soap request, append the extra
			 *  headers we've collected.
			 */
			request.putHeaders(m_workingHeaders);
		}
		
		if (!isSoapRequest)
			/*
			 * Assemble the request options
			 */
			fillInRequest(request);  
		
		
		// Sends asynchronously with this panel as callback; the result arrives later through
		// notifyCompletion.
		CMCommunicator.getInstance().sendRequest(request, this);		
	}
	
	/**
	 * Copies the checked options onto a bare-body request. The lock wait is set only when its box
	 * is checked, and it falls back to 0 on bad input. The benchmark text is passed as typed. User
	 * preferences are always attached.
	 */
	private void fillInRequest(CMTesterRequest req)
	{
		if (m_bHoldLocks)
		{
			int holdLocks = 0;
			try
			{
				 holdLocks = Integer.parseInt(m_textHoldLocks.getText());
			}
			catch (NumberFormatException e)
			{
				//do nothing...just leave it at 0.
			}
			req.setLockWait(holdLocks);
		}
		
		if (m_bBenchmark)
			req.setBenchmark(m_textBenchmark.getText());
		
		req.setUserPrefs(assembleUserPrefsMap());
	}
	
	/**
	 * Gathers sixteen stored preferences into one Properties object. Each key is translated
	 * through getCMTesterPrefName, and each value is read as a string from the plugin store, so an
	 * unset preference gives the store's default string.
	 */
	private Properties assembleUserPrefsMap()
	{
		Properties result = new Properties();
		
		//read prefs from the preferences store
		IPreferenceStore prefs = CMTesterPlugin.getDefault().getPreferenceStore();
		result.setProperty(CMTesterPreferenceConstants.getCMTesterPrefName("cmtester.format"), prefs.getString("cmtester.format"));
		result.setProperty(CMTesterPreferenceConstants.getCMTesterPrefName("cmtester.productLocale"), prefs.getString("cmtester.productLocale"));
		result.setProperty(CMTesterPreferenceConstants.getCMTesterPrefName("cmtester.contentLocale"), prefs.getString("cmtester.contentLocale"));
		result.setProperty(CMTesterPreferenceConstants.getCMTesterPrefName("cmtester.timeZoneID"), prefs.getString("cmtester.timeZoneID"));
		result.setProperty(CMTesterPreferenceConstants.getCMTesterPrefName("cmtester.timeFormat"), prefs.getString("cmtester.timeFormat"));
		result.setProperty(CMTesterPreferenceConstants.getCMTesterPrefName("cmtester.dateFormatShort"), prefs.getString("cmtester.dateFormatShort"));
		result.setProperty(CMTesterPreferenceConstants.getCMTesterPrefName("cmtester.dateFormatLong"), prefs.getString("cmtester.dateFormatLong"));
		result.setProperty(CMTesterPreferenceConstants.getCMTesterPrefName("cmtester.skin"), prefs.getString("cmtester.skin"));
		result.setProperty(CMTesterPreferenceConstants.getCMTesterPrefName("cmtester.listViewSeparator"), prefs.getString("cmtester.listViewSeparator"));
		result.setProperty(CMTesterPreferenceConstants.getCMTesterPrefName("cmtester.automaticPageRefresh"), prefs.getString("cmtester.automaticPageRefresh"));
		result.setProperty(CMTesterPreferenceConstants.getCMTesterPrefName("cmtester.showOptionSummary"), prefs.getString("cmtester.showOptionSummary"));
		result.setProperty(CMTesterPreferenceConstants.getCMTesterPrefName("cmtester.displayMode"), prefs.getString("cmtester.displayMode"));
		result.setProperty(CMTesterPreferenceConstants.getCMTesterPrefName("cmtester.linesPerPage"), prefs.getString("cmtester.linesPerPage"));
		result.setProperty(CMTesterPreferenceConstants.getCMTesterPrefName("cmtester.columnsPerPage"), prefs.getString("cmtester.columnsPerPage"));
		result.setProperty(CMTesterPreferenceConstants.getCMTesterPrefName("cmtester.useAccessibilityFeatures"), prefs.getString("cmtester.useAccessibilityFeatures"));
		result.setProperty(CMTesterPreferenceConstants.getCMTesterPrefName("cmtester.showWelcomePage"), prefs.getString("cmtester.showWelcomePage"));
			
		return result;
	}
	
	//looks for #hashes# in the text, prompts the user for their values and returns the text with the hashes replaced, or null if cancelled
	private String fillInHashes(String body)
	{
		// Stays null unless the user confirms the dialog, and that null is what tells doSend to
		// stop.
		String result = null;
		
		String[] hashes = getHashes(body);
		//if there are no hashes in the request, then just return request unmodified
		if (hashes.length == 0)
			return body;
		
		//otherwise, we've got to resolve defaults
		String[] defaults = getDefaults(hashes);
		//and ask the user for values
		MultiPromptDialog dialog = new MultiPromptDialog(getShell(), hashes, defaults);
		// Each placeholder is offered with the value last entered for it, in the same order as
		// returned by getHashes.
		int code = dialog.open();
		
		//if the user pressed OK, continue, else, go back
		if (code == Window.OK)
		{
			//retrieve user response on hash value
			String[] userValues = dialog.getEnteredValues();
			
			//save the user entered hash values to the PreferenceStore
			commitToPreferenceStore(hashes, userValues);
			
			//replace the hashes in the request text with the replacements
			result = replaceHashes(body, hashes, userValues);
		}

		
		//return the modified request for sending
		return result;
	}
	
	/**
	 * Placeholders match #\w+?#, so they hold only letters, digits, underscores and the hash signs
	 * and contain no regex metacharacters, which lets replaceAll match them literally. For
	 * example, #id# with value 42 turns "get #id# and #id#" into "get 42 and 42".
	 */
	private String replaceHashes(String content, String[] hashes, String[] userValues)
	{
		for (int i=0; i<hashes.length;++i)
		{
			//quote the replacement so \ and $ characters in it are taken literally
			content = content.replaceAll(hashes[i], Matcher.quoteReplacement(userValues[i]));
		}
		
		return content;
	}
	
	
	private void commitToPreferenceStore(String[] hashes, String[] userValues)
	{
		for (int i=0; i<hashes.length;++i)
		{
			setDefaultInPreferenceStore(hashes[i],userValues[i]);		
		}
	}
	
	private String[] getDefaults(String[] hashes)
	{
		String[] defaults = new String[hashes.length];
		for (int i = 0; i<defaults.length; ++i)
		{
			defaults[i] = getDefaultFromPreferenceStore(hashes[i]);
		}
		return defaults;
	}
	
	/**
	 * The key keeps the hash signs, so placeholder #id# is stored under "cmtester.#id#". The same
	 * key form must be used on both read and write.
	 */
	private void setDefaultInPreferenceStore(String hash, String value)
	{
		preferenceStore.setValue("cmtester." + hash, value);
	}
	
	private String getDefaultFromPreferenceStore(String hash)
	{
		return preferenceStore.getString("cmtester." + hash);
	}
	
	/**
	 * Returns an array of the distinct Strings occurring in body matching /#[\w]+?#/ 
	 * @param body A string to extract #hashed# strings from.
	 * @return An array of string matches.
	 */
	private String[] getHashes(String body)
	{
		ArrayList<String> hashes = new ArrayList<String>();
		
		// The double backslash puts a literal \w into the regex; the reluctant +? stops each match
		// at the first closing hash.
		Pattern pat = Pattern.compile("(#[\\w]+?#)"); //<-- IMPORTANT ESCAPED SLASH!!!
		Matcher matcher = pat.matcher(body);
		
		//while the matcher finds matches...
		while (matcher.find())
		{
			String hash = matcher.group();
			if (!hashes.contains(hash))
				hashes.add(hash);
		}
		
		return hashes.toArray(new String[hashes.size()]);
	}
	
	/**
	 * Asks for a single value, prefilled with oldVal; returns null if the dialog is not closed
	 * with OK.
	 */
	public String showPrompt(String hashed, String oldVal)
	{
		CMToolsTextPromptDialog dialog = new CMToolsTextPromptDialog(getShell(), "CMTester" , "Enter value for " + hashed +":", oldVal);
		int code = dialog.open();
		if (code == Window.OK)
		{
			return dialog.getText();
		}
		return null;
	}

	/**
	 * Replaces the editor text as is; the envelope checkbox is not updated to match the loaded
	 * content.
	 */
	public void loadRequest()
	{
		String loaded = m_parentView.load();
		m_textRequest.setText(loaded);
	}
	
	public void saveRequest()
	{
		m_parentView.doSave(m_textRequest.getText());
	}
	
	public void saveResponse()
	{
		m_parentView.doSave(m_textResponse.getText());
	}
	
	/**
	 * Any exception passed through this overload counts as fatal.
	 */
	public void notifyCompletion(CMRequest request, CMToolsException e) 
	{
		notifyCompletion(request, e, e != null);
	}
	
	/**
	 * Stores the completed request for later redisplay, then updates widgets on the display
	 * thread, because the callback may arrive on another thread. The parent view is told about the
	 * request in every case.
	 */
	public void notifyCompletion(final CMRequest request, final CMToolsException e, boolean fatal) 
	{
		
		/* need to synchronize view updating on the UI thread */
		m_request = (CMTesterRequest) request;
		getDisplay().asyncExec(new Runnable() {
		    public void run() {
				//notify view of the sent request
				m_parentView.requestSent(m_request);
				
				// This branch runs only when an exception is present and marked fatal; a non-fatal
				// exception falls through and the response is shown.
				if(e != null && (e==null || fatal))
				{
					showErrorMessage(e.getMessage());
				}
				else
				{
					//set the response
					if (m_bViewSoapResponse)
						m_textResponse.setText(m_request.getResponseSoapString());
					else
						m_textResponse.setText(m_request.getResponseBody());
					
						// Even a delivered response may carry a service fault, so the SOAP
						// document is checked, and any error found is shown after the response
						// text has been filled in.
						try
						{
							//try to determine if there were errors
							CMRequestRenderer.get().checkForErrors(m_request.getResponseSoapDocument());
						}
						catch (CMToolsException ex)
						{
							//show the error
							showErrorMessage(ex.getMessage());
						}
				}
		    }
		});
	}
}
