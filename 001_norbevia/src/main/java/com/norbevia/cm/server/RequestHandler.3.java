package com.norbevia.cm.server;
import com.norbevia.cm.cam.azn.AznUtil;
import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringMapEntryArray;
import com.norbevia.cm.multipart.Base64;
import com.norbevia.cm.properties.CMArrayPropertyValue;
import com.norbevia.cm.properties.CMBaseClassArray;
import com.norbevia.cm.properties.CMBasePropertyValue;
import com.norbevia.cm.properties.CMFaultDetailArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.properties.CMPropertyValue;
import com.norbevia.cm.properties.CMTypedNameValuePair;
import com.norbevia.cm.properties.CMTypedNameValuePairArray;
import com.norbevia.cm.properties.CMUncheckedArray;
import com.norbevia.cm.properties.CMUncheckedComplexScalor;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.util.CMXMLUtils;
import com.norbevia.cmutils.io.CMStreamUtils;
import com.norbevia.cmutils.xml.XMLUtils;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public abstract class RequestHandler implements iRequestHandler {

  protected static final byte[] baEOL = s2ba("\r\n");
  protected static final byte[] baQuote_GT = s2ba("\">");
  protected static final byte[] baGT = s2ba(">");
  protected static final byte[] baLT_Slash = s2ba("</");
  protected static final byte[] baCloseSquare = s2ba("]");
  protected static final byte[] baGT_EOL = s2ba(">\r\n");

  /**
   * Emit the given property and property value to the SOAP response buffer.
   */
  public void emitProperty(int nIndent,
                           CMStoreQueryResults iter,
                           CMProperty prop,
                           Object propValueObject,
                           boolean bReturnSchemaInfo)
  throws CMException {
    CMPropertyTypes.Type propType = prop.getType();
    CMPropertyTypes.Type valueType = propType.getValueType();
    int nIndent_Plus1 = nIndent + 1;
    int nIndent_Plus2 = nIndent + 2;
    int nIndent_Plus3 = nIndent + 3;
    int nIndent_Plus4 = nIndent + 4;

    emitTabs(nIndent_Plus1);
    emitElement(prop.getNameBA(), CMSOAPConstants.baCM_PREFIX, propType.getPropertyTypeNameBA());
    emit(baEOL);

    // Schema info is written only when it was asked for and a query result exists, because every
    // flag below except searchable and acquirable is read from the current row.
    if (bReturnSchemaInfo && iter != null) {
      CMObjectClass currentClass = iter.getObjectClass();
      boolean writeable = iter.hasPermission("write");
      // For the policies property, setPolicy permission takes the place of write permission. The
      // only exception is an external class whose state has bit 2 set, which is never writeable.
      if (prop == CMProperty.POLICIES) {
        if (currentClass.isExternal() &&
            (iter.getState() & 2) != 0) {
          writeable = false;
        }
        else {
          writeable = iter.hasPermission("setPolicy");
        }
      }
      // Each later check can only clear writeable, never set it, so these checks may be reordered
      // without changing the result.
      if (writeable && !prop.isUpdateable()) {
        writeable = false;
      }
      if (writeable &&
          prop.isExternal() &&
          (iter.getState() & 2) != 0 &&
          iter.hasExternalProperty(prop)) {
        writeable = false;
      }
      // When state bit 2 is set, name and defaultName are read-only. tenantID is read-only too,
      // except on account objects.
      if (writeable &&
          (iter.getState() & 2) != 0 &&
          (prop == CMProperty.NAME ||
           prop == CMProperty.DEFAULTNAME ||
           ((prop == CMProperty.TENANTID) && (currentClass != CMObjectClass.ACCOUNT)))) {
        writeable = false;
      }

      emitTabs(nIndent_Plus2);
      emitElement(CMSOAPConstants.baATTR_SCHEMAINFO,
                  CMSOAPConstants.baCM_PREFIX,
                  CMSOAPConstants.baATTR_SCHEMAINFO);
      emit(baEOL);

      emitTabs(nIndent_Plus3);
      emitElement(CMSOAPConstants.baATTR_MODIFIABLE,
                  CMSOAPConstants.baXSD_PREFIX,
                  CMSOAPConstants.baXSD_BOOLEAN,
                  (writeable) ? CMSOAPConstants.baATTR_TRUE : CMSOAPConstants.baATTR_FALSE);

      emitTabs(nIndent_Plus3);
      emitElement(CMSOAPConstants.baATTR_SEARCHABLE,
                  CMSOAPConstants.baXSD_PREFIX,
                  CMSOAPConstants.baXSD_BOOLEAN,
                  (prop.isSearchable()) ? CMSOAPConstants.baATTR_TRUE : CMSOAPConstants.baATTR_FALSE);

      emitTabs(nIndent_Plus3);
      emitElement(CMSOAPConstants.baATTR_ACQUIRABLE,
                  CMSOAPConstants.baXSD_PREFIX,
                  CMSOAPConstants.baXSD_BOOLEAN,
                  (prop.isInheritable()) ? CMSOAPConstants.baATTR_TRUE : CMSOAPConstants.baATTR_FALSE);

      emitTabs(nIndent_Plus3);
      emitElement(CMSOAPConstants.baATTR_ACQUIRED,
                  CMSOAPConstants.baXSD_PREFIX,
                  CMSOAPConstants.baXSD_BOOLEAN,
                  (iter.wasAcquired()) ? CMSOAPConstants.baATTR_TRUE : CMSOAPConstants.baATTR_FALSE);

      emitTabs(nIndent_Plus2);
      emit(baLT_Slash);
      emit(CMSOAPConstants.baATTR_SCHEMAINFO);
      emit(baGT);
      emit(baEOL);
    }

    // Base class arrays are checked before the null test further down, because they need their own
    // nil output and one item element per entry at nIndent + 3 and + 4.
    if (prop.getType() == CMPropertyTypes.BIBUS_BASECLASSARRAY) {
      CMBaseClassArray baseClassArray = (CMBaseClassArray) propValueObject;
      if (baseClassArray != null) {
        emitTabs(nIndent_Plus2);
        emitArrayElement(CMSOAPConstants.baELEM_VALUE,
                         CMSOAPConstants.baCM_PREFIX,
                         CMSOAPConstants.baTYPE_BASECLASS,
                         baseClassArray.getSize());
        // For each item in the property loop over each item and emit the
        // string.
        for (int j = 0; j < baseClassArray.getSize(); j++) {
          emitTabs(nIndent_Plus3);
          emitElement(CMSOAPConstants.baELEM_SOAP_ITEM,
                      CMPropertyTypes.BIBUS_NIL.getNamespacePrefixBA(),
                      CMPropertyTypes.BIBUS_NIL.getNameBA());
          emit(baEOL);
          emitTabs(nIndent_Plus4);
          // Each item's content is passed indent + 4 so that nested elements line up under the
          // item tag written just above.
          emit(baseClassArray.getXMLItemContent(j, prop, nIndent_Plus4));
          emit(baEOL);
          emitTabs(nIndent_Plus3);
          emitEndElement(CMSOAPConstants.baELEM_SOAP_ITEM);
        }
        emitTabs(nIndent_Plus2);
        emitEndElement(CMSOAPConstants.baELEM_VALUE);
      }
      else {
        emitNilElement(CMSOAPConstants.baELEM_VALUE);
      }
    }
    else if (prop.getType() == CMPropertyTypes.BIBUS_POLICYARRAY ||
             prop.getType() == CMPropertyTypes.BIBUS_USERCAPABILITYPOLICYARRAY) {

      // Policy arrays are indented at the caller's level rather than nIndent + 2, because the
      // described policy XML already carries its own layout once its two outer container elements
      // are removed.
      emitTabs(nIndent); // use/apply provided indent, and not plus2
      byte[] arrPolicy = (byte[])propValueObject;

      // A null or zero-length policy blob is written as a nil value and is never passed to
      // describePolicy.
      if ((arrPolicy != null) && (arrPolicy.length > 0)) {
        CMExecutionContext context = CMExecutionContext.get();
        AznUtil azn = new AznUtil(CMServlet.AAA,
                                  context.getAccManPassportID(),
                                  context.getCAMAdditionalInfo());

        String xmlPolicy =
            azn.describePolicy(prop.getName(), arrPolicy);
        // Strips two levels of wrapping from the describePolicy output so that only the inner
        // policy elements end up inside the value element.
        xmlPolicy = CMXMLUtils.removeContainerElements(xmlPolicy, 2);

        emitArrayElement(CMSOAPConstants.baELEM_VALUE,
                         CMSOAPConstants.baCM_PREFIX,
                         CMSOAPConstants.baELEM_POLICY);
        // The array start tag is closed by hand here, with "]" and then a quote and ">", since
        // this call gives no size and so leaves the array type attribute open.
        emit(baCloseSquare);
        emit(baQuote_GT);
        emit(xmlPolicy);
        emitEndElement(CMSOAPConstants.baELEM_VALUE);
      }
      else {
        emitNilElement("value");
      }
    }
    else if (propValueObject != null) {
      emitTabs(nIndent_Plus2);

      if (propValueObject instanceof CMBasePropertyValue) {
        if (prop.getType().isArray()) {
          // This is an array type property .
          CMArrayPropertyValue arrayValue =
              (CMArrayPropertyValue) propValueObject;
          CMPropertyTypes.Type elementType = prop.getType().getEntryType();
          // Typed name/value pair arrays write each item's own type name in place of the array's
          // entry type, so mixed subtypes keep their xsi type.
          boolean hasDerivedTypes = arrayValue instanceof CMTypedNameValuePairArray;

          // Output the array element start tag
          emitArrayElement(CMSOAPConstants.baELEM_VALUE,
                           elementType.getNamespacePrefixBA(),
                           elementType.getNameBA(),
                           arrayValue.getSize());

          // For each item in the property loop over each item and emit the
          // string.
          for (int j = 0; j < arrayValue.getSize(); j++) {
            if (hasDerivedTypes) {
              CMTypedNameValuePair nvPair =
                  (CMTypedNameValuePair) arrayValue.getItem(j);
              String sNVPairTypeName = nvPair.getTypeName();
              emitElement(CMSOAPConstants.baELEM_SOAP_ITEM,
                          CMSOAPConstants.baCM_PREFIX,
                          s2ba(sNVPairTypeName));
            }
            else {
              emitElement(CMSOAPConstants.baELEM_SOAP_ITEM,
                          elementType.getNamespacePrefixBA(),
                          elementType.getNameBA());
            }
            // Emit the property content to the stream.
            emit(arrayValue.getXMLItemContent(j, prop, nIndent_Plus2));

            // Close the property item element.
            emitEndElement(CMSOAPConstants.baELEM_SOAP_ITEM);
          }
        }
        else if (prop.getType() == CMPropertyTypes.BIBUS_FAULTDETAILARRAY) {
          CMFaultDetailArray arrayValue = (CMFaultDetailArray) propValueObject;
          CMPropertyTypes.Type elementType =
              CMPropertyTypes.BIBUS_FAULTDETAILARRAY;

          emitArrayElement(CMSOAPConstants.baELEM_VALUE,
                           elementType.getNamespacePrefixBA(),
                           elementType.getNameBA(),
                           arrayValue.getSize());
          // Fault detail and string map arrays write all their items in one call, so no per-item
          // loop is needed here.
          emit(arrayValue.getXMLContent(prop));
        }
        else if (prop.getType() == CMPropertyTypes.BIBUS_STRINGMAPENTRYARRAY) {
          CMDbStoreStringMapEntryArray arrayValue =
              (CMDbStoreStringMapEntryArray) propValueObject;
          CMPropertyTypes.Type elementType =
              CMPropertyTypes.BIBUS_STRINGMAPENTRY;

          emitArrayElement(CMSOAPConstants.baELEM_VALUE,
                           elementType.getNamespacePrefixBA(),
                           elementType.getNameBA(),
                           arrayValue.getSize());
          emit(arrayValue.getXMLContent(prop));
        }
        else if (prop.getType() == CMPropertyTypes.XML_STRING ||
                 prop.getType() == CMPropertyTypes.XML_ANYURI ||
                 prop.getType() == CMPropertyTypes.XML_ANYTYPE ||
                 prop.getType() == CMPropertyTypes.BIBUS_ANYTYPEMIME ||
                 prop.getType() == CMPropertyTypes.BIBUS_DATASOURCECOMMANDBLOCK ||
                 prop.getType() == CMPropertyTypes.BIBUS_QUERYSPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_XMLENCODEDXML ||
                 prop.getType() == CMPropertyTypes.BIBUS_XMLENCODEDXMLMIME) {
          // Free-form XML and text types keep their whitespace, because their content may depend
          // on it.
          emitElementWithSpacePreserve(CMSOAPConstants.baELEM_VALUE,
                                       valueType.getNamespacePrefixBA(),
                                       valueType.getNameBA());
          CMPropertyValue propValue = (CMPropertyValue) propValueObject;
          emit(propValue.getXMLContent(prop));
        }
        else if (prop.getType() == CMPropertyTypes.BIBUS_DATAINTEGRATIONSERVICESPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_PLANNINGTASKSERVICESPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_INDEXUPDATESERVICESERVICESPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_DATAMOVEMENTSERVICESPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_MIGRATIONSERVICESPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_REPORTDATASERVICESPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_PLANNINGADMINISTRATIONCONSOLESERVICESPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_POWERPLAYSERVICESPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_REPORTSERVICEDRILLTHROUGHSPECIFICATION) {
          // The PowerPlay service specification is written under the PowerPlay report
          // specification value type instead of its own value type. This remap must match in both
          // the typed and the raw branch below.
          if (prop.getType() == CMPropertyTypes.BIBUS_POWERPLAYSERVICESPECIFICATION) {
            valueType = CMPropertyTypes.BIBUS_POWERPLAYSERVICEREPORTSPECIFICATION;
          }
          emitElement(CMSOAPConstants.baELEM_VALUE,
                      valueType.getNamespacePrefixBA(),
                      valueType.getNameBA());
          CMUncheckedComplexScalor propValue =
              (CMUncheckedComplexScalor) propValueObject;
          emit(propValue.getXMLContent());
        }
        else if (CMPropertyTypes.isUncheckedArrayType(prop.getType())) {
          CMUncheckedArray arrayValue = (CMUncheckedArray) propValueObject;
          CMPropertyTypes.Type elementType =
              CMPropertyTypes.getUncheckedArrayItemType(prop.getType());
          emitArrayElement(CMSOAPConstants.baELEM_VALUE,
                           elementType.getNamespacePrefixBA(),
                           elementType.getNameBA(),
                           arrayValue.getSize());
          emit(arrayValue.getXMLContent(prop));
        }
        else {
          emitElement(CMSOAPConstants.baELEM_VALUE,
                      valueType.getNamespacePrefixBA(),
                      valueType.getNameBA());
          CMPropertyValue propValue = (CMPropertyValue) propValueObject;
          emit(propValue.getXMLContent(prop));
        }
      }
      else {
        // This is not a conventional property so we need to work with the
        // Object's toString method or a stream or specific serialization.
        if (prop.getType() == CMPropertyTypes.XML_ANYTYPE ||
            prop.getType() == CMPropertyTypes.BIBUS_ANYTYPEMIME ||
            prop.getType() == CMPropertyTypes.BIBUS_DATASOURCECOMMANDBLOCK ||
            prop.getType() == CMPropertyTypes.BIBUS_QUERYSPECIFICATION ||
            prop.getType() == CMPropertyTypes.BIBUS_XMLENCODEDXML ||
            prop.getType() == CMPropertyTypes.BIBUS_XMLENCODEDXMLMIME) {
          emitElementWithSpacePreserve(CMSOAPConstants.baELEM_VALUE,
                                       valueType.getNamespacePrefixBA(),
                                       valueType.getNameBA());
          if (propValueObject instanceof String) {
            emit(propValueObject.toString());
          }
          else {
            Reader stream = null;
            try {
              stream = (Reader) propValueObject;
              char[] buffer = new char[32768];
              int numRead = 0;
              // Stops on the first read that returns zero or less, so a Reader that returns 0
              // before reaching its end would cut the value short.
              while ( (numRead = stream.read(buffer)) > 0) {
                String results = new String(buffer, 0, numRead);
                emit(XMLUtils.escape(results));
              }
              // Setting stream to null after a normal close stops the finally block from closing
              // it a second time.
              stream.close();
              stream = null;
            }
            catch (IOException ex) {
              throw new CMException(ex,
                                    "cmPropReadFail",
                                    new CMException.Parm[] {
                                    new CMException.Parm("Prop", prop.getName())});
            }
            finally {
              if (stream != null) {
                try {
                  stream.close();
                }
                catch (IOException e) {
                }
              }
            }
          }
        }
        else if (prop.getType() == CMPropertyTypes.XML_BASE64BINARY ||
                 prop.getType() == CMPropertyTypes.BIBUS_BASE64BINARYMIME) {
          emitElement(CMSOAPConstants.baELEM_VALUE,
                      prop.getType().getValueType().
                      getNamespacePrefixBA(),
                      prop.getType().getValueType().getNameBA());
          // Binary values are always base64 text by the time they reach the response. A String is
          // taken to be encoded already.
          emit(encodeBase64BinaryPropertyValue(prop, propValueObject));
        }
        else if (prop.getType() == CMPropertyTypes.BIBUS_DATAINTEGRATIONSERVICESPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_PLANNINGTASKSERVICESPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_INDEXUPDATESERVICESERVICESPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_DATAMOVEMENTSERVICESPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_MIGRATIONSERVICESPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_REPORTDATASERVICESPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_PLANNINGADMINISTRATIONCONSOLESERVICESPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_POWERPLAYSERVICESPECIFICATION ||
                 prop.getType() == CMPropertyTypes.BIBUS_REPORTSERVICEDRILLTHROUGHSPECIFICATION) {
          if (prop.getType() == CMPropertyTypes.BIBUS_POWERPLAYSERVICESPECIFICATION) {
            valueType = CMPropertyTypes.BIBUS_POWERPLAYSERVICEREPORTSPECIFICATION;
          }
          emitElement(CMSOAPConstants.baELEM_VALUE,
                      valueType.getNamespacePrefixBA(),
                      valueType.getNameBA());
          CMUncheckedComplexScalor propValue =
              (CMUncheckedComplexScalor) propValueObject;
          emit(propValue.toString());
        }
        else {
          emitElement(CMSOAPConstants.baELEM_VALUE,
                      valueType.getNamespacePrefixBA(),
                      valueType.getNameBA());
          emit(XMLUtils.escape(propValueObject.toString()));
        }
      }
      // Every non-nil branch above leaves the value start tag open, so the value element is closed
      // here just once for all of them.
      emit(baLT_Slash);
      emit(CMSOAPConstants.baELEM_VALUE);
      emit(baGT_EOL);
    }
    else {
      emitTabs(nIndent_Plus2);
      emitNilElement(CMSOAPConstants.baELEM_VALUE);
    }

    emitTabs(nIndent_Plus1);
    emitEndElement(prop.getNameBA());
  }

  /**
   * Turns a binary property value into base64 text. An InputStream is read to its end and always
   * closed, a String is returned unchanged, and anything else is cast to byte[]. A value of any
   * other type therefore fails with a ClassCastException.
   */
  protected static String encodeBase64BinaryPropertyValue(CMProperty prop,
      Object propValueObject) throws
      CMException {
    if (propValueObject instanceof InputStream) {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      InputStream is = (InputStream) propValueObject;
      try {
        byte[] buffer = new byte[8096];
        int numBytes;
        // InputStream.read returns -1 only at end of stream. A read of 0 bytes just loops again.
        while ( (numBytes = is.read(buffer)) >= 0) {
          os.write(buffer, 0, numBytes);
        }

        // The whole stream is held in memory before encoding, so memory use grows with the size of
        // the property.
        return Base64.encode(os.toByteArray());
      }
      catch (IOException ex) {
        throw new CMException(ex,
                              "cmPropReadFail",
                              new CMException.Parm[] {
                              new CMException.Parm("Prop", prop.getName())});
      }
      finally {
        try {
          is.close();
        }
        catch (Exception ignored) {
          // Ignore the error
        }
      }
    }
    else if (propValueObject instanceof String) {
      return ( (String) propValueObject);
    }
    else {
      byte[] bytes = ( (byte[]) propValueObject);
      return Base64.encode(bytes);
    }
  }

  /**
   * Returns the full text of an anyType value. A Reader that fails while being read gives an empty
   * string rather than an exception. A null value is not handled and fails on toString.
   */
  public static String readAnyTypePropertyValueIntoString(Object
      propValueObject) {
    if (propValueObject instanceof Reader) {
      try {
        return CMStreamUtils.readReaderIntoString( (Reader) propValueObject);
      }
      catch (IOException ex) {
        return new String();
      }
    }
    else {
      return propValueObject.toString();
    }
  }

  /**
   * Whether this handler requires an authenticated handle.
   */
  protected boolean requiresAuthenticatedHandle() {
    return true;
  }

  /**
   * Shorthand for the four-argument form, with null for the last argument.
   */
  protected AddDef getObjectIntoAddDef(XMLElement xmlElClass, int lockType,
                                       boolean bImport) throws
      CMException {
    return getObjectIntoAddDef(xmlElClass, lockType, bImport, null);
  }
}
