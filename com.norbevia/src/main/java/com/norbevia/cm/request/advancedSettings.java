/*
 * Handles the advancedSettings request: it reports the public static non-final fields of
 * AdvancedSettings and, for an administrator on a self-started server, first applies new values to
 * them. A static initializer gathers those fields by reflection once, at class load, into a set
 * sorted by name. handle checks access, writes an advancedSettingsResult element with its
 * namespace declarations, passes each settings element of the SOAP request to
 * AdvancedSettings.update when allowed, and then lists the current value of each gathered field.
 */
package com.norbevia.cm.request;

import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.ContentManager;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMIndentedPrintStream;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class advancedSettings extends RequestHandler {

	public advancedSettings(CMStore store) {
		super(store);
	}

	private static boolean bIgnoreAuthentication = false; // For Debugging... set this to true to ignore authentication errors
	
	/**
	 * Holds ComparableField wrappers, and the TreeSet orders them by field name, so the listing
	 * comes out sorted and two fields with the same name keep a single entry.
	 */
	private static Set fieldSet = new TreeSet();
	static
	{
		try
		{
			// getFields returns public fields, inherited ones included, and the modifier check
			// drops final constants from the report.
			Field [] fields = AdvancedSettings.class.getFields();
			for (int i = 0; i < fields.length; i++)
			{
				Field field = fields[i];
				int imodifiers = field.getModifiers();
				
				// only public, static and non-final fields
				if (Modifier.isPublic(imodifiers) && Modifier.isStatic(imodifiers) && !Modifier.isFinal(imodifiers))
				{
					ComparableField cf = new ComparableField(field);
					fieldSet.add(cf);
				}
			}
		}
		catch (Throwable t)
		{
			// A reflection failure is only printed; the class still loads, and the set keeps the
			// fields added before the failure, possibly none.
			t.printStackTrace();
		}
	}
	
	/**
	 * Field is not Comparable, so this wrapper lets fields sit in a TreeSet, with the field name
	 * alone as identity.
	 */
	private static class ComparableField 
	implements Comparable
	{
		private Field field;
		public ComparableField(Field f)
		{
			field = f;
		}
		public Field getField()
		{
			return field;
		}
		@Override
		public boolean equals(Object o)
		{
			if (o == field) return true;
			if (o instanceof ComparableField)
			{
				ComparableField of = (ComparableField) o;
				return field.getName().equals(of.getField().getName());
			}
			return false;
		}
		/**
		 * Names are compared by String.compareTo, which is case-sensitive: "Zeta" sorts before
		 * "alpha" because uppercase letters have lower code points.
		 */
		public int compareTo(Object o)
		{
			ComparableField of = (ComparableField) o;
			return field.getName().compareTo(of.getField().getName());
		}
	}

	protected String getActionString()
	{
		return "advancedSettings";
	}

	protected String getResponseString()
	{
		return "advancedSettingsResult";
	}

	@Override
	public void prepareRequest(IConfiguration config, Request request)
			throws CMException {
		if (bIgnoreAuthentication)
			manager.setInternalRequest(true);
	}

	/**
	 * Nothing is checked here; handle does the access check.
	 */
	@Override
	public void validate(IConfiguration config, Request request) throws CMException {}

	@Override
	public boolean handle(IConfiguration config, Request request)
			throws CMException {

        boolean rc = true;
		CMExecutionContext ctx = CMExecutionContext.get();
		boolean bAdmin = false;
        if (ctx.getCurrentUserIsAdministrator())
        	bAdmin = true;

        // The request is allowed if the server started itself or the caller is an administrator.
        // Otherwise it fails as an unknown request named advancedSettings rather than as a
        // permission error.
        if (!ContentManager.startedSelf_ && !bAdmin)
            throw new CMException("cmUnknownRequest",
								  new CMException.Parm("Name", "advancedSettings"));

        CMIndentedPrintStream out = new CMIndentedPrintStream(oStream);
		out.indent();
		out.print(baLT);
		out.print(s2ba(getCMPrefixString()));
		out.print(baColon);
		out.print("advancedSettingsResult");

		out.print(" xmlns:");
		out.print("cm");
		out.print("=\"");       

		out.print(getBiBusNamespace());
		// With a CMS_V1 namespace, the quote closing the cm value is written first, then
		// xmlns:cm1; the next println closes whichever value came last.
		if (getCMS_V1Namespace() != null)
		{
			out.print("\"");
			out.print(" xmlns:");
			out.print("cm1");
			out.print("=\"");       
			out.print(getCMS_V1Namespace());
		}		
		out.println("\">");
		out.indent();

        // Values change only when both conditions hold; any other allowed caller gets just the
        // read-only listing.
        if (bAdmin && ContentManager.startedSelf_)
        {
        	// apply the settings contained in the request
        	try
        	{
		        String soap = ctx.getSOAPRequest();

		        SAXReader reader = new SAXReader();
		        // A request that carries a DOCTYPE declaration fails to parse and ends in the
		        // catch below.
		        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		        Document doc = reader.read(new StringReader(soap));  
		        // //settings matches settings elements at any depth; each is serialized whole and
		        // applied in document order, and with none, nothing changes.
		        List settings = doc.selectNodes("//settings");
		        
		        Iterator i = settings.iterator();
		        while (i.hasNext())
		        {
		        	Element e = (Element) i.next();
		        	String xmlStr = e.asXML();
		        	AdvancedSettings.update(xmlStr);	// does not broadcast
		        }
        	}
        	catch (DocumentException | SAXException e)
        	{
        		// A parse failure is reported as an XML comment inside the result, not as an
        		// error, and the listing still follows.
        		out.println("<!-- " + e.toString() + " -->");
        	}
        }

        // Listing after the update means the response shows any values just applied.
        printAdvancedSettings(out);
        out.unindent();
		out.print(baLT_Slash);
		out.print(s2ba(getCMPrefixString()));
		out.print(baColon);
		out.print("advancedSettingsResult");
		out.println(baGT);
		out.unindent();
		out.flush();

		return rc;
		
	}

	private void printAdvancedSettings(CMIndentedPrintStream out)
	{		
		out.println("<settings>");
		out.indent();
		Iterator i = fieldSet.iterator();
		while (i.hasNext())
		{
			Field field = ((ComparableField) i.next()).getField();
			String name = null;
			try
			{
				name = field.getName();
				// A null value prints as the text null through string concatenation.
				Object value = field.get(null); // static - no instance
				out.println("<setting name='" + name + "'>" + value + "</setting>");
			}
			catch (Exception e)
			{
				// A field that can't be read is skipped with a comment naming it, and the loop
				// goes on.
				out.println("<!-- could not access: " + name + " -->");
			}
		}
		out.unindent();
		out.println("</settings>");
	}
}
