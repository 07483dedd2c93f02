/*
 * Edits request XML files, sends them, and shows each reply in one shared response editor. The
 * Send action reads the active editor's saved file, asks for values for #name# placeholders
 * (saving the answers as preferences), and builds a CMTesterRequest. That request is either a full
 * SOAP envelope or a body plus user preferences, and it goes to the communicator with the active
 * editor as callback. notifyCompletion writes the response body to a temp file, and openResponse
 * shows it in the static responseEditor, opening a new editor when needed. Focusing a request
 * editor reopens its stored response.
 */
package com.norbevia.cm.cmtester.editors;

import com.norbevia.cm.cmtester.CMTesterPlugin;
import com.norbevia.cm.cmtester.preferences.CMTesterPreferenceConstants;
import com.norbevia.cm.cmtester.request.CMTesterRequest;
import com.norbevia.cm.cmtester.ui.dialogs.HttpHeaderDialog;
import com.norbevia.cm.cmtester.ui.dialogs.MultiPromptDialog;
import com.norbevia.cm.cmtools.core.communication.CMCommunicator;
import com.norbevia.cm.cmtools.core.communication.RequestCompletionCallback;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;
import com.norbevia.cm.cmtools.core.request.CMRequestRenderer;
import com.norbevia.cm.cmtools.ui.editors.XMLEditor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.AbstractTextEditor;

/**
 * Also serves as the completion callback: the communicator calls notifyCompletion on the editor
 * passed to sendRequest.
 */
public class RequestEditor extends XMLEditor implements RequestCompletionCallback {

	public static final String EDITOR_ID = "com.norbevia.cm.cmtester.editors.RequestEditor";
	/**
	 * Editor shared by all instances for showing responses; the public constructor creates it when
	 * none is held, openResponse replaces it when it must open a real editor, and dispose of a
	 * response editor clears it.
	 */
	private static RequestEditor responseEditor;
	private Action sendAction;
	private Action HTTPHeadersAction;
	private Action SOAPAction;
	/**
	 * HTTP headers edited through the header dialog; doSend attaches them only to requests sent as
	 * a full SOAP envelope.
	 */
	private Properties workingHeaders;
	/**
	 * Set by openResponse so that its asynchronous Runnable can read the page and the new input.
	 */
	private IWorkbenchPage page;
	private RequestEditorInput editorInput;
	/**
	 * True for editors that show a response; these skip the response reopening in setFocus and
	 * clear responseEditor on dispose.
	 */
	private boolean response = false;

	public RequestEditor() {
		workingHeaders = new Properties();
		// Every editor built by the workbench runs this check, so the shared response editor is
		// created only while none is held.
		if (responseEditor == null) {
			responseEditor = new RequestEditor(0);
		}
	}

	// responseMarker selects this constructor, which does not create another response editor
	private RequestEditor(int responseMarker) {
		workingHeaders = new Properties();
		setResponse();
	}

	@Override
	public void dispose() {
		// Clearing the static means the next openResponse does not set input on this disposed
		// editor but opens a new one.
		if (response) {
			responseEditor = null;
		}
		super.dispose();
	}

	@Override
	protected void createActions() {
		super.createActions();

		IActionBars bars = getEditorSite().getActionBars();
		fillMenuBar(bars.getToolBarManager());
	}

	private void fillMenuBar(IToolBarManager manager) {
		// load images
		ImageRegistry registry = CMTesterPlugin.getDefault().getImageRegistry();
		ImageDescriptor sendImage = registry.getDescriptor("SEND");
		ImageDescriptor httpHeaderImage = registry.getDescriptor("HTTP_HEADERS");
		ImageDescriptor showSOAPImage = registry.getDescriptor("SHOW_SOAP");

		// Clearing first leaves exactly these three actions on the site's toolbar, whatever was on
		// it before.
		manager.removeAll();

		// Each action is created once per editor and reused on later calls.
		if (sendAction == null) {
			sendAction = new Action() {
				public void run() {
					doSend();
				}
			};
			sendAction.setImageDescriptor(sendImage);
			sendAction.setText("Send");
		}
		manager.add(sendAction);

		if (HTTPHeadersAction == null) {
			HTTPHeadersAction = new Action() {
				public void run() {
					showHTTPHeaderDialog();
				}
			};
			HTTPHeadersAction.setImageDescriptor(httpHeaderImage);
			HTTPHeadersAction.setText("HTTP Header");
		}
		manager.add(HTTPHeadersAction);

		if (SOAPAction == null) {
			SOAPAction = new Action("Show/Hide SOAP", showSOAPImage) {
				public void run() {
					toggleSoap();
				}
			};
		}
		manager.add(SOAPAction);
	}

	/**
	 * Returns the written file, or null when the dialog is cancelled or writing fails, in which
	 * case an error dialog is shown first.
	 */
	public File openSaveDialog(String content) {
		try {
			FileDialog fd = new FileDialog(getSite().getShell(), SWT.SAVE);
			fd.setFilterExtensions(new String[] { "*.xml", "*.*" });
			String path = fd.open();
			if (path == null) {
				return null;
			}

			File file = new File(path);

			saveFile(file, content);

			return file;
		}
		catch (IOException e) {
			MessageDialog.openError(getSite().getShell(), "Request Editor", "ERROR: Could not save file");
			return null;
		}
	}

	private void saveFile(File file, String content) throws IOException {
		// Overwrites any existing file and encodes the text with the platform default charset.
		PrintStream out = new PrintStream(new FileOutputStream(file));
		out.print(content);
		out.close();
	}

	private void doSend() {
		// Unsaved edits of the active editor, whose file is sent (the Send on the shared toolbar may
		// belong to another editor), are saved first because the body sent is read back from the
		// file on disk, not from the editor's document.
		IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		if (editor.isDirty()) {
			editor.doSave(null);
		}

		// get request body
		FileStoreEditorInput input = (FileStoreEditorInput) editor.getEditorInput();
		boolean soapRequest = false;

		StringBuffer stringBuff = null;

		try {
			FileReader reader = new FileReader(new File(input.getURI()));
			stringBuff = new StringBuffer();
			char[] buff = new char[1024];
			int numRead = 0;
			// Reads in chunks of 1024 chars and appends only the numRead chars of each chunk.
			while ((numRead = reader.read(buff)) != -1) {
				String readData = String.valueOf(buff, 0, numRead);
				stringBuff.append(readData);
				buff = new char[1024];
			}
			reader.close();
		}
		catch (FileNotFoundException e) {
			MessageDialog.openError(getSite().getShell(), "Request Editor", "could not read request file");
			return;
		}
		catch (IOException e) {
			MessageDialog.openError(getSite().getShell(), "Request Editor", "could not read request file");
			return;
		}

		if (stringBuff == null || stringBuff.length() < 1) {
			MessageDialog.openError(getSite().getShell(), "Request Editor", "request is empty");
			return;
		}
		// Any occurrence of SOAP-ENV, even inside text, marks the body as a complete envelope to
		// be sent as is.
		if (stringBuff.toString().contains("SOAP-ENV")) {
			soapRequest = true;
		}
		String requestBody = stringBuff.toString();

		// Fill in Hashes
		String filledIn = fillInHashes(requestBody);
		// Null means the placeholder prompt was cancelled, so nothing is sent.
		if (filledIn == null) {
			return;
		}

		// fill in CMTesterRequest
		CMTesterRequest request = new CMTesterRequest();
		request.setContent(filledIn);
		request.setIsFullEnvelope(soapRequest);
		if (soapRequest) {
			// The headers come from this editor, whose toolbar action ran, while the body comes
			// from the active editor.
			request.putHeaders(workingHeaders);
		}
		else {
			// A bare body gets lock wait 0 and the user preference map instead of headers.
			fillInRequest(request);
		}

		// send!
		CMCommunicator.getInstance().sendRequest(request, (RequestEditor) editor);
	}

	/**
	 * Prompts the user for values of all #name# placeholders in the body.
	 * 
	 * @param body
	 * @return body with placeholders replaced, or null if the user cancelled
	 */
	private String fillInHashes(String body) {
		String result = null;
		String[] hashes = getHashes(body);
		// With no placeholders the body is returned unchanged and no dialog is shown.
		if (hashes.length == 0) {
			return body;
		}

		String[] defaults = getDefaults(hashes);

		MultiPromptDialog dialog = new MultiPromptDialog(getSite().getShell(), hashes, defaults);
		// The answers are saved as the next defaults before they are substituted.
		if (dialog.open() == 0) { // user did not push the cancel button
			String[] userValues = dialog.getEnteredValues();
			commitToPreferenceStore(hashes, userValues);
			result = replaceHashes(body, hashes, userValues);
		}

		return result;
	}

	/**
	 * @param body
	 * @return array of hashes from body String
	 */
	private String[] getHashes(String body) {
		ArrayList<String> hashes = new ArrayList<String>();

		// Reluctant match of #, one or more word characters, then #. For example,
		// "<a>#id#</a><b>#id#</b><c>#env#</c>" gives {"id", "env"}: duplicates are dropped and the
		// order of first appearance is kept. "# x#" does not match because of the space.
		Pattern pat = Pattern.compile("(#[\\w]+?#)");
		Matcher matcher = pat.matcher(body);
		while (matcher.find()) {
			String hash = matcher.group();
			// Strips the surrounding # marks, so "#id#" is stored as "id".
			hash = hash.substring(1, hash.length() - 1);
			if (!hashes.contains(hash)) {
				hashes.add(hash);
			}
		}
		return hashes.toArray(new String[hashes.size()]);
	}

	/**
	 * @param hashes
	 * @return array of default values
	 */
	private String[] getDefaults(String[] hashes) {
		String[] defaults = new String[hashes.length];
		for (int i = 0; i < defaults.length; i++) {
			defaults[i] = getDefaultFromPreferenceStore(hashes[i]);
		}
		return defaults;
	}

	/**
	 * @param hash
	 * @return look up the default from the CMT preference store and return it
	 */
	private String getDefaultFromPreferenceStore(String hash) {
		// The key is "cmtester." plus the name, e.g. "cmtester.id". An unset key yields the
		// store's default string, which is empty unless one is defined.
		return CMTesterPlugin.getDefault().getPreferenceStore().getString("cmtester." + hash);
	}

	/**
	 * store the value as the default for the hash in the CMT preference store
	 * 
	 * @param hash
	 * @param value
	 */
	private void setDefaultInPreferenceStore(String hash, String value) {
		CMTesterPlugin.getDefault().getPreferenceStore().setValue("cmtester." + hash, value);
	}

	/**
	 * commit all hashes and user values to the preference store
	 * 
	 * @param hashes
	 * @param userValues
	 */
	private void commitToPreferenceStore(String[] hashes, String[] userValues) {
		for (int i = 0; i < hashes.length; i++) {
			// The arrays are parallel: userValues[i] is the answer for hashes[i].
			setDefaultInPreferenceStore(hashes[i], userValues[i]);
		}
	}

	/**
	 * @param content
	 * @param hashes
	 * @param userValues
	 * @return content with all hashes replaced with the appropriate user entered value.
	 */
	private String replaceHashes(String content, String[] hashes, String[] userValues) {
		for (int i = 0; i < hashes.length; i++) {
			// Names hold only word characters, so the pattern needs no quoting. quoteReplacement
			// keeps $ and \ in the user's value literal, so a value of "a$1" is inserted as "a$1"
			// and not read as a group reference.
			content = content.replaceAll("" + '#' + hashes[i] + '#', Matcher.quoteReplacement(userValues[i]));
		}
		return content;
	}

	private void showHTTPHeaderDialog() {
		// The dialog is given this editor's own workingHeaders instance, the same one doSend
		// attaches to SOAP requests.
		HttpHeaderDialog dialog = new HttpHeaderDialog(getEditorSite().getShell(), "HTTP Header", workingHeaders);
		dialog.open();
	}

	private void fillInRequest(CMTesterRequest req) {
		req.setLockWait(0);
		req.setUserPrefs(assembleUserPrefsMap());
	}

	private Properties assembleUserPrefsMap() {
		// Copies sixteen cmtester.* preference values, each stored under the name
		// getCMTesterPrefName gives for its key. Unset preferences come through as the store's
		// default string.
		Properties result = new Properties();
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

	private File createTempFile(String content, String prefix, String name) {
		File fileToOpen = null;

		// The plugin names the file from prefix_name, e.g. "Response_getObjects"; if it returns
		// null, an error is shown and null is returned.
		fileToOpen = CMTesterPlugin.getDefault().createTempFile(prefix + "_" + name);
		if (fileToOpen == null) {
			MessageDialog.openError(getSite().getShell(), "Request Editor", "Could not create file: " + name);
			return null;
		}

		try {
			// Passing false overwrites the file. A write error is reported, but the file is still
			// returned, so the caller opens whatever it holds.
			FileWriter writer = new FileWriter(fileToOpen, false);
			writer.write(content);
			writer.close();
		}
		catch (FileNotFoundException e) {
			MessageDialog.openError(getSite().getShell(), "Request Editor", "File does not exist" + '\n' + e.getLocalizedMessage());
		}
		catch (IOException e) {
			MessageDialog.openError(getSite().getShell(), "Request Editor", "Could not open file for: " + prefix + "_" + name + '\n' + e.getLocalizedMessage());
		}

		return fileToOpen;
	}

	public void openResponse(File fileToOpen, CMTesterRequest response) {
		// A null file, which createTempFile returns on failure, does nothing.
		if (fileToOpen != null) {
			IFileStore fileStore = EFS.getLocalFileSystem().getStore(fileToOpen.toURI());
			page = this.getEditorSite().getWorkbenchWindow().getActivePage();
			if (this.getEditorInput() instanceof RequestEditorInput) {
				editorInput = (RequestEditorInput) this.getEditorInput();
			}
			// The input read above is replaced at once; an editor saved under another name has a plain
			// file input, not a request input. The new input tags the response file with id "response"
			// and carries the request.
			editorInput = new RequestEditorInput(fileStore, response, "response");

			// The editor change runs later on the UI thread through asyncExec and reads page and
			// editorInput from the fields at that time.
			getSite().getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					try {
						// Reuses the held response editor. If this throws NullPointerException, a
						// new editor is opened on the page for the input and becomes the held
						// response editor.
						responseEditor.setInput(editorInput);
						responseEditor.setResponse();
					}
					catch (NullPointerException e) {
						try {
							responseEditor = (RequestEditor) IDE.openEditor(page, editorInput, RequestEditor.EDITOR_ID);
							responseEditor.setResponse();
						}
						catch (PartInitException ex) {
							MessageDialog.openError(getSite().getShell(), "Request Editor", ex.getLocalizedMessage());
						}
					}
				}
			});
		}
	}

	public void notifyCompletion(CMRequest request, CMToolsException e) {
		// In this form any exception counts as fatal.
		notifyCompletion(request, e, e != null);
	}

	@Override
	public void notifyCompletion(CMRequest request, CMToolsException e, boolean fatal) {
		// Listeners are told first, before the response is shown.
		CMTesterPlugin.getDefault().fireRequestCompleted(request, e, fatal);
		final CMTesterRequest testerRequest = (CMTesterRequest) request;

		SAXReader saxr = new SAXReader();
		// Stays "Unknown" when the sent SOAP cannot be parsed or its Body has no child element.
		String methodName = "Unknown";
		try {
			Document fullRequestDoc = saxr.read(new StringReader(testerRequest.getHistorySOAPRequest()));
			// A namespace-neutral path to the first element inside Envelope/Body. For example,
			// <SOAP-ENV:Envelope><SOAP-ENV:Body><getObjects/> gives "getObjects", which then names
			// the response file.
			Element cmMethodEle = (Element) fullRequestDoc.selectSingleNode("/*[local-name()='Envelope']/*[local-name()='Body']/*");
			if (cmMethodEle != null) {
				methodName = cmMethodEle.getName();
			}
		}
		catch (DocumentException ex) {
		}
		// The response body is written to a temp file named Response_ plus the method name, then
		// shown in the response editor.
		openResponse(createTempFile(testerRequest.getResponseBody(), "Response", methodName), testerRequest);

		// Stores the finished request on this editor's input so that setFocus and the SOAP toggle
		// can reach its response later.
		if (this.getEditorInput() instanceof RequestEditorInput) {
			((RequestEditorInput) this.getEditorInput()).setRequest(testerRequest);
		}

		final CMToolsException ex = e;
		final boolean boolFatal = fatal;
		getSite().getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				run(boolFatal, testerRequest);
			}

			private void run(boolean fatal, CMTesterRequest testerRequest) {
				// Here e and ex are the same exception, so an error dialog appears only when there
				// is an exception and it is fatal. Otherwise the response SOAP document is
				// checked, and any error the renderer raises is shown.
				if (ex != null && (e == null || fatal)) {
					MessageDialog.openError(getSite().getShell(), "Request Editor", ex.getMessage());
				}
				else {
					try {
						CMRequestRenderer.get().checkForErrors(testerRequest.getResponseSoapDocument());
					}
					catch (CMToolsException ex) {
						MessageDialog.openError(getSite().getShell(), "Request Editor", ex.getMessage());
					}
				}
			}
		});
	}

	private void setResponse() {
		response = true;
		// The title image marks the editor as a response view.
		setTitleImage(CMTesterPlugin.getDefault().getImageRegistry().get("RESPONSE"));
	}

	private void toggleSoap() {
		// Only a request input carries the request needed to rebuild either view; the input
		// actually used is the active editor's.
		if (this.getEditorInput() instanceof RequestEditorInput) {
			RequestEditorInput input = (RequestEditorInput) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor().getEditorInput();
			CMTesterRequest request = input.getRequest();

			// get request body
			StringBuffer stringBuff = null;

			try {
				FileReader reader = new FileReader(new File(input.getURI()));
				stringBuff = new StringBuffer();
				char[] buff = new char[1024];
				int numRead = 0;
				while ((numRead = reader.read(buff)) != -1) {
					String readData = String.valueOf(buff, 0, numRead);
					stringBuff.append(readData);
					buff = new char[1024];
				}
				reader.close();
			}
			catch (FileNotFoundException e) {
				MessageDialog.openError(getSite().getShell(), "Request Editor", "could not read request file");
				return;
			}
			catch (IOException e) {
				MessageDialog.openError(getSite().getShell(), "Request Editor", "could not read request file");
				return;
			}

			if (stringBuff == null || stringBuff.length() < 1) {
				MessageDialog.openError(getSite().getShell(), "Request Editor", "request is empty");
				return;
			}

			String newContent = "";

			// When the file shows SOAP, it is replaced by just the first element in the Body of
			// the sent request, or of the request content when no sent SOAP is recorded. If
			// parsing fails, that raw text is written instead.
			if (stringBuff.toString().contains("SOAP-ENV")) {// If showing SOAP, show just the method content.
				SAXReader saxr = new SAXReader();
				try {
					newContent = request.getHistorySOAPRequest();
					if (newContent == null) {
						newContent = request.getContent();
					}

					Document fullRequestDoc = saxr.read(new StringReader(newContent));
					Element cmMethodEle = (Element) fullRequestDoc.selectSingleNode("/*[local-name()='Envelope']/*[local-name()='Body']/*");
					if (cmMethodEle != null) {
						newContent = cmMethodEle.asXML();
					}
				}
				catch (DocumentException e) {
				}
			}
			else {// If not showing soap, show the full request/response
				// When method content is shown, inputs named with Response switch to the full
				// response SOAP. Others switch to the full request, with an envelope built from
				// the communicator's passport id and namespace when no sent SOAP is recorded.
				if (input.getName().contains("Response")) {// If showing response, show the full response.

					newContent = request.getResponseSoapString();
					if (newContent == null || newContent.length() < 0) {
						newContent = "";
					}

				}
				else {// If showing method content, show the full request.
					newContent = request.getHistorySOAPRequest();
					if (newContent == null || newContent.length() < 0) {
						newContent = request.getFullEnvelope(CMCommunicator.getInstance().getPassportId(), CMCommunicator.getInstance().getBIBusNamespace());
					}
				}
			}
			try {
				FileOutputStream writer = new FileOutputStream(new File(input.getURI()));
				// The bytes use the platform default charset. Setting the same input again makes
				// the active editor reload the rewritten file.
				writer.write(newContent.getBytes());

				((AbstractTextEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor()).setInput(input);

			}
			catch (FileNotFoundException e) {

			}
			catch (IOException e) {

			}

		}
	}

	@Override
	public String getPartName() {
		String name = super.getPartName();
		// Digits and # are removed for display only, so "req12#a.xml" shows as "reqa.xml".
		return name.replaceAll("[0-9]|#", "");
	}

	@Override
	public void setFocus() {
		// Focusing a request editor reopens its stored response and selects its request; response
		// editors, inputs named with "Response" and plain file inputs, which hold no request, skip this.
		if (!response && !this.getEditorInput().getName().contains("Response") && this.getEditorInput() instanceof RequestEditorInput) {
			RequestEditorInput input = (RequestEditorInput) this.getEditorInput();
			CMTesterRequest response = input.getRequest();
			String name = "";
			// Strips the extension: "query.xml" gives "query". A name with no dot or only a
			// leading dot gives "", so the temp file is named from "Response_" alone.
			if (this.getEditorInput().getName().lastIndexOf('.')>0) {
				name = this.getEditorInput().getName().substring(0, this.getEditorInput().getName().lastIndexOf('.'));
			}
			openResponse(createTempFile(response.getResponseBody(), "Response", name), response);
			// Selects this editor's request in the plugin by the input's id.
			CMTesterPlugin.getDefault().selectRequest(input.getID());
		}

		super.setFocus();
	}
}
