/*
 * Defines a fixed catalogue of schema types, each an immutable Type that pairs an XML namespace
 * with a type name and caches the UTF-8 bytes of that name and of a property type name. A Type may
 * link to a value type, which getValueType() hands back in its place. It may also link to an entry
 * type, whose presence alone makes it an array. Static constants build the catalogue in
 * declaration order, so every value or entry type exists before the constant that refers to it.
 * findType() picks one of two name-sorted tables by namespace string and binary-searches it by
 * name, while a separate identity-keyed map records the item type of arrays built without an entry
 * type.
 */
package com.norbevia.cm.properties;

import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.constants.CMSOAPConstants.XMLNamespace;
import com.norbevia.cm.util.CMStringUtils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static members. The constants, the unchecked-array map and the two search tables are
 * all filled during class initialization, in the textual order below, and that finishes before any
 * static method of the class can run.
 */
public class CMPropertyTypes
{
    /**
     *
     * The Type class represents a type. The type may be a base type or a array
     * type.
     *
     */
    public static final class Type
    {
        /**
         * Every other constructor ends up here, so this is the only place fields are set and the
         * byte forms are computed. Nothing writes a field afterwards, so a Type never changes once
         * built.
         */
        private Type(final XMLNamespace namespace, final String type,
                     final String propertyTypeName, final Type valueType,
                     final Type entryType)
        {
            namespace_ = namespace;
            typeName_ = type;
            baTypeName_ = CMStringUtils.getUTF8BytesFromString(typeName_);
            valueType_ = valueType;
            entryType_ = entryType;

            if (propertyTypeName != null) {
                propertyTypeName_ = propertyTypeName;
            } else {
                // Default property type name is the type name plus a fixed suffix: "string"
                // becomes "stringProp". XML_NMTOKEN passes "nmtokenProp" explicitly, so it does
                // not get the default "NMTOKENProp".
                propertyTypeName_ = typeName_ + "Prop";
            }

            // Computed after the fallback above, so the byte form always matches the final
            // property type name, whether given or defaulted.
            baPropertyTypeName_ = CMStringUtils.getUTF8BytesFromString(propertyTypeName_);
        }

        /**
         * Used for derived types: valueType is what getValueType() reports instead of this type,
         * and no entry type is set, so the result is never an array. A call with four arguments
         * whose third is a String or null, such as new Type(ns, "duration", null, XML_STRING),
         * lands here and not on the array constructor.
         */
        private Type(final XMLNamespace namespace, final String type,
                     final String propertyTypeName, final Type valueType)
        {
            this(namespace, type, propertyTypeName, valueType, null);
        }

        /**
         * The only public constructor. It builds a scalar whose value type is itself and whose
         * property type name is the default. Instances made this way are not in BIBUS_TYPES or
         * XML_TYPES. Type keeps Object's identity equality, so they never match a key of the
         * unchecked-array map, even with the same namespace and name as a constant.
         */
        public Type(final XMLNamespace namespace, final String type)
        {
            this(namespace, type, null, null, null);
        }

        /**
         * Builds an array type, because a non-null entryType is exactly what makes isArray() true.
         * Passing a Type as the third argument selects this overload: BIBUS_POLICYARRAY gets
         * BIBUS_POLICY as its entry type this way.
         */
        private Type(final XMLNamespace namespace, final String type,
                     final Type entryType)
        {
            this(namespace, type, null, null, entryType);
        }

        public XMLNamespace getNamespace()
        {
            return namespace_;
        }

        public String getName()
        {
            return typeName_;
        }

        /**
         * Returns the cached array itself, not a copy, so a caller that writes into it changes the
         * bytes every later caller of this constant sees.
         */
        public byte[] getNameBA()
        {
            return baTypeName_;
        }

        public String getPropertyTypeName()
        {
            return propertyTypeName_;
        }

        /**
         * Shares the stored array in the same way as getNameBA(); callers must treat it as
         * read-only.
         */
        public byte[] getPropertyTypeNameBA()
        {
            return baPropertyTypeName_;
        }

        /**
         * Follows the value-type link one step only, and the result is never null. XML_DURATION
         * yields XML_STRING, and a type with no link yields itself. XML_POSITIVEINTEGER yields
         * XML_INTEGER, which has no link of its own, so no longer chain exists among the
         * constants.
         */
        public Type getValueType()
        {
            if (valueType_ == null) {
                return this;
            } else {
                return valueType_;
            }
        }

        /**
         * Delegates to the namespace object, so a Type built with a null namespace throws
         * NullPointerException here and in getNamespacePrefixBA().
         */
        public String getNamespacePrefix()
        {
            return namespace_.getPrefix();
        }

        public byte[] getNamespacePrefixBA()
        {
            return namespace_.GetPrefixBA();
        }

        /**
         * Depends only on the entry type, not on the name. BIBUS_BASEPARAMETERASSIGNMENTARRAY and
         * the other unchecked arrays were built without one and report false, which is why their
         * item types live in BIBUS_UNCHECKEDARRAYS instead.
         */
        public boolean isArray()
        {
            return (entryType_ != null);
        }

        /**
         * Null for every type where isArray() is false, so test isArray() before using the result.
         */
        public Type getEntryType()
        {
            return entryType_;
        }

        /**
         * Exactly the negation of isArray(), so the unchecked arrays count as scalars here even
         * though their names end in Array.
         */
        public boolean isScalor()
        {
            return !isArray();
        }

        /**
         * Orders by name with String.compareTo, which is case-sensitive and puts uppercase letters
         * before lowercase ones. Each side may be a Type or a raw String, so findType() can
         * binary-search a Type table using a plain name as the key. Comparing "NCName" with
         * "anyType" gives a negative result, because 'N' sorts before 'a'.
         */
        private static final Comparator COMPARATOR = new Comparator()
        {
            public int compare(final Object lhs, final Object rhs)
            {
                if (lhs == rhs) {
                    return 0;
                }

                String lhsString = null;
                String rhsString = null;

                // Uses exact class checks. An argument that is neither a Type nor a String leaves
                // its string null, and the compareTo below then throws NullPointerException. A
                // null argument fails even earlier, on getClass().
                if (lhs.getClass() == CMPropertyTypes.Type.class) {
                    lhsString = ((CMPropertyTypes.Type)lhs).getName();
                } else if (lhs.getClass() == String.class) {
                    lhsString = (String)lhs;
                }

                if (rhs.getClass() == CMPropertyTypes.Type.class) {
                    rhsString = ((CMPropertyTypes.Type)rhs).getName();
                } else if (rhs.getClass() == String.class) {
                    rhsString = (String)rhs;
                }

                // Only names are compared; namespace, value type and entry type play no part. So
                // BIBUS_MULTILINGUALSTRING and BIBUS_MULTILINGUALSTRING_ST, which share the name
                // "multilingualString", compare as equal.
                return lhsString.compareTo(rhsString);
            }
        };

        /**
         * Written only by the constructor, so every constant is fixed once class initialization
         * has built it.
         */
        private XMLNamespace namespace_;
        private String typeName_;
        private byte[] baTypeName_;

        /**
         * Non-null only for array types, and set only through a constructor that takes an entry
         * type.
         */
        private Type entryType_;
        /**
         * Null means getValueType() reports the type itself.
         */
        private Type valueType_;

        /**
         * Holds either the explicit name given at construction or the type name with "Prop"
         * appended.
         */
        private String propertyTypeName_;
        private byte[] baPropertyTypeName_;
    }

    /**
     * Basic XML types
     */
    public final static Type XML_STRING = new Type(
            CMSOAPConstants.NS_XMLSCHEMA,
            "string");

    /**
     * Keeps the uppercase schema name but passes its own property type name, and reports
     * XML_STRING from getValueType().
     */
    public final static Type XML_NMTOKEN = new Type(
            CMSOAPConstants.NS_XMLSCHEMA,
            "NMTOKEN",
            "nmtokenProp",
            XML_STRING);

    public final static Type XML_TIME = new Type(
            CMSOAPConstants.NS_XMLSCHEMA,
            "time");


    public final static Type XML_BOOLEAN = new Type(
            CMSOAPConstants.NS_XMLSCHEMA,
            "boolean");

    public final static Type XML_FLOAT = new Type(
            CMSOAPConstants.NS_XMLSCHEMA,
            "float");

    public final static Type XML_INT = new Type(
            CMSOAPConstants.NS_XMLSCHEMA,
            "int");

    public final static Type XML_INTEGER = new Type(
            CMSOAPConstants.NS_XMLSCHEMA, "integer");

    public final static Type XML_DATETIME = new Type(
            CMSOAPConstants.NS_XMLSCHEMA,
            "dateTime");

    /**
     * getValueType() on this constant returns XML_STRING. getName() still returns "duration", and
     * its property type name stays the default "durationProp".
     */
    public final static Type XML_DURATION = new Type(
            CMSOAPConstants.NS_XMLSCHEMA,
            "duration",
            null,
            XML_STRING);

    public final static Type XML_LANGUAGE = new Type(
        CMSOAPConstants.NS_XMLSCHEMA,
        "language",
        null,
        XML_STRING);

    public final static Type XML_ANYURI = new Type(
            CMSOAPConstants.NS_XMLSCHEMA,
            "anyURI",
            null,
            XML_STRING);

    public final static Type XML_ANYTYPE = new Type(
            CMSOAPConstants.NS_XMLSCHEMA,
            "anyType",
            null,
            XML_STRING);

    /**
     * Links to XML_INTEGER rather than XML_STRING, so getValueType() yields the integer type;
     * XML_NONNEGATIVEINTEGER below does the same.
     */
    public final static Type XML_POSITIVEINTEGER = new Type(
        CMSOAPConstants.NS_XMLSCHEMA,
        "positiveInteger",
        null,
        XML_INTEGER);

    public final static Type XML_BASE64BINARY = new Type(
            CMSOAPConstants.NS_XMLSCHEMA,"base64Binary");

    public final static Type XML_DECIMAL = new Type(
            CMSOAPConstants.NS_XMLSCHEMA,
            "decimal");

    public final static Type XML_NONNEGATIVEINTEGER = new Type(
        CMSOAPConstants.NS_XMLSCHEMA,
        "nonNegativeInteger",
        null,
        XML_INTEGER);

    public final static Type XML_TOKEN = new Type(
            CMSOAPConstants.NS_XMLSCHEMA,
            "token",
            null,
            XML_STRING);

    /**
     * Like XML_NMTOKEN, passes an explicit property type name, "ncnameProp", instead of the
     * default "NCNameProp", and reports XML_STRING as its value type.
     */
    public final static Type XML_NCNAME = new Type(
            CMSOAPConstants.NS_XMLSCHEMA,
            "NCName",
            "ncnameProp",
            XML_STRING);

    /**
     * Base Bibus classes
     */
    public final static Type BIBUS_POLICY = new Type(
        CMSOAPConstants.NS_CM,
        "policy");

    /**
     * The Type third argument picks the array constructor, so isArray() is true and getEntryType()
     * returns BIBUS_POLICY, which must be declared earlier for this reference to compile.
     */
    public final static Type BIBUS_POLICYARRAY = new Type(
        CMSOAPConstants.NS_CM,
        "policyArray",
        BIBUS_POLICY);

    public final static Type BIBUS_USERCAPABILITYPOLICY = new Type(
        CMSOAPConstants.NS_CM,
        "userCapabilityPolicy");

    public final static Type BIBUS_USERCAPABILITYPOLICYARRAY = new Type(
        CMSOAPConstants.NS_CM,
        "userCapabilityPolicyArray",
        BIBUS_USERCAPABILITYPOLICY);

    public final static Type BIBUS_RETENTIONRULE = new Type(
        CMSOAPConstants.NS_CM,
        "retentionRule");

    public final static Type BIBUS_RETENTIONRULEARRAY = new Type(
        CMSOAPConstants.NS_CM,
        "retentionRuleArray",
        BIBUS_RETENTIONRULE);

    public final static Type BIBUS_REPOSITORYRULE = new Type(
            CMSOAPConstants.NS_CM,
            "repositoryRule");

    public final static Type BIBUS_REPOSITORYRULEARRAY = new Type(
            CMSOAPConstants.NS_CM,
            "repositoryRuleArray",
            BIBUS_REPOSITORYRULE);

    /**
     * An array whose entry type is the schema constant XML_STRING rather than a constant of this
     * group; getNamespace() still returns the array's own namespace.
     */
    public final static Type BIBUS_STRINGARRAY = new Type(
        CMSOAPConstants.NS_CM,
        "stringArray",
        XML_STRING);

    public final static Type BIBUS_BASECLASS = new Type(
        CMSOAPConstants.NS_CM,
        "baseClass");

    public final static Type BIBUS_NIL = new Type(
            CMSOAPConstants.NS_CM,
            "nil");

    public final static Type BIBUS_BASECLASSARRAY = new Type(
        CMSOAPConstants.NS_CM,
        "baseClassArray",
        BIBUS_BASECLASS);

    public final static Type BIBUS_ANCESTORINFO = new Type(
        CMSOAPConstants.NS_CM,
        "ancestorInfo");

    public final static Type BIBUS_ANCESTORINFOARRAY = new Type(
        CMSOAPConstants.NS_CM,
        "ancestorInfoArray",
        BIBUS_ANCESTORINFO);

    public final static Type BIBUS_NMTOKENARRAY = new Type(
        CMSOAPConstants.NS_CM,
        "nmtokenArray",
        XML_STRING);

    /**
     * Misc Classes
     */
    public final static Type BIBUS_CLASSENUM = new Type(
        CMSOAPConstants.NS_CM,
        "classEnum");

    public final static Type BIBUS_BASEPARAMETERASSIGNMENT = new Type(
        CMSOAPConstants.NS_CM,
        "baseParameterAssignment");

    /**
     * Built without an entry type, so isArray() is false. Its item type,
     * BIBUS_BASEPARAMETERASSIGNMENT, is recorded only in the unchecked-array map.
     */
    public final static Type BIBUS_BASEPARAMETERASSIGNMENTARRAY = new Type(
            CMSOAPConstants.NS_CM,"baseParameterAssignmentArray");

    public final static Type BIBUS_PARAMETERVALUE = new Type(
        CMSOAPConstants.NS_CM,
        "parameterValue");

    public final static Type BIBUS_PARMVALUEITEM = new Type(
        CMSOAPConstants.NS_CM,
        "parmValueItem");

    public final static Type BIBUS_SIMPLEPARMVALUEITEM = new Type(
        CMSOAPConstants.NS_CM,
        "simpleParmValueItem");

    public final static Type BIBUS_BOUNDRANGEPARMVALUEITEM =
        new Type(CMSOAPConstants.NS_CM, "boundRangeParmValueItem");

    public final static Type BIBUS_UNBOUNDEDSTARTRANGEPARMVALUEITEM =
        new Type(CMSOAPConstants.NS_CM, "unboundedStartRangeParmValueItem");

    public final static Type BIBUS_UNBOUNDEDENDRANGEPARMVALUEITEM =
        new Type(CMSOAPConstants.NS_CM, "unboundedEndRangeParmValueItem");

    public final static Type BIBUS_HIERARCHICALPARMVALUEITEM =
        new Type(CMSOAPConstants.NS_CM, "hierarchicalParmValueItem");

    public final static Type BIBUS_PARAMETERVALUEARRAY = new Type(
        CMSOAPConstants.NS_CM,
        "parameterValueArray",
        BIBUS_PARAMETERVALUE);

    public final static Type BIBUS_RUNOPTION = new Type(
        CMSOAPConstants.NS_CM,
        "runOption");

    public final static Type BIBUS_RUNOPTIONARRAY = new Type(
        CMSOAPConstants.NS_CM,
        "runOptionArray",
        BIBUS_RUNOPTION);

    public final static Type BIBUS_DEPLOYMENTOPTION = new Type(
            CMSOAPConstants.NS_CM,
            "deploymentOption");

    public final static Type BIBUS_DEPLOYMENTOPTIONARRAY = new Type(
            CMSOAPConstants.NS_CM,
            "deploymentOptionArray",
            BIBUS_DEPLOYMENTOPTION);

    public final static Type BIBUS_DEPLOYMENTREFERENCE = new Type(
            CMSOAPConstants.NS_CM,
            "deploymentReference");

    public final static Type BIBUS_DEPLOYMENTREFERENCEARRAY = new Type(
            CMSOAPConstants.NS_CM,
            "deploymentReferenceArray",
            BIBUS_DEPLOYMENTREFERENCE);

    public final static Type BIBUS_METADATAMODELITEMNAME = new Type(
            CMSOAPConstants.NS_CM,
            "metadataModelItemName");

    /**
     * Another array built without an entry type; its item type BIBUS_METADATAMODELITEMNAME comes
     * only from getUncheckedArrayItemType().
     */
    public final static Type BIBUS_METADATAMODELITEMNAMEARRAY = new Type(
            CMSOAPConstants.NS_CM,
            "metadataModelItemNameArray");

    /**
     * Scalar form of the multilingual string. It is not listed in BIBUS_TYPES, so findType() never
     * returns it; it is reached through BIBUS_MULTILINGUALSTRING.getEntryType().
     */
    public final static Type BIBUS_MULTILINGUALSTRING_ST = new Type(
        CMSOAPConstants.NS_CM,
        "multilingualString");

    /**
     * Same namespace and name as the scalar above, but built as an array of it. findType() with
     * "multilingualString" returns this array form, and BIBUS_MULTILINGUALTOKEN below follows the
     * same pattern.
     */
    public final static Type BIBUS_MULTILINGUALSTRING = new Type(
        CMSOAPConstants.NS_CM,
        "multilingualString",
        BIBUS_MULTILINGUALSTRING_ST);

    public final static Type BIBUS_MULTILINGUALTOKEN_ST = new Type(
        CMSOAPConstants.NS_CM,
        "multilingualToken");

    public final static Type BIBUS_MULTILINGUALTOKEN = new Type(
        CMSOAPConstants.NS_CM,
        "multilingualToken",
        BIBUS_MULTILINGUALTOKEN_ST);

    public final static Type BIBUS_GOVERNOR = new Type(
        CMSOAPConstants.NS_CM,
        "governor");

    public final static Type BIBUS_GOVERNORARRAY = new Type(
        CMSOAPConstants.NS_CM,
        "governorArray",
        BIBUS_GOVERNOR);

    public final static Type BIBUS_LOCALEMAPENTRY = new Type(
        CMSOAPConstants.NS_CM,
        "localeMapEntry");

    public final static Type BIBUS_LOCALEMAPENTRYARRAY = new Type(
        CMSOAPConstants.NS_CM,
        "localeMapEntryArray",
        BIBUS_LOCALEMAPENTRY);

    public final static Type BIBUS_NAVIGATIONPATH = new Type(
        CMSOAPConstants.NS_CM,
        "navigationPath");

    public final static Type BIBUS_NAVIGATIONPATHARRAY = new Type(
        CMSOAPConstants.NS_CM,
        "navigationPathArray",
        BIBUS_NAVIGATIONPATH);

    public final static Type BIBUS_LOCALE = new Type(
        CMSOAPConstants.NS_CM,
        "locale");

    public final static Type BIBUS_LOCALEARRAY = new Type(
        CMSOAPConstants.NS_CM,
        "localeArray",
        BIBUS_LOCALE);

    public final static Type BIBUS_TIMEZONE = new Type(
        CMSOAPConstants.NS_CM,
        "timeZone");

    public final static Type BIBUS_TIMEZONEARRAY = new Type(
        CMSOAPConstants.NS_CM,
        "timeZoneArray",
        BIBUS_TIMEZONE);

    public final static Type BIBUS_TOKENARRAY = new Type(
        CMSOAPConstants.NS_CM,
        "tokenArray",
        XML_STRING);

    public final static Type BIBUS_LANGUAGEARRAY = new Type(
        CMSOAPConstants.NS_CM,
        "languageArray",
        XML_STRING);

    /**
     * A MIME variant: the four-argument constructor makes getValueType() return XML_STRING, and
     * isArray() is false.
     */
    public final static Type BIBUS_ANYTYPEMIME = new Type(
            CMSOAPConstants.NS_CM,
            "anyTypeMIME",
            null,
            XML_STRING);

    /**
     * getValueType() leads from this constant to XML_BASE64BINARY, and its property type name is
     * the default "base64BinaryMIMEProp".
     */
    public final static Type BIBUS_BASE64BINARYMIME = new Type(
            CMSOAPConstants.NS_CM,
            "base64BinaryMIME",
            null,
            XML_BASE64BINARY);

    /**
     * Enums
     */
    public final static Type BIBUS_RUNNINGSTATEENUM = new Type(
        CMSOAPConstants.NS_CM,
        "runningStateEnum");

    public final static Type BIBUS_USERCAPABILITYENUM = new Type(
        CMSOAPConstants.NS_CM,
        "userCapabilityEnum");

    public final static Type BIBUS_USERCAPABILITYENUMARRAY = new Type(
        CMSOAPConstants.NS_CM,
        "userCapabilityEnumArray",
        BIBUS_USERCAPABILITYENUM);

    public final static Type BIBUS_DEPLOYMENTSTATUSENUM = new Type(
        CMSOAPConstants.NS_CM,
        "deploymentStatusEnum");

    public final static Type BIBUS_FAULTDETAIL = new Type(
        CMSOAPConstants.NS_CM,
        "faultDetail");

    public final static Type BIBUS_FAULTDETAILARRAY = new Type(
        CMSOAPConstants.NS_CM,
        "faultDetailArray");

    public final static Type BIBUS_FAULTDETAILMESSAGE = new Type(
        CMSOAPConstants.NS_CM,
        "faultDetailMessage");

    public final static Type BIBUS_LOADBALANCINGMODEENUM = new Type(
        CMSOAPConstants.NS_CM,
        "loadBalancingModeEnum");

    public final static Type BIBUS_GUID = new Type(
        CMSOAPConstants.NS_CM,
        "guid");

    public final static Type BIBUS_DATASOURCECOMMANDBLOCK = new Type(
        CMSOAPConstants.NS_CM,
        "dataSourceCommandBlock");

    public final static Type BIBUS_BASEREPORTACTIONENUM = new Type(
        CMSOAPConstants.NS_CM,
        "baseReportActionEnum");

    public final static Type BIBUS_BASEPOWERPLAY8REPORTACTIONENUM = new Type(
        CMSOAPConstants.NS_CM,
        "basePowerPlay8ReportActionEnum");

    public final static Type BIBUS_POWERPLAY8OUTPUTFORMATENUM = new Type(
        CMSOAPConstants.NS_CM,
        "powerPlay8OutputFormatEnum");

    public final static Type BIBUS_POWERPLAY8OUTPUTFORMATENUMARRAY =
        new Type(
            CMSOAPConstants.NS_CM,
            "powerPlay8OutputFormatEnumArray",
            BIBUS_POWERPLAY8OUTPUTFORMATENUM);

    public final static Type BIBUS_POWERPLAYDATABLOCK = new Type(
        CMSOAPConstants.NS_CM,
        "powerPlayDataBlock");

    public final static Type BIBUS_POWERPLAYDATABLOCKARRAY = new Type(
        CMSOAPConstants.NS_CM,
        "powerPlayDataBlockArray",
        BIBUS_POWERPLAYDATABLOCK);

    public final static Type BIBUS_POWERPLAYOPTION = new Type(
        CMSOAPConstants.NS_CM,
        "powerPlayOption");

    public final static Type BIBUS_POWERPLAYOPTIONARRAY = new Type(
        CMSOAPConstants.NS_CM,
        "powerPlayOptionArray",
        BIBUS_POWERPLAYOPTION);

    public final static Type BIBUS_POWERPLAYREPORTACTIONENUM = new Type(
        CMSOAPConstants.NS_CM,
        "powerPlayReportActionEnum");

    public final static Type BIBUS_EVENTTYPEENUM = new Type(
        CMSOAPConstants.NS_CM,"eventTypeEnum");

    public final static Type BIBUS_EVENTTYPEENUMARRAY = new Type(
        CMSOAPConstants.NS_CM,
        "eventTypeEnumArray",
        BIBUS_EVENTTYPEENUM);

    public final static Type BIBUS_QUERYSPECIFICATION = new Type(
        CMSOAPConstants.NS_CM,
        "querySpecification");

    public final static Type BIBUS_OPTION = new Type(
            CMSOAPConstants.NS_CM,
            "option");

    public final static Type BIBUS_OPTIONARRAY = new Type(
            CMSOAPConstants.NS_CM,
            "optionArray",
            BIBUS_OPTION);


    public final static Type BIBUS_XMLENCODEDXML = new Type(
        CMSOAPConstants.NS_CM,
        "xmlEncodedXML");

    public final static Type BIBUS_INSTALLEDCOMPONENTENUM = new Type(
        CMSOAPConstants.NS_CM,
        "installedComponentEnum");

    public final static Type BIBUS_SEVERITYENUM = new Type(
            CMSOAPConstants.NS_CM,
            "severityEnum");

    public final static Type BIBUS_AUDITLEVELENUM = new Type(
            CMSOAPConstants.NS_CM,
            "auditLevelEnum");

    public final static Type BIBUS_SYSTEMMETRICENUM = new Type(
            CMSOAPConstants.NS_CM,
            "systemMetricEnum");

    public final static Type BIBUS_PACKAGEACTIONENUM = new Type(
        CMSOAPConstants.NS_CM,"packageActionEnum");

    public final static Type BIBUS_UICOMPONENTENUM = new Type(
        CMSOAPConstants.NS_CM,
        "uiComponentEnum");

    public final static Type BIBUS_UICOMPONENTENUMARRAY = new Type(
        CMSOAPConstants.NS_CM,
        "uiComponentEnumArray",
        BIBUS_UICOMPONENTENUM);

    public final static Type BIBUS_DATAINTEGRATIONSERVICESPECIFICATION =
        new Type(CMSOAPConstants.NS_CM, "dataIntegrationServiceSpecification");

    public final static Type BIBUS_SEARCHPATHSINGLEOBJECT = new Type(
        CMSOAPConstants.NS_CM,
        "searchPathSingleObject");

    public final static Type BIBUS_ROUTINGTABLEENTRY = new Type(
        CMSOAPConstants.NS_CM,
        "routingTableEntry");

    /**
     * Registered in the unchecked-array map with BIBUS_ROUTINGTABLEENTRY as its item type, since
     * it has no entry type of its own.
     */
    public final static Type BIBUS_ROUTINGTABLEENTRYARRAY = new Type(
        CMSOAPConstants.NS_CM,
        "routingTableEntryArray");

    public final static Type BIBUS_PLANNINGTASKSERVICESPECIFICATION =
        new Type( CMSOAPConstants.NS_CM, "planningTaskServiceSpecification");

    public final static Type BIBUS_PLANNINGSTATEENUM = new Type(
        CMSOAPConstants.NS_CM,
        "planningStateEnum");

    public final static Type BIBUS_PDFCHARACTERENCODINGENUM = new Type(
        CMSOAPConstants.NS_CM,
        "pdfCharacterEncodingEnum");

    public final static Type BIBUS_PDFCOMPRESSIONTYPEENUM = new Type(
        CMSOAPConstants.NS_CM,
        "pdfCompressionTypeEnum");

    public final static Type BIBUS_PDFFONTEMBEDDINGENUM = new Type(
        CMSOAPConstants.NS_CM,
        "pdfFontEmbeddingEnum");

    public final static Type BIBUS_INDEXUPDATESERVICESERVICESPECIFICATION =
        new Type(CMSOAPConstants.NS_CM, "indexUpdateServiceSpecification");

    public final static Type BIBUS_GATEWAYMAPPING = new Type(
        CMSOAPConstants.NS_CM,"gatewayMapping");

    public final static Type BIBUS_BASEROLAPCUBECONFIGURATION = new Type(
        CMSOAPConstants.NS_CM, "baseROLAPCubeConfiguration");

    public final static Type BIBUS_GATEWAYMAPPINGARRAY = new Type(
        CMSOAPConstants.NS_CM,
        "gatewayMappingArray");

    public final static Type BIBUS_BASEROLAPCUBECONFIGURATIONARRAY = new Type(
        CMSOAPConstants.NS_CM,
        "baseROLAPCubeConfigurationArray");

    /**
     * Uses NS_BIBUS rather than NS_CM, so getNamespace() and the prefix getters come from that
     * constant. Its array form is still listed in BIBUS_TYPES, because findType() picks a table by
     * the namespace string alone.
     */
    public final static Type BIBUS_STRINGMAPENTRY = new Type(
        CMSOAPConstants.NS_BIBUS,
        "stringMapEntry");

    public final static Type BIBUS_STRINGMAPENTRYARRAY = new Type(
        CMSOAPConstants.NS_BIBUS,
        "stringMapEntryArray",
        BIBUS_STRINGMAPENTRY);

    public final static Type BIBUS_AGENTOUTPUTENUM = new Type(
        CMSOAPConstants.NS_CM,"agentOutputEnum");

    public final static Type BIBUS_BASEAGENTDEFINITIONACTIONENUM =
        new Type(CMSOAPConstants.NS_CM, "baseAgentDefinitionActionEnum");


    public final static Type BIBUS_DATAMOVEMENTSERVICESPECIFICATION =
        new Type(CMSOAPConstants.NS_CM, "dataMovementServiceSpecification");

    public final static Type BIBUS_PLANNINGADMINISTRATIONCONSOLESERVICESPECIFICATION =
        new Type(CMSOAPConstants.NS_CM,
                 "planningAdministrationConsoleServiceSpecification");

    public final static Type BIBUS_MIGRATIONSERVICESPECIFICATION = new Type(
        CMSOAPConstants.NS_CM,
        "migrationServiceSpecification");

    public final static Type BIBUS_RUNCONDITIONENUM = new Type(
            CMSOAPConstants.NS_CM,
            "runConditionEnum");

    public final static Type BIBUS_REPORTDATASERVICESPECIFICATION = new Type(
        CMSOAPConstants.NS_CM,
        "reportDataServiceSpecification");

    public final static Type BIBUS_POWERPLAYSERVICESPECIFICATION = new Type(
        CMSOAPConstants.NS_CM,
        "powerPlayServiceSpecification");

    public final static Type BIBUS_POWERPLAYSERVICEREPORTSPECIFICATION =
        new Type(CMSOAPConstants.NS_CM, "powerPlayServiceReportSpecification");

    /**
     * Its value type is another constant of this class, BIBUS_XMLENCODEDXML, so getValueType()
     * stays within this group.
     */
    public final static Type BIBUS_XMLENCODEDXMLMIME = new Type(
            CMSOAPConstants.NS_CM,
            "xmlEncodedXMLMIME",
            null,
            BIBUS_XMLENCODEDXML);

    public final static Type BIBUS_ADDRESSSMTP = new Type(
            CMSOAPConstants.NS_CM, "addressSMTP");

    public final static Type BIBUS_SIZEINFO = new Type(
            CMSOAPConstants.NS_CM,
            "sizeInfo");

    public final static Type BIBUS_SIZEINFOARRAY = new Type(
            CMSOAPConstants.NS_CM,
            "sizeInfoArray",
            BIBUS_SIZEINFO);

    public final static Type BIBUS_URIVALUE = new Type(
            CMSOAPConstants.NS_CM,
            "uriValue");

    public final static Type BIBUS_URIVALUEARRAY = new Type(
            CMSOAPConstants.NS_CM,
            "uriValueArray");

    public final static Type BIBUS_REPORTSERVICEDRILLTHROUGHSPECIFICATION =
        new Type(CMSOAPConstants.NS_CM, "reportServiceDrillThroughSpecification");

    public final static Type BIBUS_SOFTWAREEDITION =
        new Type(CMSOAPConstants.NS_CM, "softwareEdition");

    /**
     * Has no entry type; BIBUS_SOFTWAREEDITION is paired with it in the unchecked-array map.
     */
    public final static Type BIBUS_SOFTWAREEDITIONARRAY =
        new Type(CMSOAPConstants.NS_CM, "softwareEditionArray");

    /**
     * Its Type third argument selects the array constructor, making it an array of XML_STRING.
     */
    public final static Type BIBUS_ANYURIARRAY = new Type(
        CMSOAPConstants.NS_CM, "anyURIArray", XML_STRING);

    public final static Type BIBUS_TENANTINFO = new Type(
            CMSOAPConstants.NS_CM, "tenantInfo");

    /**
     * Unchecked Arrays support - These arrays of a known type can not be
     * checked. The following allow enumeration of these "unchecked arrays".
     */
    public static boolean isUncheckedArrayType(final Type type)
    {
        // Looks up by identity, since Type keeps Object's equals and hashCode. Only the seven
        // constants registered in the static block below answer true, and a separately built Type
        // with the same namespace and name answers false.
        return BIBUS_UNCHECKEDARRAYS.containsKey(type);
    }

    public static Type getUncheckedArrayItemType(final Type uncheckedArrayType)
    {
        // Returns null for any type not registered, including ordinary arrays such as
        // BIBUS_POLICYARRAY, whose item type comes from getEntryType() instead.
        return BIBUS_UNCHECKEDARRAYS.get(uncheckedArrayType);
    }

    /**
     * Maps each unchecked array constant to its item constant. It is filled once in the static
     * block and only read after that.
     */
    private static final Map<Type, Type> BIBUS_UNCHECKEDARRAYS =
        new HashMap<Type, Type>(7);

    /**
     * Returns null when the namespace matches neither literal URI, or when no table entry has
     * exactly the given name. The match is case-sensitive, so "String" does not find XML_STRING. A
     * null name makes the comparator throw.
     */
    public static Type findType(final String namespace, final String type)
    {
        Type[] typeList = null;
        // Assume namespace != null

        if (namespace.equals("http://developer.norbevia.com/schemas/bibus/3/")) {
            // The table is chosen only by comparing this literal with the namespace string; the
            // namespace field of each Type is never consulted.
            typeList = BIBUS_TYPES;
        } else if (namespace.equals("http://www.w3.org/2001/XMLSchema")) {
            typeList = XML_TYPES;
        }

        if (typeList != null) {
            // Arrays.binarySearch needs the table in the comparator's order; if it is not, a name
            // that is present can be missed and null returned. A negative result means the name is
            // absent.
            int loc = Arrays.binarySearch(typeList, type, Type.COMPARATOR);
            if (loc >= 0) {
                return typeList[loc];
            }
        }
        return null;
    }

    /**
     * Static initializers run in textual order, so this block runs after the map field above is
     * created and after every constant it puts exists. Moving it above the map declaration would
     * be an illegal forward reference and fail to compile.
     */
    static
    {
        BIBUS_UNCHECKEDARRAYS.put(
            BIBUS_BASEPARAMETERASSIGNMENTARRAY,
            BIBUS_BASEPARAMETERASSIGNMENT);
        BIBUS_UNCHECKEDARRAYS.put(
                BIBUS_METADATAMODELITEMNAMEARRAY, BIBUS_METADATAMODELITEMNAME);
        BIBUS_UNCHECKEDARRAYS.put(
                BIBUS_ROUTINGTABLEENTRYARRAY, BIBUS_ROUTINGTABLEENTRY);
        BIBUS_UNCHECKEDARRAYS.put(
                BIBUS_GATEWAYMAPPINGARRAY, BIBUS_GATEWAYMAPPING);
        BIBUS_UNCHECKEDARRAYS.put(
            BIBUS_URIVALUEARRAY, BIBUS_URIVALUE);
        BIBUS_UNCHECKEDARRAYS.put(
                BIBUS_SOFTWAREEDITIONARRAY, BIBUS_SOFTWAREEDITION);
        // Seventh and last entry; each key here was built with the two-argument constructor, which
        // is why it needs this mapping.
        BIBUS_UNCHECKEDARRAYS.put(
                BIBUS_BASEROLAPCUBECONFIGURATIONARRAY, 
                BIBUS_BASEROLAPCUBECONFIGURATION);
    }


    /**
     * Type Tables - These may be searched via the findType() method
     */
    private static final Type[] BIBUS_TYPES = new Type[] {
            BIBUS_ADDRESSSMTP,
            BIBUS_AGENTOUTPUTENUM,
            BIBUS_ANCESTORINFOARRAY,
            BIBUS_ANYTYPEMIME,
            BIBUS_ANYURIARRAY,
            BIBUS_AUDITLEVELENUM,
            BIBUS_BASE64BINARYMIME,
            BIBUS_BASEAGENTDEFINITIONACTIONENUM,
            BIBUS_BASECLASSARRAY,
            BIBUS_BASEPARAMETERASSIGNMENT,
            BIBUS_BASEPARAMETERASSIGNMENTARRAY,
            BIBUS_BASEPOWERPLAY8REPORTACTIONENUM,
            BIBUS_BASEROLAPCUBECONFIGURATION,
            BIBUS_BASEROLAPCUBECONFIGURATIONARRAY,
            BIBUS_BASEREPORTACTIONENUM,
            BIBUS_CLASSENUM,
            BIBUS_DATAINTEGRATIONSERVICESPECIFICATION,
            BIBUS_DATAMOVEMENTSERVICESPECIFICATION,
            BIBUS_DATASOURCECOMMANDBLOCK,
            BIBUS_DEPLOYMENTOPTIONARRAY,
            BIBUS_DEPLOYMENTREFERENCEARRAY,
            BIBUS_DEPLOYMENTSTATUSENUM,
            BIBUS_EVENTTYPEENUMARRAY,
            BIBUS_FAULTDETAILARRAY,
            BIBUS_GATEWAYMAPPING,
            BIBUS_GATEWAYMAPPINGARRAY,
            BIBUS_GOVERNORARRAY,
            BIBUS_GUID,
            BIBUS_INDEXUPDATESERVICESERVICESPECIFICATION,
            BIBUS_INSTALLEDCOMPONENTENUM,
            BIBUS_LANGUAGEARRAY,
            BIBUS_LOADBALANCINGMODEENUM,
            BIBUS_LOCALEARRAY,
            BIBUS_LOCALEMAPENTRYARRAY,
            BIBUS_METADATAMODELITEMNAME,
            BIBUS_METADATAMODELITEMNAMEARRAY,
            BIBUS_MIGRATIONSERVICESPECIFICATION,
            BIBUS_MULTILINGUALSTRING,
            BIBUS_MULTILINGUALTOKEN,
            BIBUS_NAVIGATIONPATHARRAY,
            BIBUS_NMTOKENARRAY,
            BIBUS_OPTION,
            BIBUS_OPTIONARRAY,
            BIBUS_PACKAGEACTIONENUM,
            BIBUS_PARAMETERVALUEARRAY,
            BIBUS_PDFCHARACTERENCODINGENUM,
            BIBUS_PDFCOMPRESSIONTYPEENUM,
            BIBUS_PDFFONTEMBEDDINGENUM,
            BIBUS_PLANNINGADMINISTRATIONCONSOLESERVICESPECIFICATION,
            BIBUS_PLANNINGSTATEENUM,
            BIBUS_PLANNINGTASKSERVICESPECIFICATION,
            BIBUS_POLICYARRAY,
            BIBUS_POWERPLAY8OUTPUTFORMATENUMARRAY,
            BIBUS_POWERPLAYDATABLOCKARRAY,
            BIBUS_POWERPLAYOPTION,
            BIBUS_POWERPLAYOPTIONARRAY,
            BIBUS_POWERPLAYREPORTACTIONENUM,
            BIBUS_POWERPLAYSERVICESPECIFICATION,
            BIBUS_QUERYSPECIFICATION,
            BIBUS_REPORTDATASERVICESPECIFICATION,
            BIBUS_REPORTSERVICEDRILLTHROUGHSPECIFICATION,
            BIBUS_REPOSITORYRULEARRAY,
            BIBUS_RETENTIONRULEARRAY,
            BIBUS_ROUTINGTABLEENTRY,
            BIBUS_ROUTINGTABLEENTRYARRAY,
            BIBUS_RUNCONDITIONENUM,
            BIBUS_RUNOPTIONARRAY,
            BIBUS_RUNNINGSTATEENUM,
            BIBUS_SEARCHPATHSINGLEOBJECT,
            BIBUS_SEVERITYENUM,
            BIBUS_SIZEINFO,
            BIBUS_SIZEINFOARRAY,
            BIBUS_SOFTWAREEDITION,
            BIBUS_SOFTWAREEDITIONARRAY,
            BIBUS_STRINGARRAY,
            BIBUS_STRINGMAPENTRYARRAY,
            BIBUS_SYSTEMMETRICENUM,
            BIBUS_TIMEZONEARRAY,
            BIBUS_TOKENARRAY,
            BIBUS_UICOMPONENTENUM,
            BIBUS_UICOMPONENTENUMARRAY,
            BIBUS_URIVALUE,
            BIBUS_URIVALUEARRAY,
            BIBUS_USERCAPABILITYENUM,
            BIBUS_USERCAPABILITYENUMARRAY,
            BIBUS_USERCAPABILITYPOLICYARRAY,
            BIBUS_XMLENCODEDXML,
            BIBUS_XMLENCODEDXMLMIME
       };

    /**
     * Both tables must stay in ascending String.compareTo order of names for findType(). That
     * order is case-sensitive, so here NCName and NMTOKEN come before anyType. In BIBUS_TYPES the
     * same rule puts baseROLAPCubeConfiguration before baseReportActionEnum, because 'O' sorts
     * before 'e', and runOptionArray before runningStateEnum. A new constant must be inserted at
     * its sorted position, not appended. This table lists all eighteen XML_ constants.
     */
    private static final Type[] XML_TYPES = new Type[] {
            XML_NCNAME,
            XML_NMTOKEN,
            XML_ANYTYPE,
            XML_ANYURI,
            XML_BASE64BINARY,
            XML_BOOLEAN,
            XML_DATETIME,
            XML_DECIMAL,
            XML_DURATION,
            XML_FLOAT,
            XML_INT,
            XML_INTEGER,
            XML_LANGUAGE,
            XML_NONNEGATIVEINTEGER,
            XML_POSITIVEINTEGER,
            XML_STRING,
            XML_TIME,
            XML_TOKEN
        };
}
