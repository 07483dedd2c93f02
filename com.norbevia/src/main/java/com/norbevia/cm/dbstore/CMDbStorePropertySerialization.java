/*
 * Converts content-store property values between Java objects and database columns. Reading goes
 * through getColumnByProperty: the property's data binder fetches the raw column value, and the
 * property's data serializer turns it back into a property value. Writing starts at
 * bindParameterByProperty. For a PreparedStatement it serializes and binds through the property's
 * own binder; for anything else it treats the target as an updatable ResultSet, handles a few
 * option-array types itself, and passes the rest to bindParameterToResultSet.
 * bindParameterToPreparedStatement is a separate binder driven by the property type; it picks a
 * JDBC setter or a CLOB/BLOB helper from the property type, the declared column type and the DBMS
 * recorded statically in CMDbConnection.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.binders.CMDbStoreBindUtil;
import com.norbevia.cm.dbstore.binders.CMDbStoreDataBinder;
import com.norbevia.cm.dbstore.properties.CMDbStoreArrayXMLValue;
import com.norbevia.cm.dbstore.properties.CMDbStoreFaultDetailArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedString;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocale;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringMapEntryArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreUncheckedArray;
import com.norbevia.cm.dbstore.serializers.CMDbStoreDeploymentReferenceArraySerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreFaultDetailArraySerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreNavigationPathArraySerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreRepositoryRuleSerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreRetentionRuleSerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreStringCompressingSerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreStringMapEntryArraySerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreUncheckedArraySerializer;
import com.norbevia.cm.properties.CMArrayPropertyValue;
import com.norbevia.cm.properties.CMBasePropertyValue;
import com.norbevia.cm.properties.CMNameValuePair;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.properties.CMString;
import com.norbevia.cm.properties.CMTypedNameValuePair;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMInputStreamWithSize;
import com.norbevia.cm.util.CMObjectRef;
import com.norbevia.cm.util.CMStringUtils;
import com.norbevia.cm.util.CMXMLUtils;
import com.norbevia.cmutils.date.DateUtils;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

/**
 * Holds only static methods and no fields, so each call works from its arguments plus the DBMS
 * settings read statically from CMDbConnection.
 */
public class CMDbStorePropertySerialization
{
    /**
     * Reads one column of the current row into a property value. The cast requires the property to
     * be a CMDbProperty. The binder reads column colIdx and leaves the raw JDBC value in a
     * CMObjectRef holder, then the property's serializer converts that raw value into the returned
     * object.
     */
    public static Object getColumnByProperty(ResultSet rs, int colIdx, CMProperty property) throws SQLException
    {
        CMDbProperty prop = (CMDbProperty)property;

        CMDbStoreDataBinder binder = prop.getDataBinder();
        // The binder fills this holder instead of returning a value, so the holder is read only
        // after getData has run.
        CMObjectRef valueRef = new CMObjectRef();
        binder.getData(rs, colIdx, valueRef);

        try{

            // The raw value may be null when the column is NULL; whatever the serializer makes of
            // it is returned as is.
            return prop.getDataSerializer().deserialize(valueRef.get());

        } catch(NullPointerException ex) {
            // On DBMS subtype 6 the failure is reported as an SQLException.
            if (CMDbConnection.getDbmsInfo().getDbmsSubtype() == CMDbConnection.DBMSSUBTYPE_DB2ZOS)
                throw new SQLException("NullPointerException", "40003");

            // On any other DBMS subtype the original NullPointerException propagates unchanged to
            // the caller.
            throw ex;
        }
    }

    /**
     * Binds parmValue for the property either to a PreparedStatement or, in every other case, to a
     * ResultSet being updated, and returns the int index produced by the binder helpers. The
     * statement branch relies entirely on the property's serializer and binder. The ResultSet
     * branch handles three option-array types and the run-option array inline, and sends every
     * other type to bindParameterToResultSet.
     */
    public static int bindParameterByProperty(Object bindee, int parmIdx, CMProperty property, Object parmValue)  throws SQLException, CMException
    {
        CMDbProperty prop = (CMDbProperty)property;

        if (bindee instanceof java.sql.PreparedStatement)
        {
            PreparedStatement stmt = (PreparedStatement)bindee;
            CMDbStoreDataSerializer serializer = prop.getDataSerializer();
            // Serialization runs before the null check, so the rule applies to the serialized
            // form: a non-null input that serializes to null is still rejected when the property
            // disallows nulls. A CMException from the serializer propagates to the caller.
            Object value = serializer.serialize(parmValue);

            if (value==null && !prop.allowNullValues())
                throw new CMException("cmBadPropertyData", new CMException.Parm("Property", prop.getName()));

            CMDbStoreDataBinder binder = prop.getDataBinder();
            // The binder's return value is passed straight back; this method does no index
            // arithmetic of its own.
            return binder.bindData(stmt, parmIdx, value);
        }

        {

            ResultSet rs = null;
            // Any bindee that is not a PreparedStatement is cast to ResultSet, so other object
            // types throw ClassCastException here.
            rs = (ResultSet)bindee;
            // These three option-array types are written as one CLOB built by the property's
            // serializer. The column type comes from the property's first column, so only that
            // column is written.
            if (   property.getType() == CMPropertyTypes.BIBUS_DEPLOYMENTOPTIONARRAY
                || property.getType() == CMPropertyTypes.BIBUS_GOVERNORARRAY
                || property.getType() == CMPropertyTypes.BIBUS_POWERPLAYOPTIONARRAY
               )
            {
                try {


                    CMDbStoreDataSerializer serializer = prop.getDataSerializer();
                    Object value = serializer.serialize(parmValue);
                    // A CMException from the serializer is caught below and ends up at the same
                    // return as a null or non-String result.
                    if( value != null && value instanceof String )
                        return CMDbStoreBindUtil.bindCLOBToResultSet((String)value, rs, prop.getColumn(0).getDbType(), parmIdx);
                } catch( CMException ex)
                {
                }
                return parmIdx; // Nothing is bound unless the value serializes to a string
            }
            // Run options are stored as compressed bytes. parmValue must be a
            // CMTypedNameValuePair, and only its value string is compressed and bound as a BLOB to
            // the first column.
            if (property.getType() == CMPropertyTypes.BIBUS_RUNOPTIONARRAY)
            {
                CMTypedNameValuePair value = (CMTypedNameValuePair)parmValue;
                String theValue =value.getValue();
                byte[] data=null;
                try {
                     // If compression throws IOException, data stays null and the BLOB helper is
                     // called with null.
                     data=CMStringUtils.compressUTF8String(theValue);
                }catch (IOException ioex)
                {

                }
                return CMDbStoreBindUtil.bindBLOBToResultSet(data,rs, prop.getColumn(0).getDbType(), parmIdx);

            }
            else
            {
                // All remaining types go through the generic dispatcher. It receives maxOccurs and
                // the first column's DB type so it can choose between the CLOB, BLOB and array
                // encodings.
                return bindParameterToResultSet(rs, parmIdx, property.getType(), property.getMaxOccurs(), prop.getColumn(0).getDbType(), parmValue, prop);
            }
        }
    }




/**
 * Writes parmValue into column parmIdx of an updatable ResultSet by testing parmType against
 * groups of property types in a fixed order; the first matching group returns, and an unmatched
 * type throws IllegalStateException. Unlike the PreparedStatement variant, float, integer,
 * datetime and multilingual types are rejected outright here. Null structured arrays also raise
 * exceptions instead of binding SQL NULL. The property argument is used only by the
 * navigation-path, deployment-reference and option-array branches.
 */
public static int bindParameterToResultSet(ResultSet rs, int parmIdx, CMPropertyTypes.Type parmType, int maxOccurs, int dbType, Object parmValue, CMDbProperty property) throws SQLException
{
    // String-like, XML-specification and unchecked-array types all become one large text or binary
    // value, chosen by the declared column type.
    if (parmType==CMPropertyTypes.XML_STRING
        || parmType==CMPropertyTypes.XML_ANYURI
        || parmType==CMPropertyTypes.XML_ANYTYPE
        || parmType==CMPropertyTypes.BIBUS_ANYTYPEMIME
        || parmType==CMPropertyTypes.XML_LANGUAGE
        || parmType==CMPropertyTypes.XML_TOKEN
        || parmType==CMPropertyTypes.XML_NMTOKEN
        || parmType==CMPropertyTypes.XML_NCNAME
        || parmType==CMPropertyTypes.XML_DECIMAL
        || parmType==CMPropertyTypes.XML_DURATION
        || parmType==CMPropertyTypes.BIBUS_FAULTDETAILARRAY
        || parmType==CMPropertyTypes.BIBUS_DATASOURCECOMMANDBLOCK
        || parmType==CMPropertyTypes.BIBUS_POWERPLAYDATABLOCKARRAY
        || parmType==CMPropertyTypes.BIBUS_STRINGMAPENTRYARRAY
        || parmType==CMPropertyTypes.BIBUS_QUERYSPECIFICATION
        || parmType==CMPropertyTypes.BIBUS_XMLENCODEDXML
        || parmType==CMPropertyTypes.BIBUS_DATAINTEGRATIONSERVICESPECIFICATION
        || parmType==CMPropertyTypes.BIBUS_PLANNINGTASKSERVICESPECIFICATION
        || parmType==CMPropertyTypes.BIBUS_INDEXUPDATESERVICESERVICESPECIFICATION
        || parmType==CMPropertyTypes.BIBUS_DATAMOVEMENTSERVICESPECIFICATION
        || parmType==CMPropertyTypes.BIBUS_MIGRATIONSERVICESPECIFICATION
        || parmType==CMPropertyTypes.BIBUS_REPORTDATASERVICESPECIFICATION
        || parmType==CMPropertyTypes.BIBUS_XMLENCODEDXMLMIME
        || parmType==CMPropertyTypes.BIBUS_PLANNINGADMINISTRATIONCONSOLESERVICESPECIFICATION
        || parmType==CMPropertyTypes.BIBUS_POWERPLAYSERVICESPECIFICATION
        || parmType==CMPropertyTypes.BIBUS_REPORTSERVICEDRILLTHROUGHSPECIFICATION
        || CMPropertyTypes.isUncheckedArrayType(parmType))
    {
        String sValue = null;
        if( dbType == Types.BLOB && parmValue != null)
        {
            /* The column is a BLOB column, so serialize the value into its binary form first. */
            try {

                // Classes are compared exactly here, so subclasses of the array value types skip
                // conversion, while CMString matches by instanceof. Unlike the PreparedStatement
                // path, CMDbStoreArrayXMLValue is also compressed as a string.
                if( parmValue.getClass() == String.class || parmValue instanceof CMString || parmValue.getClass() == CMDbStoreArrayXMLValue.class )
                {
                    // Replace the parameter value with the compressed value
                    CMDbStoreStringCompressingSerializer serializer = new CMDbStoreStringCompressingSerializer();
                    parmValue = serializer.serialize(parmValue);

                } else if (parmValue.getClass() == CMDbStoreFaultDetailArray.class) {

                    CMDbStoreFaultDetailArraySerializer serializer = new CMDbStoreFaultDetailArraySerializer();
                    parmValue = serializer.serialize(parmValue);

                } else if (parmValue.getClass() == CMDbStoreStringMapEntryArray.class) {

                    CMDbStoreStringMapEntryArraySerializer serializer = new CMDbStoreStringMapEntryArraySerializer();
                    parmValue = serializer.serialize(parmValue);

                } else if (parmValue.getClass() == CMDbStoreUncheckedArray.class) {

                    // This serializer is the only one in the group that is built with parmType.
                    CMDbStoreUncheckedArraySerializer serializer = new CMDbStoreUncheckedArraySerializer(parmType);
                    parmValue = serializer.serialize(parmValue);

                }

            } catch( CMException ex ) {

            }
        }



        // After the optional BLOB conversion, the value's runtime type picks the helper. Strings
        // and other property values become CLOB text through toString. Streams with a size and
        // byte arrays become BLOBs. Anything else, including null, reaches the CLOB helper with
        // sValue still null. If a serializer above returned a byte array, it is bound by the
        // byte[] branch.
        if(parmValue != null)
        {
            if (parmValue.getClass()==String.class){
                sValue = parmValue.toString();
            }
            else if (parmValue instanceof CMBasePropertyValue)
            {
                if(parmValue.getClass() == CMDbStoreLocalizedString.class)
                {
                    // A localized string fills three placeholders (locale ID, text, default flag)
                    // in the statement path, so it cannot be written into the single ResultSet
                    // column.
                    throw new IllegalStateException("Cannot bind localized string to result set");
                }
                else{
                    sValue = parmValue.toString();
                }
            }
            else if( parmValue instanceof CMInputStreamWithSize )
            {
                return CMDbStoreBindUtil.bindBLOBAsStreamToResultSet((CMInputStreamWithSize)parmValue, rs, dbType, parmIdx);
            }
            else if ( parmValue instanceof byte[] )
            {
                return CMDbStoreBindUtil.bindBLOBToResultSet((byte[])parmValue, rs, dbType, parmIdx);
            }
        }
        // Reached by null values, Strings, other property values and objects of unhandled types;
        // each is sent as a possibly null CLOB string.
        return CMDbStoreBindUtil.bindCLOBToResultSet(sValue, rs, dbType, parmIdx);
    }

    // Null is rejected instead of being written as NULL. The serializer, given the property, must
    // produce a String; any other result throws IllegalStateException, while a CMException returns
    // parmIdx with nothing bound.
    if (parmType==CMPropertyTypes.BIBUS_NAVIGATIONPATHARRAY)
    {
        if ( parmValue == null )
            throw new java.lang.IllegalStateException("Cannot bind null navigation path array to result set");

        try {

            CMDbStoreNavigationPathArraySerializer serializer=new CMDbStoreNavigationPathArraySerializer(property);
            parmValue = serializer.serialize(parmValue);

            if ( parmValue.getClass()==String.class )
            {
                return CMDbStoreBindUtil.bindCLOBToResultSet((String)parmValue, rs, dbType, parmIdx);
            }

            throw new java.lang.IllegalStateException("Cannot bind navigation path array to result set");

        }catch( CMException ex ) {
            return parmIdx;
        }
    }

    // Same contract as the navigation-path branch, using the deployment-reference serializer.
    if (parmType==CMPropertyTypes.BIBUS_DEPLOYMENTREFERENCEARRAY)
    {
        if ( parmValue == null )
            throw new java.lang.IllegalStateException("Cannot bind null deployment reference array to result set");

        try
        {
            CMDbStoreDeploymentReferenceArraySerializer serializer=new CMDbStoreDeploymentReferenceArraySerializer(property);
            parmValue = serializer.serialize(parmValue);

            if ( parmValue.getClass()==String.class )
            {
                return CMDbStoreBindUtil.bindCLOBToResultSet((String)parmValue, rs, dbType, parmIdx);
            }

            throw new java.lang.IllegalStateException("Cannot bind deployment reference array to result set");

        }catch( CMException ex )
        {
            return parmIdx;
        }
    }

    // Multilingual values use the three-placeholder layout of the statement path, so this branch
    // cannot bind them.
    if (parmType==CMPropertyTypes.BIBUS_MULTILINGUALSTRING
        || parmType==CMPropertyTypes.BIBUS_MULTILINGUALTOKEN)
    {
        throw new java.lang.IllegalStateException("Cannot bind a multilingual value to result set");
    }

    // Float, integer and datetime values are bound only through bindParameterToPreparedStatement;
    // here each of these types throws.
    if (parmType == CMPropertyTypes.XML_FLOAT)
    {
        throw new java.lang.IllegalStateException("Cannot bind a float value to result set");
    }

    if (parmType == CMPropertyTypes.XML_INT
        ||parmType == CMPropertyTypes.XML_POSITIVEINTEGER
        ||parmType == CMPropertyTypes.XML_NONNEGATIVEINTEGER)
    {
        throw new java.lang.IllegalStateException("Cannot bind a numeric value to result set");
    }

    if (parmType == CMPropertyTypes.XML_DATETIME )
    {
        throw new java.lang.IllegalStateException("Cannot bind a datetime value to result set");
    }

    // Policy arrays are expected to arrive as bytes; the cast throws ClassCastException for any
    // other non-null type.
    if (parmType==CMPropertyTypes.BIBUS_POLICYARRAY
        || parmType==CMPropertyTypes.BIBUS_USERCAPABILITYPOLICYARRAY)
    {
        byte[] policyData = (byte[])parmValue;
        return CMDbStoreBindUtil.bindBLOBToResultSet(policyData, rs, dbType, parmIdx);
    }

    // Option arrays use the property's own serializer. If it throws CMException, the unserialized
    // value is cast to String, and that cast succeeds only for a String or null.
    if (parmType==CMPropertyTypes.BIBUS_OPTIONARRAY)
    {
            CMDbStoreDataSerializer serializer = property.getDataSerializer();
            try {
                parmValue = serializer.serialize(parmValue);
            } catch (CMException ex) { }
            return CMDbStoreBindUtil.bindCLOBToResultSet((String)parmValue, rs, dbType, parmIdx);
    }

    // Null is rejected. Byte arrays are written whole, and CMInputStreamWithSize values are passed
    // to the streaming BLOB helper.
    if (parmType==CMPropertyTypes.XML_BASE64BINARY
        || parmType==CMPropertyTypes.BIBUS_BASE64BINARYMIME)
    {
        byte[] value;
        if( parmValue == null )
            throw new java.lang.IllegalStateException("Cannot bind null binary value to result set");
        else if( parmValue instanceof byte[] )
        {
            value = (byte[])parmValue;
            return CMDbStoreBindUtil.bindBLOBToResultSet(value, rs, dbType, parmIdx);
        }
        else if (parmValue instanceof CMInputStreamWithSize )
        {
            return CMDbStoreBindUtil.bindBLOBAsStreamToResultSet((CMInputStreamWithSize)parmValue, rs, dbType, parmIdx);
        }
        else
        {
            throw new java.lang.IllegalStateException("property is not one of the valid types");
        }
    }

    // Same contract as the navigation-path branch. The retention-rule serializer is built without
    // the property.
    if (parmType==CMPropertyTypes.BIBUS_RETENTIONRULEARRAY)
    {
        if ( parmValue == null )
            throw new java.lang.IllegalStateException("Cannot bind null retention rule array value to result set");

        try
        {
            CMDbStoreRetentionRuleSerializer serializer=new CMDbStoreRetentionRuleSerializer();
            parmValue = serializer.serialize(parmValue);

            if ( parmValue.getClass()==String.class )
            {
                return CMDbStoreBindUtil.bindCLOBToResultSet((String)parmValue, rs, dbType, parmIdx);
            }

            throw new java.lang.IllegalStateException("Cannot bind retention rule array to result set");

        }catch( CMException ex )
        {
            return parmIdx;
        }
    }

    // Same contract as the retention-rule branch, using the repository-rule serializer.
    if (parmType==CMPropertyTypes.BIBUS_REPOSITORYRULEARRAY)
    {
        if ( parmValue == null )
            throw new java.lang.IllegalStateException("Cannot bind null repository rule array value to result set");

        try
        {
            CMDbStoreRepositoryRuleSerializer serializer=new CMDbStoreRepositoryRuleSerializer();
            parmValue = serializer.serialize(parmValue);

            if ( parmValue.getClass()==String.class )
            {
                return CMDbStoreBindUtil.bindCLOBToResultSet((String)parmValue, rs, dbType, parmIdx);
            }

            throw new java.lang.IllegalStateException("Cannot bind repository rule array to result set");

        }catch( CMException ex )
        {
            return parmIdx;
        }
    }

    // parmValue must be a non-null CMNameValuePair, because getValue is called on it directly.
    // Only its value string goes into the BLOB, and an IOException from compression leaves data
    // null.
    if (parmType==CMPropertyTypes.BIBUS_PARAMETERVALUEARRAY)
    {
        CMNameValuePair value = (CMNameValuePair)parmValue;
        byte[] data=null;
        if(value.getValue() != null)
        {
             try {
                 // a null value is left uncompressed and bound as null
                    data=CMStringUtils.compressUTF8String(value.getValue());
             }catch (IOException ioex)
             {

             }
        }
        return CMDbStoreBindUtil.bindBLOBToResultSet(data,rs, dbType, parmIdx);
    }


    // For arrays of strings, tokens, URIs and enums, scalarBind is set when maxOccurs is 1 or the
    // column is a character or numeric type that holds a single value. The ResultSet path does not
    // write single values, so those cases throw; otherwise the items are packed into one CLOB.
    if (parmType==CMPropertyTypes.BIBUS_BASECLASSARRAY
                || parmType==CMPropertyTypes.BIBUS_STRINGARRAY
                || parmType==CMPropertyTypes.BIBUS_TOKENARRAY
                || parmType==CMPropertyTypes.BIBUS_EVENTTYPEENUMARRAY
                || parmType==CMPropertyTypes.BIBUS_UICOMPONENTENUMARRAY
                || parmType==CMPropertyTypes.BIBUS_ANYURIARRAY)
        {
            // size starts at 1 so that a non-array value counts as a single item.
            int size = 1;
            boolean scalarBind = false;
            if(maxOccurs == 1) {
                /* Max Occurs Is One - Only One Can Fit into the table */
                scalarBind = true;
            }
            else if (dbType == Types.NVARCHAR      ||
                    dbType == Types.VARCHAR       ||
                    dbType == Types.LONGVARCHAR   ||
                    dbType == Types.LONGNVARCHAR  ||
                    dbType == Types.DECIMAL       ||
                    dbType == Types.INTEGER) {
                    /* The Type Will Not Allow Additional Parameters To Be Stored */
                    scalarBind = true;
            }
            else {
                size = 1;
            }

            // The item count comes from an ArrayList (exact class) or any CMArrayPropertyValue;
            // every other object keeps size 1.
            if(parmValue != null) {
                if(parmValue.getClass() == ArrayList.class) {
                    ArrayList value = (ArrayList)parmValue;
                    size = value.size();
                }
                else if(parmValue instanceof CMArrayPropertyValue) {
                    CMArrayPropertyValue value = (CMArrayPropertyValue)parmValue;
                    size = value.getSize();
                }
                else {
                    /* This is a scalar value as nothing has been matched on above */
                }
            }

            // An empty list is treated like null and throws. For example, an ArrayList with no
            // elements gives size 0.
            if(parmValue == null || size==0) {
                throw new java.lang.IllegalStateException("Cannot bind null array value to result set");
            }

            if (scalarBind)
            {
                // Single-value columns share the unknown-type exception on this path.
                throw new java.lang.IllegalStateException("bindParameterToResultSet unknown type: \"" + parmType.getName() + "\"");
            }
            else
            {
            /* The object has the ability to store an array of values, generate the list and return it */
            // Uses the same length-prefixed encoding as the prepared-statement path: decimal
            // length, newline, then the text, for each non-null item. For example ["ab", "xyz"]
            // becomes "2\nab3\nxyz".
            StringBuffer buffer = new StringBuffer(1024);
            // In this branch parmValue must be an ArrayList or a CMArrayPropertyValue; any other
            // object fails the cast. Null items are skipped and leave no trace in the text, so
            // ["a", null, "b"] becomes "1\na1\nb".
            for(int i = 0; i < size; i++) {
                Object item = (parmValue.getClass() == ArrayList.class) ? ((ArrayList)parmValue).get(i) : ((CMArrayPropertyValue)parmValue).getItem(i);
                if(item != null) {
                    String elementStr = item.toString();
                    buffer.append(Integer.toString(elementStr.length()));
                    buffer.append('\n');
                    buffer.append(elementStr);
                }
            }
            // The packed string goes to the CLOB helper with the caller's column type.
            return CMDbStoreBindUtil.bindCLOBToResultSet(buffer.toString(), rs, dbType, parmIdx);
        }
    }

    // Reached only by types that match none of the groups above.
    throw new java.lang.IllegalStateException("bindParameterToResultSet unknown type: \"" + parmType.getName() + "\"");
}




/**
 * Binds parmValue to one or more placeholders of stmt, starting at parmIdx, and returns nothing.
 * It tests parmType group by group like the ResultSet variant. Here nulls and empty strings mostly
 * become SQL NULL, typed as LONGVARCHAR on Informix and VARCHAR elsewhere for text columns.
 * Boolean, numeric and datetime values arrive as strings and are parsed. Localized strings fill
 * three consecutive placeholders. An unmatched type throws IllegalStateException.
 */
public static void bindParameterToPreparedStatement(PreparedStatement stmt, int parmIdx, CMPropertyTypes.Type parmType, int maxOccurs, int dbType, Object parmValue) throws SQLException
{
    String iValue;
    String dValue;

    // This is the same text/binary group as the ResultSet path, except that the PowerPlay
    // data-block array type is not listed.
    if (parmType==CMPropertyTypes.XML_STRING
        || parmType==CMPropertyTypes.XML_ANYURI
        || parmType==CMPropertyTypes.XML_ANYTYPE
        || parmType==CMPropertyTypes.BIBUS_ANYTYPEMIME
        || parmType==CMPropertyTypes.XML_LANGUAGE
        || parmType==CMPropertyTypes.XML_TOKEN
        || parmType==CMPropertyTypes.XML_NMTOKEN
        || parmType==CMPropertyTypes.XML_NCNAME
        || parmType==CMPropertyTypes.XML_DECIMAL
        || parmType==CMPropertyTypes.XML_DURATION
        || parmType==CMPropertyTypes.BIBUS_FAULTDETAILARRAY
        || parmType==CMPropertyTypes.BIBUS_STRINGMAPENTRYARRAY
        || parmType==CMPropertyTypes.BIBUS_DATASOURCECOMMANDBLOCK
        || parmType==CMPropertyTypes.BIBUS_QUERYSPECIFICATION
        || parmType==CMPropertyTypes.BIBUS_XMLENCODEDXML
        || parmType==CMPropertyTypes.BIBUS_DATAINTEGRATIONSERVICESPECIFICATION
        || parmType==CMPropertyTypes.BIBUS_PLANNINGTASKSERVICESPECIFICATION
        || parmType==CMPropertyTypes.BIBUS_INDEXUPDATESERVICESERVICESPECIFICATION
        || parmType==CMPropertyTypes.BIBUS_DATAMOVEMENTSERVICESPECIFICATION
        || parmType==CMPropertyTypes.BIBUS_MIGRATIONSERVICESPECIFICATION
        || parmType==CMPropertyTypes.BIBUS_REPORTDATASERVICESPECIFICATION
        || parmType==CMPropertyTypes.BIBUS_XMLENCODEDXMLMIME
        || parmType==CMPropertyTypes.BIBUS_PLANNINGADMINISTRATIONCONSOLESERVICESPECIFICATION
        || parmType==CMPropertyTypes.BIBUS_POWERPLAYSERVICESPECIFICATION
        || parmType==CMPropertyTypes.BIBUS_REPORTSERVICEDRILLTHROUGHSPECIFICATION
        || CMPropertyTypes.isUncheckedArrayType(parmType))
    {
            String sValue = null;
            if( dbType == Types.BLOB && parmValue != null)
            {
                /* The column is a BLOB column, so serialize the value into its binary form first. */
                try {

                    // Unlike the ResultSet path, CMDbStoreArrayXMLValue is not compressed here.
                    if( parmValue.getClass() == String.class || parmValue instanceof CMString )
                    {
                        // Replace the parameter value with the compressed value
                        CMDbStoreStringCompressingSerializer serializer = new CMDbStoreStringCompressingSerializer();
                        parmValue = serializer.serialize(parmValue);

                    } else if (parmValue.getClass() == CMDbStoreFaultDetailArray.class) {

                        CMDbStoreFaultDetailArraySerializer serializer = new CMDbStoreFaultDetailArraySerializer();
                        parmValue = serializer.serialize(parmValue);

                    } else if (parmValue.getClass() == CMDbStoreStringMapEntryArray.class) {

                        CMDbStoreStringMapEntryArraySerializer serializer = new CMDbStoreStringMapEntryArraySerializer();
                        parmValue = serializer.serialize(parmValue);

                    } else if (parmValue.getClass() == CMDbStoreUncheckedArray.class) {

                        CMDbStoreUncheckedArraySerializer serializer = new CMDbStoreUncheckedArraySerializer(parmType);
                        parmValue = serializer.serialize(parmValue);

                    }

                } catch( CMException ex ) {

                }
            }

        if(parmValue != null)
        {
            if (parmValue.getClass()==String.class){
                sValue = parmValue.toString();
            }
            else if (parmValue instanceof CMBasePropertyValue)
            {
                // A localized string occupies three placeholders: parmIdx gets the locale's
                // internal ID, parmIdx+1 the text, and parmIdx+2 the default flag. The statement's
                // SQL must list those columns in that order; for example, parmIdx 4 binds 4, 5 and
                // 6.
                if(parmValue.getClass() == CMDbStoreLocalizedString.class)
                {
                    CMDbStoreLocalizedString str = (CMDbStoreLocalizedString)parmValue;
                    // getLocale must return a CMDbStoreStringLocale, or this cast throws.
                    stmt.setInt(parmIdx, ((CMDbStoreStringLocale)str.getLocale()).getInternalID());
                    stmt.setString(parmIdx+1, str.getValue());
                    stmt.setBoolean(parmIdx+2, str.isDefault());
                    return;
                }
                else{
                    sValue = parmValue.toString();
                }
            }
            else if( parmValue instanceof CMInputStreamWithSize )
            {
                CMDbStoreBindUtil.bindBLOBAsStreamToPreparedStatement((CMInputStreamWithSize)parmValue, stmt, dbType, parmIdx);
                return;
            }
            else if ( parmValue instanceof byte[] )
            {
                CMDbStoreBindUtil.bindBLOBToPreparedStatement((byte[])parmValue, stmt, dbType, parmIdx);
                return;
            }
        }

        // Null and string-like values end here as CLOB text; null reaches the helper as a null
        // string.
        CMDbStoreBindUtil.bindCLOBToPreparedStatement(sValue, stmt, dbType, parmIdx);
        return;
    }

    // parmValue must be a String or null. Null or an empty string binds NULL typed as BIT. Any
    // other string is parsed by CMXMLUtils, and a string it cannot parse binds false instead of
    // failing.
    if (parmType==CMPropertyTypes.XML_BOOLEAN)
    {
        if(parmValue==null || ((String)parmValue).length() == 0)
        {
            stmt.setNull(parmIdx, Types.BIT);
        }
        else
        {
            try
            {
                stmt.setBoolean(parmIdx, CMXMLUtils.parseBooleanAttribute((String)parmValue));
            }
            catch (CMException ex)
            {
                stmt.setBoolean(parmIdx, false);
            }
        }
        return;
    }

    // Unlike the ResultSet path, null binds a typed NULL instead of throwing; Informix gets
    // LONGVARCHAR and other DBMSs get VARCHAR.
    if (parmType==CMPropertyTypes.BIBUS_NAVIGATIONPATHARRAY)
    {
        if ( parmValue == null )
        {
            if (CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX)
            {
                stmt.setNull(parmIdx, Types.LONGVARCHAR);
            }
            else
            {
                stmt.setNull(parmIdx, Types.VARCHAR);
            }
            return;
        }

        try
        {
            // The serializer is built with a null property here, whereas the ResultSet path passes
            // the property.
            CMDbStoreNavigationPathArraySerializer serializer=new CMDbStoreNavigationPathArraySerializer(null);
            parmValue = serializer.serialize(parmValue);

            if ( parmValue.getClass()==String.class )
            {
                CMDbStoreBindUtil.bindCLOBToPreparedStatement((String)parmValue, stmt, dbType, parmIdx);
                return;
            }

            throw new java.lang.IllegalStateException("Cannot bind navigation path array to statement");

        }catch( CMException ex )
        {
            // A CMException returns without setting this placeholder.
            return;
        }
    }

    // Same null handling and serializer contract as the navigation-path branch, using the
    // deployment-reference serializer with a null property.
    if (parmType==CMPropertyTypes.BIBUS_DEPLOYMENTREFERENCEARRAY)
    {
        if ( parmValue == null )
        {
            if (CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX)
            {
                stmt.setNull(parmIdx, Types.LONGVARCHAR);
            }
            else
            {
                stmt.setNull(parmIdx, Types.VARCHAR);
            }

            return;
        }

        try{

            CMDbStoreDeploymentReferenceArraySerializer serializer=new CMDbStoreDeploymentReferenceArraySerializer(null);
            parmValue = serializer.serialize(parmValue);

            if ( parmValue.getClass()==String.class )
            {
                CMDbStoreBindUtil.bindCLOBToPreparedStatement((String)parmValue, stmt, dbType, parmIdx);
                return;
            }

            throw new java.lang.IllegalStateException("Cannot bind deployment reference array to statement");

        }catch( CMException ex )
        {
            return;
        }
    }

    // A plain String binds a single placeholder as text. Anything else must be a
    // CMDbStoreLocalizedString and fills three placeholders in the same order as the generic
    // branch, but the text is set with an explicit SQL type that depends on the DBMS.
    if (parmType==CMPropertyTypes.BIBUS_MULTILINGUALSTRING
        || parmType==CMPropertyTypes.BIBUS_MULTILINGUALTOKEN)
    {
        if((parmValue != null) && (parmValue.getClass() == String.class))
        {
            if (CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX)
            {
                stmt.setObject(parmIdx, parmValue.toString(), Types.LONGVARCHAR);
            }
            else
            {
                stmt.setObject(parmIdx, parmValue.toString(), Types.VARCHAR);
            }
        }
        else
        {
            CMBasePropertyValue pValue = (CMBasePropertyValue)parmValue;
            CMDbStoreLocalizedString lString = (CMDbStoreLocalizedString) pValue;
            // A null value passes both casts, so this check is what reports it.
            if (lString == null)
                throw new IllegalStateException("Cannot set a multivalued property to null");

            stmt.setInt(parmIdx, ((CMDbStoreStringLocale)lString.getLocale()).getInternalID());
            if (CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX)
            {
                stmt.setObject(parmIdx+1, lString.getValue(), Types.LONGVARCHAR);
            }
            else
            {
                stmt.setObject(parmIdx+1, lString.getValue(), Types.VARCHAR);
            }
            stmt.setBoolean(parmIdx+2, lString.isDefault());

        }
        return;
    }

    // parmValue must be a String or null. Null or empty binds a NULL DOUBLE; otherwise
    // Double.parseDouble is used, so "2.5" binds 2.5 and unparsable text throws
    // NumberFormatException.
    if (parmType == CMPropertyTypes.XML_FLOAT)
    {
        dValue = (String)parmValue;
        if (dValue == null || dValue.length() == 0)
        {
            stmt.setNull(parmIdx, Types.DOUBLE);
        }
        else
        {
            stmt.setDouble(parmIdx, Double.parseDouble((String)parmValue));
        }
        return;
    }

    // Integer.parseInt turns "42" into 42; text outside the int range, such as "3000000000",
    // throws NumberFormatException instead of wrapping.
    if (parmType == CMPropertyTypes.XML_INT
        ||parmType == CMPropertyTypes.XML_POSITIVEINTEGER)
    {
        iValue = (String)parmValue;
        if (iValue == null || iValue.length() == 0)
        {
            stmt.setNull(parmIdx, Types.INTEGER);
        }
        else
        {
            stmt.setInt(parmIdx, Integer.parseInt(iValue));
        }
        return;
    }

    // The Java width follows the column type: BIGINT columns use long and all others use int. For
    // example, "3000000000" binds to a BIGINT column but throws NumberFormatException for an
    // INTEGER one.
    if (parmType == CMPropertyTypes.XML_NONNEGATIVEINTEGER)
    {
        iValue = (String)parmValue;
        if( iValue == null || iValue.length() == 0)
        {
            if( dbType == Types.BIGINT )
            {
                stmt.setNull(parmIdx, Types.BIGINT);
            }
            else
            {
                stmt.setNull(parmIdx, Types.INTEGER);
            }
        }
        else
        {
            if( dbType == Types.BIGINT )
            {
                stmt.setLong(parmIdx, Long.parseLong(iValue));
            }
            else
            {
                stmt.setInt(parmIdx, Integer.parseInt(iValue));
            }
        }
        return;
    }

    // A Timestamp is bound directly. A String is parsed by DateUtils, and the getUTCTime result
    // goes to the Timestamp(long) constructor, which takes milliseconds since the epoch. Values of
    // any other type fail the String cast.
    if (parmType == CMPropertyTypes.XML_DATETIME)
    {
        if ( parmValue != null && parmValue.getClass() == Timestamp.class )
        {
            stmt.setTimestamp(parmIdx, (Timestamp)parmValue);
        }
        else
        {
            String value = (String)parmValue;
            if(value == null || value.length() == 0)
            {
                stmt.setNull(parmIdx, Types.TIMESTAMP);
            }
            else
            {
                stmt.setTimestamp(parmIdx, new Timestamp(DateUtils.getUTCTime(DateUtils.parse((String)parmValue))));
            }
        }
        return;
    }

    // Same byte[] contract as the ResultSet path, through the PreparedStatement helper.
    if (parmType==CMPropertyTypes.BIBUS_POLICYARRAY
        || parmType==CMPropertyTypes.BIBUS_USERCAPABILITYPOLICYARRAY)
    {
        byte [] policyData = (byte[])parmValue;
        CMDbStoreBindUtil.bindBLOBToPreparedStatement(policyData, stmt, dbType, parmIdx);
        return;
    }

    // Null is allowed here, unlike the ResultSet path, and is bound in a way that depends on the
    // DBMS. Byte arrays and sized streams go to the matching BLOB helpers, and other types throw.
    if (parmType==CMPropertyTypes.XML_BASE64BINARY
                        || parmType==CMPropertyTypes.BIBUS_BASE64BINARYMIME)
    {
                        byte[] value;
         if( parmValue == null )
         {
          if (CMDbConnection.dbms_ == CMDbConnection.DBMS_SYBASE)
          {
           stmt.setBinaryStream(parmIdx,null,0);   // null BINARY with type must be properly synthesized
          }
          else
          {
                  stmt.setNull(parmIdx, Types.BLOB);
                }
         }
         else if( parmValue instanceof byte[] )
         {
                                value = (byte[])parmValue;
                                CMDbStoreBindUtil.bindBLOBToPreparedStatement(value, stmt, dbType, parmIdx);
                        }
                        else if (parmValue instanceof CMInputStreamWithSize )
         {
             CMDbStoreBindUtil.bindBLOBAsStreamToPreparedStatement((CMInputStreamWithSize)parmValue, stmt, dbType, parmIdx);
         }
                        else
                {
                        throw new java.lang.IllegalStateException("property is not one of the valid types");
                }
                return;

    }


    // Null binds a typed text NULL. Otherwise the retention-rule serializer must yield a String,
    // and a CMException returns without binding.
    if (parmType==CMPropertyTypes.BIBUS_RETENTIONRULEARRAY)
    {
        if ( parmValue == null )
        {
            if (CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX)
            {
                stmt.setNull(parmIdx, Types.LONGVARCHAR);
            }
            else
            {
                stmt.setNull(parmIdx, Types.VARCHAR);
            }

            return;
        }

        try
        {
            CMDbStoreRetentionRuleSerializer serializer=new CMDbStoreRetentionRuleSerializer();
            parmValue = serializer.serialize(parmValue);

            if ( parmValue.getClass()==String.class )
            {
                CMDbStoreBindUtil.bindCLOBToPreparedStatement((String)parmValue, stmt, dbType, parmIdx);
                return;
            }

            throw new java.lang.IllegalStateException("Cannot bind retention rule array to statement");

        }catch( CMException ex )
        {
            return;
        }
    }

    // Same contract as the retention-rule branch, using the repository-rule serializer.
    if (parmType==CMPropertyTypes.BIBUS_REPOSITORYRULEARRAY)
    {
        if ( parmValue == null )
        {
            if (CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX)
            {
                stmt.setNull(parmIdx, Types.LONGVARCHAR);
            }
            else
            {
                stmt.setNull(parmIdx, Types.VARCHAR);
            }

            return;
        }

        try
        {
            CMDbStoreRepositoryRuleSerializer serializer=new CMDbStoreRepositoryRuleSerializer();
            parmValue = serializer.serialize(parmValue);

            if ( parmValue.getClass()==String.class )
            {
                CMDbStoreBindUtil.bindCLOBToPreparedStatement((String)parmValue, stmt, dbType, parmIdx);
                return;
            }

            throw new java.lang.IllegalStateException("Cannot bind repository rule array to statement");

        }catch( CMException ex )
        {
            return;
        }
    }

    // Same contract as the ResultSet branch: parmValue must be a non-null CMNameValuePair, and
    // only its value is compressed into the BLOB.
    if (parmType==CMPropertyTypes.BIBUS_PARAMETERVALUEARRAY)
    {
        CMNameValuePair value = (CMNameValuePair)parmValue;
        byte[] data=null;
        if(value.getValue() != null)
        {
             try {
                 // a null value is left uncompressed and bound as null
                    data=CMStringUtils.compressUTF8String(value.getValue());
             }catch (IOException ioex)
             {

             }
        }
        CMDbStoreBindUtil.bindBLOBToPreparedStatement(data, stmt, dbType, parmIdx);
        return;
    }

    // The scalarBind rule is the same as in the ResultSet path, but here single values are
    // supported: numeric columns receive an object ID, and character columns receive the first
    // item as text.
    if (parmType==CMPropertyTypes.BIBUS_BASECLASSARRAY
                || parmType==CMPropertyTypes.BIBUS_STRINGARRAY
                || parmType==CMPropertyTypes.BIBUS_TOKENARRAY
                || parmType==CMPropertyTypes.BIBUS_EVENTTYPEENUMARRAY
                || parmType==CMPropertyTypes.BIBUS_UICOMPONENTENUMARRAY
                || parmType==CMPropertyTypes.BIBUS_ANYURIARRAY)
    {
            int size = 1;
            boolean scalarBind = false;
            if(maxOccurs == 1) {
                /* Max Occurs Is One - Only One Can Fit into the table */
                scalarBind = true;
            }
            else if (dbType == Types.NVARCHAR      ||
                    dbType == Types.VARCHAR       ||
                    dbType == Types.LONGVARCHAR   ||
                    dbType == Types.LONGNVARCHAR  ||
                    dbType == Types.DECIMAL       ||
                    dbType == Types.INTEGER) {
                    /* The Type Will Not Allow Additional Parameters To Be Stored */
                    scalarBind = true;
            }

            // scalarValue stays true when parmValue is neither an ArrayList nor a
            // CMArrayPropertyValue, meaning the object itself is the value.
            boolean scalarValue = true;
            if(parmValue != null) {
                if(parmValue.getClass() == ArrayList.class) {
                    ArrayList value = (ArrayList)parmValue;
                    size = value.size();
                    scalarValue = false;
                }
                else if(parmValue instanceof CMArrayPropertyValue) {
                    CMArrayPropertyValue value = (CMArrayPropertyValue)parmValue;
                    size = value.getSize();
                    scalarValue = false;
                }
            }

            // Null and empty arrays bind a typed text NULL instead of throwing, even when the
            // column is numeric.
            if(parmValue == null || size==0) {
                if (CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX) {
                    stmt.setNull(parmIdx, Types.LONGVARCHAR);
                }
                else {
                    stmt.setNull(parmIdx, Types.VARCHAR);
                }
                            return;
                }

            if(scalarBind) {
                if(dbType == Types.DECIMAL || dbType == Types.INTEGER) {
                    /* Numeric columns hold the object ID, resolved from a search path if needed */
                    int objectID = 0;
                    String searchPath=null;
                    Object firstValue;
                    if(parmValue.getClass() == ArrayList.class) {
                        firstValue = ((ArrayList)parmValue).get(0);
                    }
                    else if(scalarValue) {
                        firstValue = parmValue;
                    }
                    else {
                        firstValue = ((CMArrayPropertyValue)parmValue).getItem(0);
                    }

                    // An Integer item is used as the object ID directly; any other item's toString
                    // is treated as a search path and resolved by a store query.
                    if(firstValue.getClass() == Integer.class) {
                        objectID = ((Integer)firstValue).intValue();
                    }
                    else {
                        searchPath = firstValue.toString();
                    }

                    if(searchPath != null) {
                        CMStoreQueryResults results = null;
                        try
                        {
                            CMStoreXPath path = new CMStoreXPath(searchPath, 10);
                            CMStore store = CMExecutionContext.get().getStore();
                            // The query runs against the store of the current execution context
                            // with admin-query permission, and only the first result's object ID
                            // is read.
                            results = store.executeQuery(path, null, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);

                            if(results.next()) {
                                objectID = results.getObjectID();
                                results.reset();

                                /* No object yet: create a security proxy object for the account */
                                if(objectID == 0) {
                                    // When the first result's ID is 0 and the path's first step
                                    // carries a CAM ID, a security proxy account object is created
                                    // and its ID is used.
                                    String camID = path.getCAMIDFromFirstStep();
                                    if( camID != null)
                                        objectID = store.createSecurityProxyObject(camID, null, CMObjectClass.ACCOUNT, false, true);
                                }
                            }
                        } catch (Exception ex) {
                            /* Ignored for Search Path Errors */
                        } finally {
                            // Release happens in finally, so results are released even when the
                            // query or proxy creation throws; any such exception leaves objectID
                            // at its last value.
                            if(results != null) {
                                results.release();
                                results = null;
                            }
                        }
                    }
                    // An unresolved ID stays 0 and binds NULL with the column's own type. For
                    // example, a search path that matches nothing leaves next() false and binds
                    // NULL.
                    if(objectID != 0) {
                        stmt.setInt(parmIdx, objectID);
                    }
                    else {
                        stmt.setNull(parmIdx, dbType);
                    }
                }
                else {
                    /* This value is string based, store it as such */
                    if(!scalarValue) {
                        // A list bound to a single-value column keeps only its first item, so
                        // ["a", "b"] binds "a". The earlier size check ensures item 0 exists.
                        if(parmValue.getClass() == ArrayList.class) {
                            ArrayList value = (ArrayList)parmValue;
                            if (CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX)
                            {
                                stmt.setObject(parmIdx, value.get(0).toString(), Types.LONGVARCHAR);
                            }
                            else
                            {
                                stmt.setObject(parmIdx, value.get(0).toString(), Types.VARCHAR);
                            }
                        }
                        else {
                            CMArrayPropertyValue value = (CMArrayPropertyValue)parmValue;
                            if (CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX)
                            {
                                stmt.setObject(parmIdx, value.getItem(0).toString(), Types.LONGVARCHAR);
                            }
                            else
                            {
                                stmt.setObject(parmIdx, value.getItem(0).toString(), Types.VARCHAR);
                            }
                        }
                    }
                    else {
                        if (CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX)
                        {
                            stmt.setObject(parmIdx, parmValue.toString(), Types.LONGVARCHAR);
                        }
                        else
                        {
                            stmt.setObject(parmIdx, parmValue.toString(), Types.VARCHAR);
                        }
                    }
                }
            }
            else {
                /* The object has the ability to store an array of values, generate the list and return it */
                StringBuffer buffer = new StringBuffer(1024);
                // Lengths are String.length counts of UTF-16 units, so a character outside the
                // Basic Multilingual Plane counts as 2. Null items are skipped: ["a", null, "bc"]
                // becomes "1\na2\nbc".
                for(int i = 0; i < size; i++) {
                    Object item = (parmValue.getClass() == ArrayList.class) ? ((ArrayList)parmValue).get(i) : ((CMArrayPropertyValue)parmValue).getItem(i);
                    if(item != null) {
                        String elementStr = item.toString();
                        buffer.append(Integer.toString(elementStr.length()));
                        buffer.append('\n');
                        buffer.append(elementStr);
                    }
                }
                CMDbStoreBindUtil.bindCLOBToPreparedStatement(buffer.toString(), stmt, dbType, parmIdx);
            }
            return;
    }

    // Reached by types in none of the groups above, including the PowerPlay data-block array type.
    throw new java.lang.IllegalStateException("bindParameterToPreparedStatement unknown type");
}

}
