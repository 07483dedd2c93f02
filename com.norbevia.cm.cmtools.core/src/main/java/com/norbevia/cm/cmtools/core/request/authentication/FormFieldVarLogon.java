package com.norbevia.cm.cmtools.core.request.authentication;

import com.norbevia.cm.cmtools.core.exceptions.CAMAuthRecoverableException;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequestRenderer;
import com.norbevia.cm.cmtools.core.request.XMLRequestRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * The CM logon method with the values the user typed as form field variables in the biBus header.
 * When CAM needs more (camAuthUserRecoverable) the logon is not successful and getPromptInfo
 * tells what to ask the user for.
 */
public class FormFieldVarLogon extends AbstractCMLogonRequest {

	/**
	 * Fixed length, so the log doesn't show how long a password is.
	 */
	private static final String MASK = "********";

	private List<FormFieldVar> formFieldVars;

	private boolean successful = false;
	private PromptInfo promptInfo;

	public FormFieldVarLogon(String passportId) {
		this(passportId, Collections.<FormFieldVar> emptyList());
	}

	public FormFieldVarLogon(String passportId, List<FormFieldVar> formFieldVars) {
		super(passportId);
		// The list is kept as passed, not copied.
		this.formFieldVars = formFieldVars;
	}

	@Override
	protected void buildBiBusHeader(Element biBusHeader, String currentPassportId) {
		// Its own passport, not currentPassportId.
		super.buildBiBusHeader(biBusHeader, passportId);
		// Without variables there is no hdrSession element at all.
		if (formFieldVars.isEmpty()) {
			return;
		}
		Element hdrSession = XMLRequestRenderer.addElementTo(biBusHeader, "hdrSession", "bus:hdrSession", null);
		Element vars = XMLRequestRenderer.addElementTo(hdrSession, "formFieldVars", "SOAP-ENC:Array", null);
		// The size is the number of variables; for example, 2 variables give bus:formFieldVar[2].
		vars.addAttribute(new QName("arrayType", XMLRequestRenderer.NS_SOAPENC), "bus:formFieldVar[" + formFieldVars.size() + "]");
		for (FormFieldVar var : formFieldVars) {
			Element item = XMLRequestRenderer.addElementTo(vars, "item", "bus:formFieldVar", null);
			XMLRequestRenderer.addElementTo(item, "name", "xsd:string", var.getName());
			XMLRequestRenderer.addElementTo(item, "value", "xsd:string", var.getValue());
		}
	}

	@Override
	public void buildSoapBody(Element soapBody, Namespace biBusNS) {
		Element logon = soapBody.addElement(new QName("logon", biBusNS));
		// The literal text "<credentials/>" is escaped by setText; the values themselves go in the
		// header.
		XMLRequestRenderer.addElementTo(logon, "credentials", "xsd:string", "<credentials/>");
	}

	/**
	 * Faults come to parse, which tells a prompt for more input from a failure.
	 */
	@Override
	public boolean suppressErrors() {
		return true;
	}

	@Override
	public void parse(Document doc) throws CMToolsException {
		try {
			CMRequestRenderer.get().checkForErrors(doc);
			// Reached only when checkForErrors finds no fault.
			successful = true;
		} catch (CAMAuthRecoverableException e) {
			successful = false;
			// CAM's own reason (e.g. a wrong password) rather than the CM's wrapping fault text
			String reason = doc.valueOf("//*[local-name()='exception']/*[local-name()='messages']/*/*[local-name()='messageString']");
			// The promptInfo element may be missing, and PromptInfo accepts null. An empty CAM
			// reason falls back to the fault message.
			promptInfo = new PromptInfo((Element) doc.selectSingleNode(
					"//*[local-name()='exception']/*[local-name()='promptInfo']"), reason.length() > 0 ? reason : e.getMessage());
		}
	}

	/**
	 * False before parse and after a recoverable fault.
	 */
	public boolean successful() {
		return successful;
	}

	/**
	 * Null until a recoverable fault is parsed.
	 */
	public PromptInfo getPromptInfo() {
		return promptInfo;
	}

	/**
	 * Masks the values of all password variables (CAMPassword, CAMNewPassword, ...).
	 */
	@Override
	public AbstractCMLogonRequest generateSafeToLogRequest() {
		List<FormFieldVar> safeVars = new ArrayList<FormFieldVar>(formFieldVars.size());
		for (FormFieldVar var : formFieldVars) {
			// Case-insensitive substring match, so CAMPassword and CAMNewPassword are both masked;
			// other variables are passed through unchanged.
			boolean secret = var.getName().toLowerCase().contains("password");
			safeVars.add(secret ? new FormFieldVar(var.getName(), MASK) : var);
		}
		// The copy starts with fresh state: not successful and with no prompt.
		return new FormFieldVarLogon(passportId, safeVars);
	}
}
