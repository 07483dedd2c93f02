package com.norbevia.cm.server;

import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.multipart.ResponseAttachment;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.util.CMStringUtils;
import com.norbevia.cmutils.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Vector;

public abstract class RequestHandler implements iRequestHandler {

	protected RequestParms requestParms_ = null;

	protected StringBuffer addBuffer_ = null;

	protected boolean bUseSecondaryStream_ = false;
	protected ByteArrayOutputStream basSecondaryStream_ = null;

	protected static final byte[] baEOL = s2ba("\r\n");

	/**
	 * Holds exactly 20 tabs; emitTabs relies on this length for its cap.
	 */
	protected static final byte[] baManyTabs = s2ba("\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t"); // 20 tabs

	protected static final byte[] baLT = s2ba("<");

	protected static final byte[] baColon = s2ba(":");

	protected static final byte[] baOpenSquare = s2ba("[");

	protected static final byte[] baGT_EOL = s2ba(">\r\n");

	protected static final byte[] baArrayElem_Seg1 = s2ba(" xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"");
	protected static final byte[] baArrayElem_Seg2 = s2ba("]\">\r\n");

	protected static final byte[] baElemBegin_Seg1 = s2ba(" xsi:type=\"");
	protected static final byte[] baElem_Seg1 = s2ba("\">");
	protected static final byte[] baElem_Seg2 = s2ba("</");
	protected static final byte[] baElemLone_Seg1 = s2ba("\"/>");

	protected static final byte[] baElemSP_Seg1 = s2ba(" xsi:type=\"");
	protected static final byte[] baElemSP_Seg2 = s2ba("\" xml:space=\"preserve\">");

	protected static final byte[] baElemEnd_Seg1 = s2ba("</");

	protected static final byte[] baElemNil_Seg1 = s2ba(" xsi:nil=\"true\"/>\r\n");


	/**
	 * Default handler that does nothing and returns false.
	 */
	protected boolean doCommand(Object requestInfoObj,String tabPrefix) throws CMException
	{
		return false;
	}

	protected void configurationModified(String searchPath,CMObjectClass objectClass) {
		requestParms_.configurationModified(searchPath,objectClass);
	}

	protected void postSuccessfulOperation() {
		requestParms_.postSuccessfulOperation();
	}

	protected Vector<ResponseAttachment> Attachments;

	protected OutputStream oStream;
	protected PrintWriter out;
	protected OutputStreamWriter wri;

	/**
	 * Returns what has been written so far only when oStream is a ByteArrayOutputStream, otherwise
	 * null. The writer is flushed first so its buffered text is included in the copy.
	 */
	protected InputStream getInputSOAPStream() {
		ByteArrayOutputStream baos = null;
		ByteArrayInputStream bais = null;

		out.flush();
		if (oStream instanceof ByteArrayOutputStream) {
			baos = (ByteArrayOutputStream) oStream;
			bais = new ByteArrayInputStream(baos.toByteArray());
		}
		return bais;
	}

	/**
	 * Drops the stream references and releases every attachment before clearing the list.
	 * Attachments must be non-null or this throws.
	 */
	public void reset() {
            out = null;
            wri = null;
            oStream = null;
            for (int i = 0; i < Attachments.size(); ++i) {
                Attachments.get(i).release();
            }
            Attachments.clear();

	}

	protected int numAttachements() {
		return Attachments.size();
	}

	protected ResponseAttachment getAttachment(int i) {
		return Attachments.elementAt(i);
	}

	/**
	 * Unlike reset(), this empties the list without calling release() on the attachments.
	 */
	protected void clearAttachments() {
		Attachments.clear();
	}

	protected void emitArrayElement(String sElementName,String sArrayTypePrefix,String sArrayType) {
		byte[] baElementName = CMStringUtils.getUTF8BytesFromString(sElementName);
		byte[] baArrayTypePrefix = CMStringUtils.getUTF8BytesFromString(sArrayTypePrefix);
		byte[] baArrayType = CMStringUtils.getUTF8BytesFromString(sArrayType);

		emitArrayElement(baElementName,baArrayTypePrefix,baArrayType);
	}

	/**
	 * Leaves the arrayType attribute open after `[`; the four-argument overload closes it. Callers
	 * using this one alone must finish the tag themselves.
	 */
	protected void emitArrayElement(byte[] baElementName,byte[] baArrayTypePrefix,byte[] baArrayType) {
		emit(baLT);
		emit(baElementName);
		emit(baArrayElem_Seg1);
		emit(baArrayTypePrefix);
		emit(baColon);
		emit(baArrayType);
		emit(baOpenSquare);
	}

	protected void emitArrayElement(String elementName,String arrayTypePrefix,String arrayType,int size) {
		byte[] baElementName = CMStringUtils.getUTF8BytesFromString(elementName);
		byte[] baArrayTypePrefix = CMStringUtils.getUTF8BytesFromString(arrayTypePrefix);
		byte[] baArrayType = CMStringUtils.getUTF8BytesFromString(arrayType);

		emitArrayElement(baElementName,baArrayTypePrefix,baArrayType,size);
	}

	/**
	 * Writes `<name xsi:type="SOAP-ENC:Array" SOAP-ENC:arrayType="prefix:type[size]">` and a line
	 * break. A negative size leaves the brackets empty, giving for example `cm:item[]`. A size of
	 * 3 gives `cm:item[3]`.
	 */
	protected void emitArrayElement(byte[] baElementName,byte[] baArrayTypePrefix,byte[] baArrayType,int size) {

        emitArrayElement(baElementName,baArrayTypePrefix,baArrayType);
        
		if (size >= 0) {
		    String sSize = Integer.toString(size);
		    
			emit(sSize);
		}
		
		emit(baArrayElem_Seg2);
	}

	/**
	 * Writes `<name xsi:type="prefix:type` and leaves the attribute quote open; the caller decides
	 * whether to close the tag as an opening or an empty element.
	 */
	private void emitElementBegin(byte[] baElementName,byte[] baTypePrefix,byte[] baType) {

		emit(baLT);
		emit(baElementName);
		emit(baElemBegin_Seg1);
		emit(baTypePrefix);
		emit(baColon);
		emit(baType);
        
	}

	protected void emitElement(String elementName,String typePrefix,String type) {
		byte[] baElementName = CMStringUtils.getUTF8BytesFromString(elementName);
		byte[] baTypePrefix = CMStringUtils.getUTF8BytesFromString(typePrefix);
		byte[] baType = CMStringUtils.getUTF8BytesFromString(type);

		emitElement(baElementName,baTypePrefix,baType);
	}

	protected void emitElement(byte[] baElementName,byte[] baTypePrefix,byte[] baType) {

		emitElementBegin(baElementName,baTypePrefix,baType);
		emit(baElem_Seg1);
	}
    
	/**
	 * Produces a self-closing element with no value and no line break.
	 */
	protected void emitElementLone(byte[] baElementName,byte[] baTypePrefix,byte[] baType) {

		emitElementBegin(baElementName,baTypePrefix,baType);
		emit(baElemLone_Seg1);
    }

	protected void emitElementWithSpacePreserve(byte[] baElementName,byte[] baTypePrefix,byte[] baType) {

		emit(baLT);
		emit(baElementName);
		emit(baElemSP_Seg1);
		emit(baTypePrefix);
		emit(baColon);
		emit(baType);
		emit(baElemSP_Seg2);
	}

	protected void emitElement(String elementName,String typePrefix,String type,String value) {
		byte[] baElementName = CMStringUtils.getUTF8BytesFromString(elementName);
		byte[] baTypePrefix = CMStringUtils.getUTF8BytesFromString(typePrefix);
		byte[] baType = CMStringUtils.getUTF8BytesFromString(type);

		emitElement(baElementName,baTypePrefix,baType,value);
	}

	protected void emitElement(byte[] baElementName,byte[] baTypePrefix,byte[] baType,String value) {
		byte[] baValue = CMStringUtils.getUTF8BytesFromString(value);

		emitElement(baElementName,baTypePrefix,baType,baValue);
	}

	/**
	 * Writes a full element on one line, `<name xsi:type="p:t">value</name>`, then a line break. A
	 * null value gives an empty element. The value is written as given, so callers must escape it
	 * beforehand.
	 */
	protected void emitElement(byte[] baElementName,byte[] baTypePrefix,byte[] baType,byte[] baValue) {
		emitElement(baElementName,baTypePrefix,baType);

		if (baValue != null) {
			emit(baValue);
		}

		emit(baElem_Seg2);
		emit(baElementName);
		emit(baGT_EOL);
	}

	protected void emitEndElement(String elementName) {
		byte[] baElementName = CMStringUtils.getUTF8BytesFromString(elementName);

		emitEndElement(baElementName);
	}

	protected void emitEndElement(byte[] baElementName) {

		emit(baElemEnd_Seg1);
		emit(baElementName);
		emit(baGT_EOL);
	}

	protected void emitNilElement(String elementName) {
		byte[] baElementName = CMStringUtils.getUTF8BytesFromString(elementName);

		emitNilElement(baElementName);
	}

	/**
	 * Produces `<name xsi:nil="true"/>` followed by a line break.
	 */
	protected void emitNilElement(byte[] baElementName) {

		emit(baLT);
		emit(baElementName);
		emit(baElemNil_Seg1);
	}

	protected void emit(String str) {
            if (str == null)
                return;

            // The writer is flushed even though the bytes go to the secondary stream. Any
            // exception, including a null basSecondaryStream_, is swallowed and the string is
            // dropped.
            if (bUseSecondaryStream_) {

                try {
                    out.flush();
                    byte[] ba = str.getBytes("UTF-8");
                    basSecondaryStream_.write(ba);
                } catch (Exception ex) {
                }
            } else if (addBuffer_ != null) {
                addBuffer_.append(str);
            } else {
                out.print(str);
                out.flush();
            }
	}

	/**
	 * Bytes go to exactly one sink, checked in this order: the secondary byte stream when
	 * bUseSecondaryStream_ is set, else addBuffer_ when non-null, else oStream. Null input writes
	 * nothing. IOException is swallowed, so a failed write loses output silently.
	 */
	protected void emit(byte[] ba) {

		// Callers of this routine pass in UTF-8.

		if (ba == null) {
			return;
		}

		try {
			int nBytes = ba.length;

			if (bUseSecondaryStream_) {
				basSecondaryStream_.write(ba,0,nBytes);
			}
			else if (addBuffer_ != null) {
                            String s = new String(ba,0,nBytes,"UTF-8");
                            addBuffer_.append(s);
			}
                        else {
                            // The PrintWriter may hold buffered text; flushing it before writing
                            // raw bytes to oStream keeps text and bytes in the order they were
                            // emitted.
                            out.flush();
                            oStream.write(ba,0,nBytes);
			}
		}
		catch(IOException ex) {
		}
	}

	/**
	 * Output is capped at 20 tabs, the length of baManyTabs; asking for 25 writes 20. A negative
	 * count makes the write calls throw IndexOutOfBoundsException, which is not caught here.
	 */
	protected void emitTabs(int nTabs) {

		if (nTabs > 20) {
			nTabs = 20;
		}

		try {

			if (bUseSecondaryStream_) {
				basSecondaryStream_.write(baManyTabs,0,nTabs);
			}
			else if (addBuffer_ != null) {
                            String s = new String(baManyTabs,0,nTabs,"UTF-8");
                            addBuffer_.append(s);
			}
			else {
                            out.flush();
                            oStream.write(baManyTabs,0,nTabs);
			}
		}
		catch(IOException ex) {
		}
	}

	/**
	 * Indentation depth is the length of tabPrefix, not the tabs themselves, so a prefix of three
	 * characters of any kind gives three tabs. Null means no indentation.
	 */
	protected void emitObject(String tabPrefix,CMObjectClass objectClass,String sDefaultName,
														String sSearchPath,String sStoreID) {
		int nIndent = 0;
		if (tabPrefix != null)
			nIndent = tabPrefix.length();

		emitObject(nIndent,objectClass,sDefaultName,sSearchPath,sStoreID);
	}

	/**
	 * Emits an item element holding three properties: defaultName, searchPath and storeID. Each
	 * value is escaped for XML before it is written.
	 */
	protected void emitObject(int nIndent,CMObjectClass objectClass,String sDefaultName,
														String sSearchPath,String sStoreID) {

		final CMPropertyTypes.Type dnPropType = CMProperty.DEFAULTNAME.getType();
		final CMPropertyTypes.Type dnValueType = dnPropType.getValueType();

		final CMPropertyTypes.Type spPropType = CMProperty.SEARCHPATH.getType();
		final CMPropertyTypes.Type spValueType = spPropType.getValueType();

		final CMPropertyTypes.Type sidPropType = CMProperty.STOREID.getType();
		final CMPropertyTypes.Type sidValueType = sidPropType.getValueType();
    
		int nIndent_Plus1 = nIndent + 1;
		int nIndent_Plus2 = nIndent + 2;

		emitTabs(nIndent);
		emitElement(CMSOAPConstants.baELEM_SOAP_ITEM,CMSOAPConstants.baCM_PREFIX,objectClass.getNameBA());
		emit(baEOL);

		// DefaultName
		//

		emitTabs(nIndent_Plus2);
		emitElement(CMProperty.DEFAULTNAME.getNameBA(), CMSOAPConstants.baCM_PREFIX, dnPropType.getPropertyTypeNameBA());
		emit(baEOL);

		emitTabs(nIndent_Plus2);
		String sEncodedName = XMLUtils.escape(sDefaultName);

		emitElement(CMSOAPConstants.baELEM_VALUE,dnValueType.getNamespacePrefixBA(),dnValueType.getNameBA(),s2ba(sEncodedName));

		emitTabs(nIndent_Plus1);
		emitEndElement(CMProperty.DEFAULTNAME.getNameBA());

		// SearchPath
		//

		emitTabs(nIndent_Plus1);
		emitElement(CMProperty.SEARCHPATH.getNameBA(), CMSOAPConstants.baCM_PREFIX, spPropType.getPropertyTypeNameBA());
		emit(baEOL);

		emitTabs(nIndent_Plus2);
		String sEncodedSearch = XMLUtils.escape(sSearchPath);

		emitElement(CMSOAPConstants.baELEM_VALUE,spValueType.getNamespacePrefixBA(),spValueType.getNameBA(),s2ba(sEncodedSearch));

		emitTabs(nIndent_Plus1);
		emitEndElement(CMProperty.SEARCHPATH.getNameBA());

		// StoreID
		//

		emitTabs(nIndent_Plus1);
		emitElement(CMProperty.STOREID.getNameBA(), CMSOAPConstants.baCM_PREFIX, sidPropType.getPropertyTypeNameBA());
		emit(baEOL);

		emitTabs(nIndent_Plus2);
		String sEncodedStoreID = XMLUtils.escape(sStoreID);

		emitElement(CMSOAPConstants.baELEM_VALUE,sidValueType.getNamespacePrefixBA(),sidValueType.getNameBA(),s2ba(sEncodedStoreID));
                
		emitTabs(nIndent_Plus1);
		emitEndElement(CMProperty.STOREID.getNameBA());

		emitTabs(nIndent);
		emitEndElement(CMSOAPConstants.baELEM_SOAP_ITEM);
	}

	/**
	 * Indentation depth is the length of tabPrefix, with null treated as 0.
	 */
	public void emitProperty(String tabPrefix,CMStoreQueryResults iter,CMProperty prop,Object propValueObject,boolean bReturnSchemaInfo) throws CMException {

		int nIndent = 0;
		if (tabPrefix != null)
			nIndent = tabPrefix.length();

		emitProperty(nIndent,iter,prop,propValueObject,bReturnSchemaInfo);
	}

}
