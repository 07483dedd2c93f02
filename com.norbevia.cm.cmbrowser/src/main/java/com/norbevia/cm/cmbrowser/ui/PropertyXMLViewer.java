/*
 * Shows a property's XML as pretty-printed, syntax-coloured text in a read-only StyledText, and
 * can parse edited text back into a property. setInput adds the default namespaces to the
 * property's XML element, writes it with the shared pretty-print format, shows the result and
 * colours it. The isSetting flag stops the modify listener from colouring mid-update, since
 * setInput colours the text itself afterwards. In dev mode, or after enableEdit, every user edit
 * fires fireUpdate, which colours the whole text again. setXML reads the "value" child of the
 * edited document and stores it as complex or simple content.
 */
package com.norbevia.cm.cmbrowser.ui;

import com.norbevia.cm.cmtools.core.config.CMToolsConfiguration;
import com.norbevia.cm.cmtools.core.data.CMProperty;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.xml.sax.SAXException;

public class PropertyXMLViewer extends Composite {    
	/**
	 * Shared by every viewer instance; createPrettyPrint sets it up once when the class loads.
	 */
	private static OutputFormat PRETTY_PRINT_FORMAT = createPrettyPrint();
	public static final Namespace NS_SOAPENV = new Namespace("SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final Namespace NS_SOAPENC = new Namespace("SOAP-ENC", "http://schemas.xmlsoap.org/soap/encoding/"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final Namespace NS_xsd = new Namespace("xsd","http://www.w3.org/2001/XMLSchema"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final Namespace NS_xsi = new Namespace("xsi", "http://www.w3.org/2001/XMLSchema-instance"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final Namespace NS_bus = new Namespace("bus", "http://developer.norbevia.com/schemas/bibus/3/"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final Namespace NS_cm = new Namespace("cm", "http://developer.norbevia.com/schemas/bibus/3/"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final Namespace NS_xml = Namespace.XML_NAMESPACE;
	/**
	 * Namespaces added to each property's XML before it is written, so their prefixes appear in
	 * the output; NS_xml is not in this list.
	 */
	private static final Namespace[] DEFAULT_NAMESPACES = new Namespace[]{
		NS_SOAPENV,
		NS_SOAPENC,
		NS_xsd,
		NS_xsi,
		NS_bus,
		NS_cm	
	};
    private StyledText textArea;
    private CMProperty property;
    
    private ModifyListener modifyListener;
    /**
     * True only while setInput runs, so fireUpdate skips colouring during the setText there.
     */
    private Boolean isSetting = false;
    
    public PropertyXMLViewer(Composite parent) {
        super(parent, SWT.NONE);
        construct();
    }
    
    private void construct(){
        setLayout(new FillLayout());
        textArea = new StyledText(this, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
        // Read-only by default; only dev mode here, or a later enableEdit call, lets the user
        // type.
        textArea.setEditable(false);
        if(CMToolsConfiguration.getConfig().isDevModeEnabled()) {
        	textArea.setEditable(true);
        }
     
        textArea.setMenu(createMenu());
        // Each change to the text, typed or set, reaches fireUpdate.
        modifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				fireUpdate();
			}
		};
		textArea.addModifyListener(modifyListener);
    }

    private Menu createMenu(){
        MenuManager manager = new MenuManager();
        
        final Action copyAction = new Action("Copy"){
            public void run(){
                textArea.copy();
            }
        };
        manager.add(copyAction);
        
        // Re-checked each time the menu opens, so Copy is enabled only when some text is selected.
        manager.addMenuListener(new IMenuListener(){
            public void menuAboutToShow(IMenuManager manager) {
               copyAction.setEnabled(textArea.getSelectionCount()!=0); 
            }
        });
        
        return manager.createContextMenu(textArea);
    }
    
    public void setInput(CMProperty property){
    	// Raised before any setText so the modify listener does not colour text that setInput is
    	// about to colour itself.
    	isSetting = true;
    	// Stored even when null, so a later refresh clears the viewer again.
    	this.property= property;
        if(property==null){
        	clear();
        	// Reset on the early return too, or later edits would never be coloured.
        	isSetting = false;
            return;
        }        
        String result = null;
        try {
        	for(Namespace ns:DEFAULT_NAMESPACES) {
        		property.getXML().add(ns);
        	}
            // Get the XML content
            StringWriter writer = new StringWriter();            
			XMLWriter xmlWriter = new XMLWriter(writer, PRETTY_PRINT_FORMAT);
			xmlWriter.write(property.getXML());
			xmlWriter.close();
            result = writer.toString();
            if (!property.isComplex()){
            	
            }
        }
        catch (Exception e) {
            // Any failure while writing is shown in the text area in place of the XML, and that
            // message is still coloured below.
            result = "Error ocurred while parsing property XML:\n"+e.getMessage(); //$NON-NLS-1$
            
        }

        textArea.setText(result);
        try {
			colorize(result);
        } 
        catch (Exception e) {
			// ignore all colorization problems...
		}
        
        isSetting = false;
    }
    
	/**
	 * Colours the text by walking tokens split on the delimiters <, >, space, quote, = and /,
	 * which are returned as tokens too. Because each token's length is added to index, positions
	 * match the text exactly. For "<a x=\"1\">": < at 0 and > at 8 are blue, tag name a at 1 is
	 * dark red, x at 3 is red, = is skipped, and 1 between the quotes is left alone. The space at
	 * 2 also falls through to the attribute branch.
	 */
	private void colorize(String xml){
		
		boolean inTag = false;
    	boolean gotTagName = false;
    	boolean inQuotes = false;
    	int index=0;
    	StringTokenizer st = new StringTokenizer(xml, "<> \"=/", true); //$NON-NLS-1$
    	
    	while(st.hasMoreTokens()){
    		String token = st.nextToken();
    		if (token.equals("<") || token.equals(">")) { //$NON-NLS-1$ //$NON-NLS-2$
    			if(token.equals("<")) { //$NON-NLS-1$
    				inTag = true;
    				gotTagName = false;
    			}
    			else {
    				inTag = false;
    			}
    			StyleRange sr = new StyleRange();
    			sr.start = index;
    			sr.length = 1;
    			sr.foreground = getDisplay().getSystemColor(SWT.COLOR_BLUE);
    			textArea.setStyleRange(sr);
    		}
    		else {
    			if(inTag) {
    				if(token.equals("/")){ //$NON-NLS-1$
    					StyleRange sr = new StyleRange();
        				sr.start = index;
        				sr.length = 1;
        				sr.foreground = getDisplay().getSystemColor(SWT.COLOR_BLUE);
        				textArea.setStyleRange(sr);
    				}
    				else if(!gotTagName) {
        				StyleRange sr = new StyleRange();
        				sr.start = index;
        				sr.length = token.length();
        				sr.foreground = getDisplay().getSystemColor(SWT.COLOR_DARK_RED);
        				textArea.setStyleRange(sr);
        				gotTagName = true;
        			}
    				else if(token.equals("\"")) { //$NON-NLS-1$
    					inQuotes = !inQuotes;
        			}
        			else if(!inQuotes && !token.equals("=")){ //$NON-NLS-1$
        				// Attributes
        				StyleRange sr = new StyleRange();
        				sr.start = index;
        				sr.length = token.length();
        				sr.foreground = getDisplay().getSystemColor(SWT.COLOR_RED);
        				textArea.setStyleRange(sr);
        			}
    			}
    		}
    		index+=token.length();
    	}
	}
	public CMProperty getProperty() {
		return property;
	}
	/**
	 * Empties the text only; the stored property is left as it is.
	 */
	public void clear(){
		textArea.setText(""); //$NON-NLS-1$
	}
	public void refresh() {
		setInput(getProperty());
	}
	private static OutputFormat createPrettyPrint() {
		OutputFormat fmt = OutputFormat.createPrettyPrint();
		// Turning off padding and trimming keeps text-node whitespace exactly as stored while
		// elements are still indented.
		fmt.setPadText(false);
		fmt.setTrimText(false);
		return fmt;
	}
	
	// Parses the text with DOCTYPE declarations (and so external entities) refused
	private static Document parseXML(String text) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			// Xerces feature name; a parser that rejects it throws SAXException, which is caught
			// below.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
		} catch (SAXException e) {
			// parser without this feature: keep its defaults
		}
		return reader.read(new StringReader(text));
	}
	
	/**
	 * Parses the current text and, when the root has a "value" child, copies it into prop. If that
	 * child has child elements, prop becomes complex and its value is those elements' XML joined
	 * in order: "<p><value><a/><b/></value></p>" gives "<a/><b/>". Otherwise prop gets the
	 * element's text. Text that does not parse, or has no value element, leaves prop unchanged.
	 */
	public void setXML(CMProperty prop) {
		try {
			Document doc = parseXML(textArea.getText());
			Element valueElement = doc.getRootElement().element("value");
			if(valueElement!=null) {
				if(!valueElement.elements().isEmpty()) {
					// This is a complex property -> Value has sub-elements. Set XML content as value.
					prop.setComplex(true);
					List<Element> elements = doc.getRootElement().element("value").elements();
					StringBuilder valString = new StringBuilder();
					for(Element e:elements) {
						// detach from xml
						e.detach();
						valString.append(e.asXML());
					}
					prop.setValue(valString.toString());
				}
				else {
					// Value is simple type -> get the text
					prop.setComplex(false);
					String value = doc.getRootElement().elementText("value"); //$NON-NLS-1$
		            prop.setValue(value);
				}
				// Parsed again because the detach calls above removed the value's children from
				// the first tree; the fresh tree is stored with them in place.
				doc = parseXML(textArea.getText());
				prop.setXML(doc.getRootElement());
			}			
		} catch (DocumentException e) {

		}
	}
	public void enableEdit() {
		textArea.setEditable(true);
	}
	
	/**
	 * Colours the whole current text on each change, except while setInput is running.
	 */
	public void fireUpdate() {
		if(!isSetting) {
			colorize(textArea.getText());
		}
    }
}
