/*
 * Answers a custom-function request by wrapping plugin output in a customResponse element. handle
 * writes the opening tag with its namespace declarations and reads the function name and the
 * functionSteps children from the request's root element. It then asks the factory for the
 * matching plugin and runs it on those steps and an OutputWriter, and finally writes the closing
 * tag. The opening tag must be emitted before the plugin runs so that the plugin's bytes land
 * inside the element.
 */
package com.norbevia.cm.request;

import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.request.customFunctions.CustomFunctionPlugin;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMRuntimeException;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.xml.sax.SAXException;

public class custom extends AbstractQuery {

	public custom(CMStore store) {
		super(store);
	}

	@Override
	public boolean isLimitedHeader() {
		return true;
	}
	
	private void emitReponseStart() {
		emitTabs(1);
		emit(baLT);
		emit(s2ba(getCMPrefixString()));
		emit(baColon);
		emit(baCUSTOM_RESPONSE);
		emit(baPropNSDecl_Seg1);
		emit(CMSOAPConstants.baCM_PREFIX);
		emit(baEqualsQuote);
		emit(s2ba(getBiBusNamespace()));

		// The cm1 declaration is added only when a v1 namespace is configured; the leading quote
		// closes the preceding cm namespace attribute value.
		if (getCMS_V1Namespace() != null) {
			emit(baQuote);
			emit(baPropNSDecl_Seg1);
			emit(s2ba("cm1"));
			emit(baEqualsQuote);
			emit(s2ba(getCMS_V1Namespace()));
		}

		emit(baQuote_GT_EOL);
	}	

	@Override
	public boolean handle(IConfiguration config, Request request) throws CMException {
		emitReponseStart();
		String functionName = getCustomFunction();
		CMCustomFunctionFactory factory = CMCustomFunctionFactory.getCustomFunctionFactory();
		CustomFunctionPlugin plugin = factory.getCustomPluginFromFunctionName(functionName, this);
		List<XMLElement> functionSteps = getFunctionSteps();
		// The plugin writes to this stream directly, not through emit, so this stream has to
		// respect what was already emitted.
		OutputStream os = getNewOutputStream();
		try {
			plugin.run(functionSteps, os);
		} catch (SAXException e) {
			throw new CMException(e);
		}
		emitTabs(1);
		emit(baLT_Slash);
		emit(s2ba(getCMPrefixString()));
		emit(baColon);
		emit(baCUSTOM_RESPONSE);
		emit(baGT);
		return false;
	}
	
	private OutputStream getNewOutputStream() {
		// With the secondary stream flagged, no PrintWriter is attached. Otherwise oStream is
		// wrapped together with out so that buffered text is flushed ahead of plugin bytes.
		if (bUseSecondaryStream_) {
			return new OutputWriter(basSecondaryStream_);
		}
		return new OutputWriter(oStream, out);
	}

	private List<XMLElement> getFunctionSteps() throws CMException {
		List<XMLElement> functionSteps = new ArrayList<XMLElement>();
		XMLElement xmlElm = getRootElement().getChildWithName(FUNCTION_STEPS);
		List<XMLElement> listProps = xmlElm.getChildren();
		// When the functionSteps element has no children, an empty list is returned, not null.
		if (listProps != null) {
			ListIterator<XMLElement> iter = listProps.listIterator();
			while (iter.hasNext()) {
				XMLElement xmlEl = iter.next();
				functionSteps.add(xmlEl);
			}			
		} 
		return functionSteps;
	}

	private String getCustomFunction() {
		XMLElement function = getRootElement().getOptionalChildWithName(CUSTOM_FUNCTION);
		return function.value_;
	}

	@Override
	public void validate(IConfiguration c, Request r) throws CMException {
	}

	public static class OutputWriter extends FilterOutputStream {

		private PrintWriter printWriter;

		public OutputWriter(OutputStream out) {
			super(out);
		}

		public OutputWriter(OutputStream stream, PrintWriter writer) {
			super(stream);
			printWriter = writer;
		}

		@Override
		public void write(byte[] bytes, int off, int len) {
		    try {
				tryFlushPrintWriter();
				out.write(bytes, off, len);
			} catch (IOException e) {
				throw new CMRuntimeException(e);
			}
		}

		private void tryFlushPrintWriter() {
			if (printWriter != null) {
				printWriter.flush();
			}
		}

	}
	
	/**
	 * Names of the child elements read from the request's root element.
	 */
	private static final String CUSTOM_FUNCTION = "customFunction";
    private static final String FUNCTION_STEPS = "functionSteps";
    private static final byte[] baCUSTOM_RESPONSE = s2ba("customResponse");

}
