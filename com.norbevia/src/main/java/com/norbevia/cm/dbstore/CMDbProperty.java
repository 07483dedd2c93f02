/*
 * Builds the database-backed definition of one content-store property from a parsed XML
 * definition, then binds it to real table columns. Each public constructor runs initialize, which
 * reads attributes, the column mapping, enumerations, references, subproperties and an index
 * property. It then runs validateDatabaseParameters, which reads JDBC column metadata, derives one
 * base SQL type and picks the serializer, data binder and search binder. For properties with a
 * behaviour, finishLoading resolves other properties by name once the whole set exists and may
 * take over their columns. Two static collections gather, across every property loaded, the tables
 * that hold multilingual and externalizable values.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.binders.CMDbStoreBLOBBinder;
import com.norbevia.cm.dbstore.binders.CMDbStoreBooleanBinder;
import com.norbevia.cm.dbstore.binders.CMDbStoreCLOBBinder;
import com.norbevia.cm.dbstore.binders.CMDbStoreDataBinder;
import com.norbevia.cm.dbstore.binders.CMDbStoreFloatBinder;
import com.norbevia.cm.dbstore.binders.CMDbStoreIntBinder;
import com.norbevia.cm.dbstore.binders.CMDbStoreLongBinder;
import com.norbevia.cm.dbstore.binders.CMDbStoreMultilingualStringBinder;
import com.norbevia.cm.dbstore.binders.CMDbStoreNameValuePairBinder;
import com.norbevia.cm.dbstore.binders.CMDbStoreOldNameValuePairBinder;
import com.norbevia.cm.dbstore.binders.CMDbStoreOldTypedNameValuePairBinder;
import com.norbevia.cm.dbstore.binders.CMDbStoreRepositoryBinder;
import com.norbevia.cm.dbstore.binders.CMDbStoreResolvableBaseClassArrayEntryBinder;
import com.norbevia.cm.dbstore.binders.CMDbStoreResolvableBaseClassArrayEntrySearchBinder;
import com.norbevia.cm.dbstore.binders.CMDbStoreResolvableBaseClassArraySingletonSearchBinder;
import com.norbevia.cm.dbstore.binders.CMDbStoreShortBinder;
import com.norbevia.cm.dbstore.binders.CMDbStoreStringBinder;
import com.norbevia.cm.dbstore.binders.CMDbStoreTimestampBinder;
import com.norbevia.cm.dbstore.binders.CMDbStoreTypedNameValuePairBinder;
import com.norbevia.cm.dbstore.serializers.CMDbStoreBaseClassArrayEntrySerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreBaseClassArraySerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreBaseClassArraySingletonSerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreBooleanSerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreContentLocaleSerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreDecimalSerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreDeploymentReferenceArraySerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreEnumerationSerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreFaultDetailArraySerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreFloatSerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreIDBasedBaseClassArrayEntrySerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreIDBasedBaseClassArraySingletonSerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreIntegerSerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreLongSerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreLongStringSerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreMultiLingualStringEntrySerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreNameValuePairSerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreNavigationPathArraySerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreObjectClassSerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreOldNameValuePairSerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreOldTypedNameValuePairSerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStorePassthruSerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStorePoliciesSerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreRepositoryRuleSerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreResolvableBaseClassArrayEntrySerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreResolvedBaseClassArraySingletonSerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreRetentionRuleSerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreStringArrayEntrySerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreStringArraySerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreStringCompressingSerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreStringMapEntryArraySerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreStringNameValuePairArraySerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreStringSerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreTenantIDSerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreTimestampSerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreTypedNameValuePairArraySerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreTypedNameValuePairSerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreUncheckedArraySerializer;
import com.norbevia.cm.dbstore.serializers.CMDbStoreUncheckedComplexScalorSerializer;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyMeaning;
import com.norbevia.cm.properties.CMPropertySet;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.store.path.CMPathStepTokenizer;
import com.norbevia.cm.store.path.CMStorePathPredicate;
import com.norbevia.cm.util.CMStringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * A property definition backed by the relational store. It holds the column mapping, enumerations,
 * range bounds, references, subproperties and index property read from the definition, plus the
 * serializer and binders chosen for those columns. Constructors fill it in; properties with a
 * behaviour are completed later by finishLoading.
 */
public class CMDbProperty extends CMProperty {
    /*
     * Constructors
     */

    protected CMDbProperty() {}

    /**
     * Constructs the CMDbProperty given a XML definition string
     *
     * @param con        Not null
     * @param xml        Not null
     * @throws CMConfigurationException
     * @throws SQLException
     */
    public CMDbProperty(Connection con, String xml) throws CMConfigurationException,
            SQLException, SAXException, IOException {
        // Parses the XML text and delegates with no property set. Enumerations therefore resolve
        // against a new empty set, subproperties are built as global properties, and a
        // 'references' child cannot be used because it needs the set's object classes.
        this(con, null,
                CMDbStoreUtil.parseXMLPropertyDef(xml));
    }

    /**
     * Constructs a CMDbProperty given the property's name, class, table, and column.
     *
     * @param con         The database connection to use during creation. Not null
     * @param propSet     The set of properties. Not null
     * @param propertyDef property definition. Not null
     * @throws SQLException
     * @throws CMConfigurationException thrown in case of improper value for specialMeaning attribute
     */
    public CMDbProperty(Connection con, CMDbPropertySet propSet,
                        CMDbPropertyDef propertyDef) throws SQLException, CMConfigurationException {
        // Delegates with no owning object class; strong validation stays on.
        this(con, propSet, null, propertyDef);
    }

    /**
     * Constructs a CMDbProperty given the property's name, class, table, and column.
     *
     * @param con         The database connection to use during creation. Not null
     * @param propSet     The set of properties. Not null
     * @param objectClass The owner class of the new property, may be null for global property
     * @param propertyDef property definition. Not null
     * @throws SQLException
     * @throws CMConfigurationException thrown in case of improper value for specialMeaning attribute
     */
    public CMDbProperty(Connection con, CMDbPropertySet propSet,
                        CMDbObjectClass objectClass,
                        CMDbPropertyDef propertyDef) throws SQLException, CMConfigurationException {
        // Any failure while reading the definition, including runtime ones such as an unknown type
        // or a non-numeric propID, is rewrapped as a cmErrInvalidPropertyDef configuration error
        // that names the property and keeps the cause.
        try {
            initialize(con, propSet, objectClass, propertyDef, null, true);
        } catch (Exception ex) {
            throw new CMConfigurationException(ex, "cmErrInvalidPropertyDef",
                    new CMException.Parm("Property", this.name_));
        }

        // Column binding runs only after the definition is fully read. It depends on columns_,
        // type_, the enumeration, maxOccurs_, the range strings and the storage flags that
        // initialize sets.
        validateDatabaseParameters(con);
    }

    /**
     * Constructs a global CMDbProperty.
     * The property's name, class, table, and column.
     *
     * @param con           The database connection to use during creation. Not null
     * @param propertyDef   property definition. Not null
     * @param enumerations  set of enumerations used during creation
     * @param strongValidation  more rigorous check is performed if this flag is set
     * @throws SQLException
     * @throws CMConfigurationException thrown in case of improper value for specialMeaning attribute
     */
    public CMDbProperty(Connection con,
                        CMDbPropertyDef propertyDef,
                        CMDbEnumerationSet enumerations,
                        boolean strongValidation) throws SQLException, CMConfigurationException {
        // With no property set, the given enumerations are used, or an empty set if null.
        // strongValidation decides whether an ID-based reference property with no referenced
        // classes is rejected during binding.
        try {
            initialize(con, null, null, propertyDef, enumerations, strongValidation);
        } catch (Exception ex) {
            throw new CMConfigurationException(ex, "cmErrInvalidPropertyDef",
                    new CMException.Parm("Property", this.name_));
        }

        validateDatabaseParameters(con);
    }

    /**
     * Reads the definition in a fixed order: name, storage location, type, simple flags, special
     * meaning, handler, range bounds, propID, behaviour, array limit, then child elements in
     * document order. The array-table consistency check comes last. A later child of the same kind
     * replaces what an earlier one set, for example a second enumeration element.
     */
    private void initialize(Connection con, CMDbPropertySet propSet,
                            CMDbObjectClass objectClass,
                            CMDbPropertyDef propertyDef,
                            CMDbEnumerationSet enumerations,
                            boolean strongValidation) throws Exception {
        name_ = propertyDef.getAttribute("name");
        // Keeps a UTF-8 byte form of the name alongside the string form.
        baName_ = CMStringUtils.getUTF8BytesFromString(name_);

        strongValidation_ = strongValidation;
        objectClass_ = objectClass;

        // A property set's own enumerations take precedence over the enumerations argument, which
        // only matters for global properties.
        if (propSet != null) {
            enumerations = propSet.enumerationSet();
        } else if (enumerations == null) {
            // create an empty set
            enumerations = new CMDbEnumerationSet();
        }

        String column;
        String table;

        // An attribute made of 'table' plus the DBMS short name overrides the generic 'table'
        // attribute. The name is upper-cased, and an empty value counts as absent. The code calls
        // length() on getAttribute results without null checks throughout, so it relies on absent
        // attributes coming back as empty strings.
        String dbSpecificTable = "table" + CMDbConnection.getDbmsInfo().getDbmsShortName();
        if ((table = propertyDef.getAttribute(dbSpecificTable)).length() > 0) {
            table = table.toUpperCase();
        } else if ((table = propertyDef.getAttribute("table")).length() > 0) {
            table = table.toUpperCase();
        } else {
            table = null;
        }

        // Same precedence for the column: the DBMS-specific 'column' attribute first, then the
        // generic one, upper-cased.
        String dbSpecificColumn = "column" + CMDbConnection.getDbmsInfo().getDbmsShortName();
        if ((column = propertyDef.getAttribute(dbSpecificColumn)).length() > 0) {
            column = column.toUpperCase();
        } else if ((column = propertyDef.getAttribute("column")).length() > 0) {
            column = column.toUpperCase();
        } else {
            column = null;
        }

        // Table and column must be given together, and giving only one is a configuration error.
        // Giving neither leaves columns_ null, so a dataTypeMap child may supply the columns
        // instead.
        if (table != null || column != null) {
            if (table == null || column == null) {
                if (table == null) {
                    throw new CMConfigurationException("cmPropDefHasNoTable",
                            new CMException.Parm[]{new CMException.Parm("Column", column),
                                    new CMException.Parm("Name", this.name_)});
                } else if (column == null) {
                    throw new CMConfigurationException("cmPropDefHasNoColumn",
                            new CMException.Parm[]{new CMException.Parm("Table", table),
                                    new CMException.Parm("Name", this.name_)});
                }
            }

            columns_ = new ArrayList<CMDbColumn>();
            // The single column is labelled with the property's own name. Any non-empty
            // canContainNationalChar value turns the flag on.
            CMDbColumn dbColumn = new CMDbColumn(table, column, getName());
            boolean canContainNationalChar = (propertyDef.getAttribute("canContainNationalChar").length() != 0);
            dbColumn.setCanContainNationalChar(canContainNationalChar);
            columns_.add(dbColumn);
        }


        String type = propertyDef.getAttribute("type");
        if (type.length() == 0) {
            throw new IllegalStateException("Attribute 'type' is missing");
        } else {
            // The prefix selects the schema namespace and is stripped before lookup. For example,
            // 'xs:int' looks up 'int' in the XML Schema namespace, and 'bibus:' strips six
            // characters for the product namespace. Any other prefix is rejected.
            if (type.startsWith("bibus:")) {
                type_ = CMPropertyTypes.findType("http://developer.norbevia.com/schemas/bibus/3/", type.substring(6));
            } else if (type.startsWith("xs:")) {
                type_ = CMPropertyTypes.findType("http://www.w3.org/2001/XMLSchema", type.substring(3));
            } else {
                throw new IllegalStateException("Unknown type: " + type);
            }
        }

        this.propSet_ = propSet;

        // Must run before the externalizable check below, which reads the isExternalizable flag
        // set here.
        setSimplePropertyAttributes(propertyDef);

        // A non-empty specialMeaning must name a known meaning. It later steers the serializer
        // choice, for example TENANTID, or the long-integer case for DATASIZE and DATASETSIZE.
        String specialMeaningName = propertyDef.getAttribute("specialMeaning");
        if (specialMeaningName != null && specialMeaningName.length() > 0) {
            propertyMeaning_ = CMPropertyMeaning.findPropertyMeaning(specialMeaningName);
            if (propertyMeaning_ == null) {
                throw new IllegalStateException("Invalid specialMeaning attribute value in property " + name_);
            }
        }

        // Records the table in a process-wide set shared by all CMDbProperty instances, read by
        // isExternalizablePropTable. Only the definition flag is checked here, not whether the
        // external object store is enabled.
        if (this.isExternalizable && table != null) {
            CMDbProperty.EXTERNALIZABLE_PROP_TABLES.add(table);
        }

        String propertyHandler = propertyDef.getAttribute("propertyHandler");
        if (propertyHandler != null && propertyHandler.length() > 0) {
            setPropertyHandlerName(propertyHandler);
        }

        // For each bound, the exclusive form wins over the inclusive one when both are present.
        // Only the text and an exclusive flag are kept; the typed serializer builders parse them
        // later. For example, minExclusiveValue '0' together with minValue '5' keeps '0' as an
        // exclusive lower bound.
        String tmpValue = null;
        if ((tmpValue = propertyDef.getAttribute("minExclusiveValue")).length() > 0) {
            minValueStr_ = tmpValue;
            minExclusive_ = true;
        } else if ((tmpValue = propertyDef.getAttribute("minValue")).length() > 0) {
            minValueStr_ = tmpValue;
        }

        if ((tmpValue = propertyDef.getAttribute("maxExclusiveValue")).length() > 0) {
            maxValueStr_ = tmpValue;
            maxExclusive_ = true;
        } else if ((tmpValue = propertyDef.getAttribute("maxValue")).length() > 0) {
            maxValueStr_ = tmpValue;
        }

        // A non-numeric propID throws NumberFormatException, which the constructor turns into an
        // invalid-definition error. Without the attribute, propID_ stays -1, meaning no ID.
        if ((tmpValue = propertyDef.getAttribute("propID")).length() > 0) {
            propID_ = new Integer(tmpValue);
        }

        // Surrounding blanks are trimmed first; an empty value means the property has no
        // behaviour.
        parseBehaviour(propertyDef.getAttribute("behaviour").trim());

        // Array types default to an unbounded Integer.MAX_VALUE occurrence count unless maxOccurs
        // is given. Non-array types keep the inherited value.
        if (type_.isArray()) {
            maxOccurs_ = Integer.MAX_VALUE;
            String maxOccursValue = propertyDef.getAttribute("maxOccurs");
            if (maxOccursValue.length() > 0) {
                maxOccurs_ = Integer.parseInt(maxOccursValue);
            }
        }

        // Self is added first, so getSubpropertiesAndSelf starts with this property, followed by
        // the subproperties in definition order.
        subpropertiesAndSelf_.add(this);

        Iterator<CMDbPropertyDef> elIt = propertyDef.getSubpropertyIterator();
        while (elIt.hasNext()) {
            CMDbPropertyDef curNode = elIt.next();
            String nodeName = curNode.getNodeName();

            if (nodeName.equals("enumeration")) {
                // An enumeration element with its own children is defined inline. An empty one
                // refers by name to a shared enumeration in the chosen enumeration set.
                if (curNode.getSubpropertyIterator().hasNext()) {
                    enumValues_ = new CMDbEnumeration(curNode);
                } else {
                    String enumName = curNode.getAttribute("name");
                    enumValues_ = enumerations.get(enumName);
                }
            } else if (nodeName.equals("dataTypeMap")) {
                String dataType = curNode.getAttribute("name");
                // For the two name/value pair kinds, the 'types' child names the enumeration of
                // value types, and the 'name' child lists enumerations of allowed names. Both
                // children are mandatory, and at least one name enumeration must be present.
                if (dataType.equals("typedNameValuePair") || dataType.equals("stringNameValuePair")) {
                    CMDbPropertyDef elTypes = curNode.getSubproperty("types");
                    if (elTypes == null) {
                        throw new IllegalStateException("Element 'types' is missing");
                    }
                    String typesEnumName = elTypes.getAttribute("name");
                    enumTypes_ = enumerations.get(typesEnumName);

                    CMDbPropertyDef elName = curNode.getSubproperty("name");
                    if (elName == null) {
                        throw new IllegalStateException("Element 'name' is missing");
                    }

                    ArrayList<CMDbEnumeration> enums = new ArrayList<CMDbEnumeration>();
                    Iterator<CMDbPropertyDef> it = elName.getSubpropertyIterator("enumeration");

                    while (it.hasNext()) {
                        CMDbPropertyDef myEnum = it.next();
                        if (myEnum.getSubpropertyIterator().hasNext()) {
                            enums.add(new CMDbEnumeration(myEnum));
                        } else {
                            String enumName = myEnum.getAttribute("name");
                            enums.add(enumerations.get(enumName));
                        }
                    }

                    if (enums.size() == 0) {
                        throw new IllegalStateException("Element 'enumeration' is missing");
                    }

                    // A single name enumeration is used as is. Several are merged into one
                    // combined enumeration, so getNameEnumID and getNameEnumType look up a single
                    // object.
                    if (enums.size() == 1) {
                        enumNames_ = enums.get(0);
                    } else {
                        enumNames_ = new CMDbEnumeration(enums);
                    }
                }
                // Every child of dataTypeMap is scanned for column definitions, including 'types'
                // and 'name'. The column list is created as soon as there is any child, even if
                // none holds a column, which gives an empty list. Columns given here cannot be
                // combined with table/column attributes on the property.
                Iterator<CMDbPropertyDef> subPropIter = curNode.getSubpropertyIterator();

                if (subPropIter.hasNext()) {
                    if (columns_ != null) {
                        throw new IllegalStateException("Invalid column information");
                    }

                    columns_ = new ArrayList<CMDbColumn>();
                }

                while (subPropIter.hasNext()) {
                    CMDbPropertyDef subProp = subPropIter.next();
                    CMDbPropertyDef columnEl;

                    // A child is either a column element itself or an element that wraps one.
                    // Children with neither add nothing.
                    if (subProp.getNodeName().equals("column")) {
                        columnEl = subProp;
                    } else {
                        columnEl = subProp.getSubproperty("column");
                    }

                    if (columnEl != null) {
                        column = columnEl.getAttribute("name");
                        table = columnEl.getAttribute("table");

                        // Unlike the attribute path, these names are not upper-cased. Each column
                        // is labelled with its parent node's name: a direct column child gets
                        // 'dataTypeMap', and a wrapped one gets the wrapper's element name.
                        CMDbColumn dbColumn = new CMDbColumn(table, column,
                                columnEl.getParent().getNodeName());
                        boolean canContainNationalChar = (columnEl.getAttribute("canContainNationalChar").length() != 0);
                        dbColumn.setCanContainNationalChar(canContainNationalChar);
                        columns_.add(dbColumn);
                    }
                }
            } else if (nodeName.equals("references")) {
                // Resolving references needs the property set's object classes, so a 'references'
                // child requires a non-null propSet. Each reference must name a known class. An
                // empty list leaves references_ null, and canReferenceClass then accepts nothing.
                CMDbObjectClasses objClasses = propSet.objectClasses();
                ArrayList<CMObjectClass> list = new ArrayList<CMObjectClass>();
                Iterator<CMDbPropertyDef> it = curNode.getSubpropertyIterator("reference");

                while (it.hasNext()) {
                    CMDbPropertyDef refNode = it.next();
                    String refClass = refNode.getAttribute("class");

                    CMObjectClass cls = objClasses.getClassByName(refClass);
                    if (cls == null) {
                        throw new IllegalStateException("Invalid class reference: " + refClass);
                    } else {
                        list.add(cls);
                    }
                }

                if (list.size() != 0) {
                    references_ = new CMDbObjectClass[list.size()];
                    list.toArray(references_);
                }
            } else if (nodeName.equals("subproperties")) {
                Iterator<CMDbPropertyDef> it = curNode.getSubpropertyIterator("property");
                while (it.hasNext()) {
                    CMDbPropertyDef elSubproperty =
                            it.next();
                    CMDbProperty subProperty;

                    // Inside a property set, subproperties go through the set's loadProperty with
                    // this property's owner class. Otherwise they are built as global properties
                    // with the same enumerations and validation level.
                    if (propSet != null) {
                        subProperty = propSet.loadProperty(con,
                                objectClass, elSubproperty);
                    } else {
                        subProperty = new CMDbProperty(con, elSubproperty, enumerations, strongValidation_);
                    }

                    subproperties_.add(subProperty);
                    subpropertiesAndSelf_.add(subProperty);
                    // The flag becomes true once any subproperty is store-ID based, and nothing
                    // here clears it.
                    if (subProperty.isStoreIDBased()) {
                        hasStoreIDBasedSubproperty_ = true;
                    }
                }
            } else if (nodeName.equals("index")) {
                // An index element holds one property definition. It is loaded the same way as a
                // subproperty but is kept only in indexProp_, not in either subproperty list.
                CMDbPropertyDef elProperty = curNode.getSubproperty("property");
                CMDbProperty indexProperty;

                if (propSet != null) {
                    indexProperty = propSet.loadProperty(con, objectClass,
                            elProperty);
                } else {
                    indexProperty = new CMDbProperty(con, elProperty, enumerations, strongValidation_);
                }
                indexProp_ = indexProperty;
            }
        }

        // Runs with the table from the attributes, or with the last dataTypeMap column's table if
        // any were read. It sees only the attribute-driven array flag, because the automatic
        // switch to array storage happens later in validateDatabaseParameters.
        validateConsistency(table);
    }

    /**
     * Array-stored properties are allowed only for tables accepted by
     * CMDbStoreConsistency.isMissingCmidAllowed. The plain Exception thrown otherwise is wrapped
     * by the constructor into an invalid-definition error.
     */
    private void validateConsistency(String table) throws Exception {
        if (!isStoredAsArray() || (isStoredAsArray() && CMDbStoreConsistency.isMissingCmidAllowed(table))) { return; }
        throw new Exception("Table: " + table + " needs to be added to the CMDbStoreConsistency class");
    }

    /**
     * Most flags are presence flags: any non-empty value, even '0', turns them on. The exceptions
     * are these. isReadOnly and isAvailableFree turn updateable_ and requiresReadAccess_ off.
     * isExternal and isIndexable need exactly '1'. The Synchromesh flags use Boolean.valueOf, so
     * only 'true' in any letter case counts. affectsModTime stays on unless the value is exactly
     * 'false'.
     */
    protected void setSimplePropertyAttributes(CMDbPropertyDef propertyDef) {
        updateable_ = (propertyDef.getAttribute("isReadOnly").length() == 0);
        searchable_ = (propertyDef.getAttribute("isSearchable").length() != 0);
        countable_ = (propertyDef.getAttribute("isCountable").length() != 0);
        inheritable_ = (propertyDef.getAttribute("isAcquirable").length() != 0);
        disabled_ = (propertyDef.getAttribute("isDisabled").length() != 0);
        isInternal_ = (propertyDef.getAttribute("isInternal").length() != 0);
        isExternal_ = (propertyDef.getAttribute("isExternal").equals("1"));
        isExternalizable = (propertyDef.getAttribute("isExternalizable").length() != 0);
        isRefsSecurity_ = (propertyDef.getAttribute("isRefsSecurity").length() != 0);
        requiresReadAccess_ = (propertyDef.getAttribute("isAvailableFree").length() == 0);
        isSpecial_ = (propertyDef.getAttribute("isSpecial").length() != 0);
        isStoreIDBased_ = (propertyDef.getAttribute("storeIDBased").length() != 0);
        filter_ = propertyDef.getAttribute("filter");
        canBeAttachment_ = (propertyDef.getAttribute("canBeAttachment").length() != 0);
        hasOrdinal_ = (propertyDef.getAttribute("hasOrdinal").length() != 0);
        isStoredAsArray_ = (propertyDef.getAttribute("isStoredAsArray").length() != 0);
        trustAccessLevel_ = propertyDef.getAttribute("trustAccessLevel");
        isArchivingTrigger_ = (propertyDef.getAttribute("isArchivingTrigger").length() != 0);
        mustBeSysAdminToSet = (propertyDef.getAttribute("mustBeSysAdminToSet").length() != 0);
        isIndexable_ = (propertyDef.getAttribute("isIndexable").equals("1"));
        isSynchromeshMonitored_ = Boolean.valueOf(propertyDef.getAttribute("isSynchromeshMonitored"));
        isSynchromeshPayload_ = Boolean.valueOf(propertyDef.getAttribute("isSynchromeshPayload"));
        affectsModTime_ = !("false".equals(propertyDef.getAttribute("affectsModTime")));

        // Acquirable properties never take a defaultValue. For others, an empty attribute means no
        // default.
        if (!inheritable_) {
            defaultValue_ = propertyDef.getAttribute("defaultValue");
            if (defaultValue_.length() == 0) {
                defaultValue_ = null;
            }
        }

        isObsolete_ =
                (propertyDef.getAttribute("isObsolete").length() != 0);
        // Obsolete properties are forced internal, whatever the isInternal attribute says.
        if (isObsolete_) {
            isInternal_ = true;
        }
    }

    /**
     * Binds the property to its columns. For each column it reads JDBC metadata and records type,
     * length and nullability. For single-column properties it then derives one base SQL type, and
     * uses the property type, meaning and behaviour to pick the serializer and the data and search
     * binders. It is called from the constructors and again from finishLoading after a behaviour
     * takes over another property's columns.
     */
    void validateDatabaseParameters(Connection con) throws SQLException, CMConfigurationException {
        if (this.columns_ != null) {
            Map<String, Object> columnProps = null;

            // length and scale keep the values of the last column read. They are used below only
            // when there is exactly one column, so they then describe that column.
            int length = -1;
            int scale = -1;
            int colIdx = 0;
            for ( ; colIdx != this.columns_.size(); colIdx++) {
                CMDbColumn columnDef = getColumn(colIdx);

                // The map uses the standard DatabaseMetaData.getColumns keys. A null result stops
                // loading with cmNoTableColumnInfo, naming table, column and property.
                columnProps = CMDbStoreFactory.getColumnProperties(
                    columnDef.getTable(), columnDef.getName(), con);
                if (columnProps == null) {
                    throw new CMConfigurationException("cmNoTableColumnInfo",
                            new CMException.Parm[]{new CMException.Parm("Table", columnDef.getTable()),
                                    new CMException.Parm("Column", columnDef.getName()),
                                    new CMException.Parm("Name", this.name_)});
                }

                String typeName = (String) columnProps.get("TYPE_NAME");
                int dbType = getNumberProp(columnProps, "DATA_TYPE", 0);

                length = getNumberProp(columnProps, "COLUMN_SIZE", 0);
                scale = getNumberProp(columnProps, "DECIMAL_DIGITS", 0);
                // Only an explicit columnNoNulls marks the column non-nullable. Nullable and
                // unknown both leave the column's default.
                int nullable = getNumberProp(columnProps, "NULLABLE",
                        DatabaseMetaData.columnNullableUnknown);
                if (nullable == DatabaseMetaData.columnNoNulls) {
                    columnDef.setIsNullable(false);
                }

                // The VARCHAR length limit is taken from the raw JDBC type, before
                // correctColumnType may adjust the type by its type name.
                if (dbType == Types.VARCHAR) {
                    maxLength_ = length;
                }

                dbType = CMDbStoreUtil.correctColumnType(typeName, dbType);

                // Any large-object or long column type, including type code -10, sets
                // lobColumnIdx_. With several such columns, the last one wins.
                if (dbType == Types.CLOB ||
                        dbType == Types.BLOB ||
                        dbType == Types.LONGVARBINARY ||
                        dbType == Types.LONGVARCHAR ||
                        dbType == Types.LONGNVARCHAR ||
                        dbType == -10) {
                    lobColumnIdx_ = colIdx;
                }
                columnDef.setDbType(dbType);
                columnDef.setLength(length);
            }

            // The automatic switch applies only when the definition did not already ask for array
            // storage. For a multi-occurrence array, the LOB index must also not be 0. For
            // example, maxOccurs_ of Integer.MAX_VALUE with no LOB column (index -1) switches
            // array storage on.
            if (!this.isStoredAsArray_) {
                // multi-occurrence arrays and store id based properties are stored as arrays
                if ((type_.isArray() && maxOccurs_ > 1 && lobColumnIdx_ != 0) || isStoreIDBased_) {
                    this.isStoredAsArray_ = true;
                }
            }

            // storedAsBlob_ is set when any column has a large-object type, not only BLOB.
            // blobType then holds that column's corrected type. Integer.MAX_VALUE stands for
            // "none" in both baseType and blobType, and for baseType it also covers every
            // multi-column property.
            this.storedAsBlob_ = (lobColumnIdx_ != -1);

            int baseType = this.columnCount() == 1 ? this.getColumn(0).getDbType() : java.lang.Integer.MAX_VALUE;
            int blobType = this.storedAsBlob_ ?
                    this.columns_.get(this.lobColumnIdx_).getDbType() :
                    java.lang.Integer.MAX_VALUE;

            if (baseType != java.lang.Integer.MAX_VALUE) {
                // Integer NUMERIC/DECIMAL columns are mapped by precision: 1 to BIT, 3 to TINYINT,
                // 5 to SMALLINT, anything else to INTEGER. For example, NUMERIC(10,0) becomes
                // INTEGER and by default gets CMDbStoreIntBinder. A DECIMAL base type survives
                // only with a non-zero scale.
                if ((baseType == Types.NUMERIC || baseType == Types.DECIMAL) && scale == 0) {
                    if (length == 1) {
                        baseType = Types.BIT;
                    } else if (length == 3) {
                        baseType = Types.TINYINT;
                    } else if (length == 5) {
                        baseType = Types.SMALLINT;
                    } else {
                        baseType = Types.INTEGER;
                    }
                }

                // On SQL Server, NVARCHAR is folded into VARCHAR and type -10 into LONGVARCHAR, so
                // the case and binder checks below treat them as ordinary strings.
                if (CMDbConnection.dbms_ == CMDbConnection.DBMS_MSSQLSERVER) {
                    if (baseType == Types.NVARCHAR) {
                        baseType = Types.VARCHAR;
                    } else if (baseType == -10) {
                        baseType = Types.LONGVARCHAR;
                    }
                }

                // Case-insensitive handling is needed only on a case-sensitive DBMS, and only for
                // the string type compared there: LONGVARCHAR on Informix, VARCHAR elsewhere. Some
                // branches below override this value.
                if (CMDbConnection.getDbmsInfo().getDbmsIsCaseSensitive()) {
                    if (CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX) {
                        requiresCIHandling_ = (baseType == Types.LONGVARCHAR);
                    } else {
                        requiresCIHandling_ = (baseType == Types.VARCHAR);
                    }
                }
            }

            // The chain is ordered and the first match wins: enumeration, the tenant ID meaning
            // and behaviours are tested before the property type. Each branch sets the serializer
            // and sometimes a binder. Where no binder is set, one is chosen afterwards from
            // baseType, and an unknown type is rejected.
            try {
                if (isEnumeration()) {
                    // Enumeration values are stored as short IDs, matching the short casts in
                    // getEnumID.
                    dataBinder_ = new CMDbStoreShortBinder();
                    dataSerializer_ = new CMDbStoreEnumerationSerializer(this);
                } else if (hasMeaning(CMPropertyMeaning.TENANTID)) {
                    dataSerializer_ = new CMDbStoreTenantIDSerializer();
                } else if (this.behaviourName_ == "matchLocale") {
                    this.requiresCIHandling_ = CMDbConnection.getDbmsInfo().getDbmsIsCaseSensitive();
                    dataSerializer_ = new CMDbStoreMultiLingualStringEntrySerializer();
                    dataBinder_ = new CMDbStoreMultilingualStringBinder(
                            true);
                } else if (this.behaviourName_ == "matchLocaleGetLocale") {
                    // Unless another lower bound was given, the locale index must be at least 0.
                    if (minValueStr_ == null) {
                        minValueStr_ = "0";
                    }
                    dataSerializer_ = constructIntegerSerializer();
                    dataBinder_ = new CMDbStoreIntBinder();
                } else if (type_ == CMPropertyTypes.BIBUS_RETENTIONRULEARRAY) {
                    dataSerializer_ = new CMDbStoreRetentionRuleSerializer();
                } else if (type_ == CMPropertyTypes.BIBUS_REPOSITORYRULEARRAY) {
                    dataSerializer_ = new CMDbStoreRepositoryRuleSerializer();
                } else if (type_ == CMPropertyTypes.BIBUS_RUNOPTIONARRAY ||
                        type_ == CMPropertyTypes.BIBUS_DEPLOYMENTOPTIONARRAY ||
                        type_ == CMPropertyTypes.BIBUS_GOVERNORARRAY ||
                        type_ == CMPropertyTypes.BIBUS_POWERPLAYOPTIONARRAY) {
                    // Array-stored option lists use the newer pair format only when the LOB column
                    // is BLOB or LONGVARBINARY. A CLOB or text column keeps the old format. Scalar
                    // storage uses the whole-array serializer and the default binder.
                    if (isStoredAsArray_) {
                        if (storedAsBlob_ &&
                                (blobType == Types.BLOB || blobType == Types.LONGVARBINARY)) {
                            dataSerializer_ = new CMDbStoreTypedNameValuePairSerializer(this);
                            dataBinder_ = new CMDbStoreTypedNameValuePairBinder();
                        } else {
                            dataSerializer_ = new CMDbStoreOldTypedNameValuePairSerializer(this);
                            dataBinder_ = new CMDbStoreOldTypedNameValuePairBinder();
                        }
                    } else {
                        dataSerializer_ = new CMDbStoreTypedNameValuePairArraySerializer(this);
                    }
                } else if (type_ == CMPropertyTypes.BIBUS_OPTIONARRAY) {
                    dataSerializer_ = new CMDbStoreStringNameValuePairArraySerializer(this);
                } else if (type_ == CMPropertyTypes.BIBUS_NAVIGATIONPATHARRAY) {
                    dataSerializer_ = new CMDbStoreNavigationPathArraySerializer(this);
                    isComplexType_ = true;
                } else if (type_ == CMPropertyTypes.BIBUS_DEPLOYMENTREFERENCEARRAY) {
                    dataSerializer_ = new CMDbStoreDeploymentReferenceArraySerializer(this);
                    isComplexType_ = true;
                } else if (type_ == CMPropertyTypes.BIBUS_FAULTDETAILARRAY) {
                    dataSerializer_ = new CMDbStoreFaultDetailArraySerializer();
                } else if (type_ == CMPropertyTypes.BIBUS_PARAMETERVALUEARRAY) {
                    // Parameter values are supported only in array storage, with the same choice
                    // between BLOB-backed and old format as the option lists above.
                    if (isStoredAsArray_) {
                        if (storedAsBlob_ &&
                                (blobType == Types.BLOB || blobType == Types.LONGVARBINARY)) {
                            dataSerializer_ = new CMDbStoreNameValuePairSerializer();
                            dataBinder_ = new CMDbStoreNameValuePairBinder();
                        } else {
                            dataSerializer_ = new CMDbStoreOldNameValuePairSerializer();
                            dataBinder_ = new CMDbStoreOldNameValuePairBinder();
                        }
                    } else {
                        throw new IllegalStateException("ParameterValueArray not supported as scalar");
                    }
                } else if (CMPropertyTypes.isUncheckedArrayType(type_)) {
                    dataSerializer_ = new CMDbStoreUncheckedArraySerializer(type_);
                } else if (type_ == CMPropertyTypes.BIBUS_STRINGARRAY ||
                        type_ == CMPropertyTypes.BIBUS_TOKENARRAY ||
                        type_ == CMPropertyTypes.BIBUS_EVENTTYPEENUMARRAY ||
                        type_ == CMPropertyTypes.BIBUS_UICOMPONENTENUMARRAY ||
                        type_ == CMPropertyTypes.BIBUS_ANYURIARRAY) {
                    if (isStoredAsArray_) {
                        dataSerializer_ = new CMDbStoreStringArrayEntrySerializer();
                    } else {
                        dataSerializer_ = new CMDbStoreStringArraySerializer();
                    }
                } else if (type_ == CMPropertyTypes.BIBUS_BASECLASSARRAY) {
                    // Store-ID based references always get an integer search binder, and whether
                    // proxies are needed follows isRefsSecurity. A maxOccurs_ above 1 selects the
                    // entry serializer, otherwise the singleton one.
                    if (isStoreIDBased_) {
                        requiresProxies_ = isRefsSecurity_;
                        if (maxOccurs_ > 1) {
                            dataSerializer_ = new CMDbStoreIDBasedBaseClassArrayEntrySerializer();
                            searchDataBinder_ = new CMDbStoreIntBinder();
                        } else {
                            dataSerializer_ = new CMDbStoreIDBasedBaseClassArraySingletonSerializer();
                            searchDataBinder_ = new CMDbStoreIntBinder();
                        }
                    } else {
                        // Without store IDs, a reference counts as an older resolved reference
                        // when its single column is INTEGER or non-integral DECIMAL, or when it
                        // spans two columns. Such values need proxies. Within each group,
                        // maxOccurs_ of 1 picks a singleton form, array storage picks entries, and
                        // otherwise the whole array is serialized.
                        boolean preIDBasedResolvedReference = baseType == Types.INTEGER || baseType == Types.DECIMAL || columnCount() == 2;
                        if (preIDBasedResolvedReference) {
                            requiresProxies_ = true;

                            if (maxOccurs_ == 1) {
                                dataSerializer_ = new CMDbStoreResolvedBaseClassArraySingletonSerializer();
                                searchDataBinder_ = new CMDbStoreResolvableBaseClassArraySingletonSearchBinder();
                            } else if (isStoredAsArray_) {
                                dataSerializer_ = new CMDbStoreResolvableBaseClassArrayEntrySerializer();
                                dataBinder_ = new CMDbStoreResolvableBaseClassArrayEntryBinder();
                                searchDataBinder_ = new CMDbStoreResolvableBaseClassArrayEntrySearchBinder();
                            } else {
                                dataSerializer_ = new CMDbStoreBaseClassArraySerializer();
                            }
                        } else {
                            requiresProxies_ = false;

                            if (maxOccurs_ == 1) {
                                dataSerializer_ = new CMDbStoreBaseClassArraySingletonSerializer();
                            } else if (isStoredAsArray_) {
                                dataSerializer_ = new CMDbStoreBaseClassArrayEntrySerializer();
                            } else {
                                dataSerializer_ = new CMDbStoreBaseClassArraySerializer();
                            }
                        }
                    }
                } else if (type_ == CMPropertyTypes.BIBUS_CLASSENUM) {
                    dataSerializer_ = new CMDbStoreObjectClassSerializer();
                } else if (type_ == CMPropertyTypes.XML_BOOLEAN) {
                    dataSerializer_ = new CMDbStoreBooleanSerializer();
                    dataBinder_ = new CMDbStoreBooleanBinder();
                } else if (type_ == CMPropertyTypes.XML_DATETIME) {
                    dataSerializer_ = new CMDbStoreTimestampSerializer();
                } else if (type_ == CMPropertyTypes.XML_INT ||
                        type_ == CMPropertyTypes.XML_INTEGER) {
                    dataSerializer_ = constructIntegerSerializer();
                } else if (type_ == CMPropertyTypes.XML_NONNEGATIVEINTEGER) {
                    // nonNegativeInteger defaults the lower bound to '0', inclusive. Properties
                    // meaning a data size or data-set size use a long serializer and binder, so
                    // values beyond the int range fit.
                    if (minValueStr_ == null) {
                        minValueStr_ = "0";
                    }

                    if (hasMeaning(CMPropertyMeaning.DATASIZE) ||
                            hasMeaning(CMPropertyMeaning.DATASETSIZE)) {
                        dataSerializer_ = constructLongSerializer();
                        dataBinder_ = new CMDbStoreLongBinder();
                    } else {
                        dataSerializer_ = constructIntegerSerializer();
                    }
                } else if (type_ == CMPropertyTypes.XML_POSITIVEINTEGER) {
                    // positiveInteger defaults the lower bound to '1', inclusive, so the range
                    // starts at 1 unless a bound is given.
                    if (minValueStr_ == null) {
                        minValueStr_ = "1";
                    }
                    dataSerializer_ = constructIntegerSerializer();
                } else if (type_ == CMPropertyTypes.XML_FLOAT) {
                    // Bounds are parsed as doubles. A parse error names the attribute that was
                    // actually used, exclusive or inclusive. The decimal branch below parses its
                    // bounds the same way.
                    Double minValue = null;
                    Double maxValue = null;

                    if (minValueStr_ != null) {
                        minValue = new Double(
                                parseDoubleAttribute(minExclusive_ ? PROP_ATTR_MINEXCLUSIVEVALUE : PROP_ATTR_MINVALUE,
                                        minValueStr_));
                    }
                    if (maxValueStr_ != null) {
                        maxValue = new Double(
                                parseDoubleAttribute(maxExclusive_ ? PROP_ATTR_MAXEXCLUSIVEVALUE : PROP_ATTR_MAXVALUE,
                                        maxValueStr_));
                    }

                    dataSerializer_ = new CMDbStoreFloatSerializer(minValue, maxValue,
                            minExclusive_, maxExclusive_, name_);
                } else if (type_ == CMPropertyTypes.XML_DECIMAL) {
                    Double minValue = null;
                    Double maxValue = null;

                    if (minValueStr_ != null) {
                        minValue = new Double(
                                parseDoubleAttribute(minExclusive_ ? PROP_ATTR_MINEXCLUSIVEVALUE : PROP_ATTR_MINVALUE,
                                        minValueStr_));
                    }
                    if (maxValueStr_ != null) {
                        maxValue = new Double(
                                parseDoubleAttribute(maxExclusive_ ? PROP_ATTR_MAXEXCLUSIVEVALUE : PROP_ATTR_MAXVALUE,
                                        maxValueStr_));
                    }

                    dataSerializer_ = new CMDbStoreDecimalSerializer(minValue, maxValue,
                            minExclusive_, maxExclusive_, name_);
                } else if (type_ == CMPropertyTypes.XML_STRING ||
                        type_ == CMPropertyTypes.XML_ANYURI ||
                        type_ == CMPropertyTypes.XML_TOKEN ||
                        type_ == CMPropertyTypes.XML_NMTOKEN ||
                        type_ == CMPropertyTypes.XML_NCNAME ||
                        type_ == CMPropertyTypes.BIBUS_GUID ||
                        type_ == CMPropertyTypes.BIBUS_METADATAMODELITEMNAME ||
                        type_ == CMPropertyTypes.BIBUS_SEARCHPATHSINGLEOBJECT ||
                        type_ == CMPropertyTypes.BIBUS_ADDRESSSMTP ||
                        type_ == CMPropertyTypes.XML_DURATION ||
                        type_ == CMPropertyTypes.XML_TIME) {
                    dataSerializer_ = new CMDbStoreStringSerializer();
                } else if (type_ == CMPropertyTypes.XML_LANGUAGE) {
                    // Languages in a SMALLINT column are stored as content-locale IDs; in any
                    // other column they are stored as plain text.
                    if (baseType == Types.SMALLINT) {
                        dataSerializer_ = new CMDbStoreContentLocaleSerializer();
                    } else {
                        dataSerializer_ = new CMDbStoreStringSerializer();
                    }
                } else if (type_ == CMPropertyTypes.XML_BASE64BINARY ||
                        type_ == CMPropertyTypes.BIBUS_BASE64BINARYMIME) {
                    dataSerializer_ = new CMDbStorePassthruSerializer();
                } else if (type_ == CMPropertyTypes.BIBUS_POLICYARRAY ||
                        type_ == CMPropertyTypes.BIBUS_USERCAPABILITYPOLICYARRAY) {
                    dataSerializer_ = new CMDbStorePoliciesSerializer();
                } else if (type_ == CMPropertyTypes.BIBUS_MULTILINGUALSTRING ||
                        type_ == CMPropertyTypes.BIBUS_MULTILINGUALTOKEN) {
                    // Multilingual values need case handling only when stored as arrays on a
                    // case-sensitive DBMS. The first column must exist, because its table is added
                    // once to the static multilingual table list.
                    this.requiresCIHandling_ = CMDbConnection.getDbmsInfo().getDbmsIsCaseSensitive() && isStoredAsArray_;
                    dataSerializer_ = new CMDbStoreMultiLingualStringEntrySerializer();
                    dataBinder_ = new CMDbStoreMultilingualStringBinder(
                            false);
                    String tableName = this.getColumn(0).getTable();
                    if (!CMDbProperty.MULTILINGUAL_PROP_TABLES.contains(tableName)) {
                        CMDbProperty.MULTILINGUAL_PROP_TABLES.add(new String(tableName));
                    }
                    // If this is a multi-lingual property not in CMObjNames, set up the property
                    // name to which it is bound.
                    if (!tableName.equals("CMOBJNAMES")) {
                        propNameInTable_ = new String(name_);
                    }
                } else if (type_ == CMPropertyTypes.BIBUS_STRINGMAPENTRYARRAY) {
                    dataSerializer_ = new CMDbStoreStringMapEntryArraySerializer();
                } else if (type_ == CMPropertyTypes.XML_ANYTYPE ||
                        type_ == CMPropertyTypes.BIBUS_ANYTYPEMIME ||
                        type_ == CMPropertyTypes.BIBUS_DATASOURCECOMMANDBLOCK ||
                        type_ == CMPropertyTypes.BIBUS_POWERPLAYDATABLOCKARRAY ||
                        type_ == CMPropertyTypes.BIBUS_QUERYSPECIFICATION ||
                        type_ == CMPropertyTypes.BIBUS_XMLENCODEDXML ||
                        type_ == CMPropertyTypes.BIBUS_XMLENCODEDXMLMIME) {
                    // Free-form XML-like content is compressed in BLOB or LONGVARBINARY columns,
                    // handled as a long string in CLOB columns, and stored as a plain string
                    // otherwise.
                    if (baseType == Types.BLOB ||
                            baseType == Types.LONGVARBINARY) {
                        dataSerializer_ = new CMDbStoreStringCompressingSerializer();
                    } else if (baseType == Types.CLOB) {
                        dataSerializer_ = new CMDbStoreLongStringSerializer();
                    } else {
                        dataSerializer_ = new CMDbStoreStringSerializer();
                    }
                } else if (type_ == CMPropertyTypes.BIBUS_DATAINTEGRATIONSERVICESPECIFICATION ||
                        type_ == CMPropertyTypes.BIBUS_PLANNINGTASKSERVICESPECIFICATION ||
                        type_ == CMPropertyTypes.BIBUS_INDEXUPDATESERVICESERVICESPECIFICATION ||
                        type_ == CMPropertyTypes.BIBUS_DATAMOVEMENTSERVICESPECIFICATION ||
                        type_ == CMPropertyTypes.BIBUS_MIGRATIONSERVICESPECIFICATION ||
                        type_ == CMPropertyTypes.BIBUS_REPORTDATASERVICESPECIFICATION ||
                        type_ == CMPropertyTypes.BIBUS_PLANNINGADMINISTRATIONCONSOLESERVICESPECIFICATION ||
                        type_ == CMPropertyTypes.BIBUS_POWERPLAYSERVICESPECIFICATION ||
                        type_ == CMPropertyTypes.BIBUS_REPORTSERVICEDRILLTHROUGHSPECIFICATION) {
                    dataSerializer_ = new CMDbStoreUncheckedComplexScalorSerializer(type_);
                } else {
                    // new property types must be handled explicitly
                    throw new IllegalStateException("Unknown property type for property " + this.name_);
                }

                // Default binder by base type, used only when no branch above chose one. A
                // multi-column property must get its binder from a branch, because it has no
                // single base type.
                if (dataBinder_ == null) {
                    if (baseType == java.lang.Integer.MAX_VALUE) {
                        throw new IllegalStateException("Cannot select a default binder for properties represented by more than one column");
                    } else if (baseType == Types.INTEGER) {
                        dataBinder_ = new CMDbStoreIntBinder();
                    } else if (baseType == Types.DOUBLE ||
                            baseType == Types.FLOAT) {
                        dataBinder_ = new CMDbStoreFloatBinder();
                    } else if (baseType == Types.VARCHAR ||
                            baseType == Types.LONGVARCHAR ||
                            baseType == Types.CHAR ||
                            baseType == Types.LONGNVARCHAR) {
                        dataBinder_ = new CMDbStoreStringBinder();
                    } else if (baseType == Types.SMALLINT ||
                            baseType == Types.TINYINT) {
                        dataBinder_ = new CMDbStoreShortBinder();
                    } else if (baseType == Types.CLOB) {
                        dataBinder_ = new CMDbStoreCLOBBinder();
                    } else if (baseType == Types.BLOB ||
                            baseType == Types.LONGVARBINARY) {
                        // chooseBlobBinder depends on the external object store setting at the
                        // moment of binding.
                        dataBinder_ = chooseBlobBinder();
                    } else if (baseType == Types.DATE ||
                            baseType == Types.TIMESTAMP) {
                        dataBinder_ = new CMDbStoreTimestampBinder();
                    } else if (baseType == Types.BIT) {
                        dataBinder_ = new CMDbStoreBooleanBinder();
                    } else {
                        throw new IllegalStateException("Illegal baseType.");
                    }
                }

                // A searchable property with no dedicated search binder searches with its data
                // binder. Non-searchable properties leave searchDataBinder_ null unless a branch
                // set it.
                if (searchDataBinder_ == null && this.searchable_) {
                    searchDataBinder_ = dataBinder_;
                }

                // Enforced only under strong validation, which the global constructor can turn
                // off.
                if (this.isStoreIDBased_ && this.references_ == null && strongValidation_) {
                    throw new IllegalStateException("Missing referenced classes in definition of ID-based reference property " +
                            this.name_ + ".");
                }
            } catch (Exception ex) {

                // Every selection failure is reported as one invalid-definition error naming the
                // property, with the original exception as cause.
                throw new CMConfigurationException(ex, "cmErrInvalidPropertyDef",
                        new CMException.Parm("Property", getName()));
            }
        } else if (this.behaviourName_ == "evalDBPredicate") {
            try {
                dataSerializer_ = new CMDbStoreBooleanSerializer();
                dataBinder_ = new CMDbStoreBooleanBinder();
            } catch (Exception ex) {
                throw new CMConfigurationException(ex, "cmErrInvalidPropertyDef",
                        new CMException.Parm("Property", getName()));
            }
        }
    }

    /**
     * Converts the metadata value to int via Number.intValue, or returns the default when the key
     * is absent. A value that is not a Number raises ClassCastException.
     */
    private int getNumberProp(Map<String, Object> columnProps, String propName, int defaultValue) {
        int intValue = defaultValue;
        java.lang.Number propValue = (java.lang.Number) columnProps.get(propName);
        if (propValue != null) {
            intValue = propValue.intValue();
        }
        return intValue;
    }

    // returns true if null values are allowed to be stored
    public boolean allowNullValues() {
        // Non-scalar properties and properties with a behaviour allow nulls. For other properties,
        // the first column's nullability as read from metadata decides.
        if (!isScalor() || !(behaviourName_ == null)) {
            return true;
        } else {
            CMDbColumn column0 = getColumn(0);
            if (column0 != null) {
                return column0.isNullable();
            } else {
                return true;
            }
        }
    }

    /**
     * This method chooses the blob binder based on whether the property
     * is externalizable
     *
     */
    CMDbStoreDataBinder chooseBlobBinder() {
        // Externalizable means both the definition flag is on and the external object store is
        // enabled, so the same property can get different binders under different configurations.
        CMDbStoreDataBinder binder;
        if (isExternalizable()) {
            binder = new CMDbStoreRepositoryBinder();
        } else {
            binder = new CMDbStoreBLOBBinder();
        }
        return binder;
    }

    /*
     * Returns whether the external object store is enabled.
     */
    protected boolean isEOSEnabled() {
        // Read from the global configuration on each call.
        return ConfigurationFactory.getConfig().isExternalObjectStoreEnabled();
    }

    /**
     * Builds an integer range check from the bound strings. For example, positiveInteger with no
     * bounds gives a minimum of 1 inclusive and no maximum. A bad bound reports the attribute name
     * that was used, such as minExclusiveValue.
     */
    private CMDbStoreDataSerializer constructIntegerSerializer() throws CMException {
        Integer minValue = null;
        Integer maxValue = null;

        if (minValueStr_ != null) {
            minValue = new Integer(
                    parseIntAttribute(minExclusive_ ? PROP_ATTR_MINEXCLUSIVEVALUE : PROP_ATTR_MINVALUE, minValueStr_));
        }
        if (maxValueStr_ != null) {
            maxValue = new Integer(
                    parseIntAttribute(maxExclusive_ ? PROP_ATTR_MAXEXCLUSIVEVALUE : PROP_ATTR_MAXVALUE, maxValueStr_));
        }
        return new CMDbStoreIntegerSerializer(minValue, maxValue, minExclusive_,
                maxExclusive_, name_);
    }

    /**
     * Same as constructIntegerSerializer but with long bounds; used for the data-size meanings.
     */
    private CMDbStoreDataSerializer constructLongSerializer() throws CMException {
        Long minValue = null;
        Long maxValue = null;

        if (minValueStr_ != null) {
            minValue = new Long(
                    parseLongAttribute(minExclusive_ ? PROP_ATTR_MINEXCLUSIVEVALUE : PROP_ATTR_MINVALUE, minValueStr_));
        }
        if (maxValueStr_ != null) {
            maxValue = new Long(
                    parseLongAttribute(maxExclusive_ ? PROP_ATTR_MAXEXCLUSIVEVALUE : PROP_ATTR_MAXVALUE, maxValueStr_));
        }
        return new CMDbStoreLongSerializer(minValue, maxValue, minExclusive_,
                maxExclusive_, name_);
    }

    /**
     * Turns a NumberFormatException into a cmBadAttrValue error that carries the value and the
     * attribute name. The long and double variants below behave the same way.
     */
    private int parseIntAttribute(String attribute, String attrValue)
            throws CMException {
        try {
            return Integer.parseInt(attrValue);
        } catch (NumberFormatException ex) {
            throw new CMException(ex, "cmBadAttrValue",
                    new CMException.Parm[]{new CMException.Parm("Value", attrValue),
                            new CMException.Parm("Attribute", attribute)});
        }
    }

    private long parseLongAttribute(String attribute, String attrValue)
            throws CMException {
        try {
            return Long.parseLong(attrValue);
        } catch (NumberFormatException ex) {
            throw new CMException(ex, "cmBadAttrValue",
                    new CMException.Parm[]{new CMException.Parm("Value", attrValue),
                            new CMException.Parm("Attribute", attribute)});
        }
    }

    private double parseDoubleAttribute(String attribute, String attrValue)
            throws CMException {
        try {
            return Double.parseDouble(attrValue);
        } catch (NumberFormatException ex) {
            throw new CMException(ex, "cmBadAttrValue",
                    new CMException.Parm[]{new CMException.Parm("Value", attrValue),
                            new CMException.Parm("Attribute", attribute)});
        }
    }

    /*
     * Public functions
     */

    /**
     * Returns the name of the behaviour
     *
     * @see #getBehaviourParms()
     */
    @Override
    public String getBehaviourName() {
        return behaviourName_;
    }

    /**
     * Returns the behaviour parms
     *
     * @see #getBehaviourName()
     */
    @Override
    public List<Object> getBehaviourParms() {
        return behaviourParms_;
    }


    /**
     * Returns the filter which specifies the object property value has to pass
     * to be accepted
     *
     * @return Filter attribute as a string value
     */
    public String getFilter() {
        return filter_;
    }

    /**
     * Returns array of references for reference type property
     *
     * @return array of references
     */
    public CMDbObjectClass[] getReferences() {
        return references_;
    }

    /**
     * Accepts 'name(parameter)'. The name is the text before the first '(' and the parameter is
     * the trimmed text up to the last ')', so a parameter may itself contain parentheses. For
     * example, 'evalPredicate(a(b))' gives the name evalPredicate and the parameter 'a(b)'. An
     * empty parameter is not stored, and finishLoading then reports a missing argument.
     */
    private void parseBehaviour(String behaviourStr) {
        if (behaviourStr.length() == 0) {
            return;
        }

        int pos = behaviourStr.indexOf('(');
        if (pos < 0) {
            throw new IllegalStateException("Malformed behaviour");
        }

        String bName = behaviourStr.substring(0, pos).trim();

        int startOfName = pos + 1;

        // The stored name is the element of BEHAVIOURS, not bName, so identity checks against the
        // same literals match later. An unknown name leaves behaviourName_ null and fails.
        for (int bIdx = 0; bIdx != BEHAVIOURS.length; bIdx++) {
            if (BEHAVIOURS[bIdx].equals(bName)) {
                behaviourName_ = BEHAVIOURS[bIdx];
            }
        }

        if (behaviourName_ == null) {
            throw new IllegalStateException("Unknown behaviour " + bName);
        }

        // find the last closing parenthesis
        pos = behaviourStr.lastIndexOf(')');
        if (pos < 0) {
            throw new IllegalStateException("bad behaviour");
        }

        String parm = behaviourStr.substring(startOfName, pos).trim();
        if (parm.length() > 0) {
            behaviourParms_.add(parm);
        }
    }

    /**
     * Second loading pass, for use once every property of the set exists. It resolves the
     * behaviour parameter against propSet_, so the behaviours that name a property need a non-null
     * set. Properties without a behaviour return at once. The parameter* behaviours only need a
     * non-empty argument.
     */
    public void finishLoading(CMDbConnection con) throws Exception {
        if (behaviourName_ == null) {
            return;
        }

        if (behaviourParms_.size() == 0) {
            throw new IllegalStateException("behaviour " + behaviourName_ + ": missing argument");
        }

        // extract and validate referenced property name
        String param = (String) behaviourParms_.get(0);

        // These behaviours name another property, and the first property with that name is used.
        // Its column list object is adopted, so both properties share the same CMDbColumn list.
        // validateDatabaseParameters then runs again to pick the serializer and binders for those
        // columns.
        if (behaviourName_ == "matchLocale" ||
                behaviourName_ == "isNotNULL" ||
                behaviourName_ == "matchLocaleGetLocale" ||
                behaviourName_ == "basedOn") {
            List<CMProperty> props = this.propSet_.getProperties(param);
            CMDbProperty prop;

            if (props == null) {
                throw new IllegalStateException("matchLocale: bad property name");
            }

            prop = (CMDbProperty) props.get(0);

            // remember the multilingual property
            if (behaviourName_ == "matchLocale") {
                setMultilingualProperty(prop);
                prop.setDefaultMultilingualProperty(this);
            }

            if ((behaviourName_ == "matchLocale" || behaviourName_ == "matchLocaleGetLocale") &&
                    !param.equals("name")) {
                // Set the name of the property to which this multi-lingual property is bound in the
                // multi-lingual table.
                propNameInTable_ = param;
            }

            // copy the columns and revalidate
            columns_ = prop.columns_;
            validateDatabaseParameters(con.getConnection());
        } else if (behaviourName_ == "evalPredicate" || behaviourName_ == "evalDBPredicate") {
            // The textual predicate is parsed once and replaces parameter 0, so after this pass
            // getBehaviourParms holds a CMStorePathPredicate there instead of a String. A parse
            // error becomes an IllegalStateException carrying the cause's text.
            StringReader reader = new StringReader(param);
            CMPathStepTokenizer toker = new CMPathStepTokenizer(reader);

            try {
                CMStorePathPredicate thePred =
                        new CMStorePathPredicate(toker, -1);
                behaviourParms_.set(0, thePred);
            } catch (Exception ex) {
                throw new IllegalStateException("evalPredicate: invalid predicate " + ex.toString());
            }
        } else if (behaviourName_ == "rankLocale") {
            // rankLocale and rankFormat only take over the named property's columns and rebind,
            // with no multilingual linking.
            List<CMProperty> props = this.propSet_.getProperties(param);
            CMDbProperty prop;

            if (props == null) {
                throw new IllegalStateException("rankLocale: bad property name");
            }

            prop = (CMDbProperty) props.get(0);

            // copy the columns and revalidate
            this.columns_ = prop.columns_;
            validateDatabaseParameters(con.getConnection());
        } else if (behaviourName_ == "rankFormat") {
            List<CMProperty> props = this.propSet_.getProperties(param);
            CMDbProperty prop;

            if (props == null) {
                throw new IllegalStateException("rankFormat: bad property name");
            }

            prop = (CMDbProperty) props.get(0);

            // copy the columns and revalidate
            this.columns_ = prop.columns_;
            validateDatabaseParameters(con.getConnection());
        }
    }

    /**
     * Zero both when no columns were defined and when a dataTypeMap produced an empty list.
     */
    public int columnCount() {
        if (columns_ == null) {
            return 0;
        } else {
            return columns_.size();
        }
    }

    /**
     * No bounds or null check, so callers must know that the index is below columnCount().
     */
    public CMDbColumn getColumn(int index) {
        return columns_.get(index);
    }

    @Override
    public CMPropertySet getPropertySet() {
        return this.propSet_;
    }

    /**
     * Returns true if the value of the property is cached
     */
    @Override
    public boolean isCached() {
        // Compares by identity against the fixed CMProperty instances, so only those very objects
        // count as cached, never an equal copy.
        return (this == CMProperty.DEFAULTNAME ||
                this == CMProperty.NAME ||
                this == CMProperty.ANCESTORS ||
                this == CMProperty.OBJECTCLASS ||
                this == CMProperty.HASCHILDREN ||
                this == CMProperty.DISPATCHERPATH ||
                this == CMProperty.TASKID ||
                this == CMProperty.EVENTID ||
                this == CMProperty._ISBURSTOUTPUT ||
                this == CMProperty.PARENT ||
                this == CMProperty.DISABLED ||
                this == CMProperty.SEARCHPATH ||
                this == CMProperty.STOREID ||
                this == CMProperty.ID ||
                this == CMProperty.TENANTID ||
                this == CMProperty.VERSION ||
                this == CMProperty.DOCUMENTID);
    }

    public boolean isStoredAsArray() {
        return (this.isStoredAsArray_);
    }

    /**
     * Combines the definition flag with the global store setting, whereas the static
     * externalizable table set uses the flag alone.
     */
    public boolean isExternalizable() {
        return (this.isExternalizable && this.isEOSEnabled());
    }

    @Override
    public boolean isEnumeration() {
        return (enumValues_ != null);
    }

    @Override
    public boolean isValidEnumValue(CMObjectClass objectClass, String value) {
        if (enumValues_ != null) {
            // getID returns -1 for an unknown value, which marks the value invalid. A property
            // that is not an enumeration accepts no value.
            return (enumValues_.getID(value) != -1);
        } else
            return false;
    }

    /**
     * Valid only for enumeration properties, as it reads enumValues_ directly. The ID is narrowed
     * to short, and an unknown value gives -1.
     */
    public short getEnumID(String value) {
        return (short) enumValues_.getID(value);
    }

    public String getEnumValue(short ID) {
        return enumValues_.getValue(ID);
    }

    /**
     * The name and type lookups below apply only to name/value pair properties, whose dataTypeMap
     * set enumNames_ and enumTypes_.
     */
    public short getNameEnumID(String name) {
        return (short) enumNames_.getID(name);
    }

    public String getNameEnumType(String name) {
        return enumNames_.getTypeName(name);
    }

    public String getNameEnumString(short ID) {
        return enumNames_.getValue(ID);
    }

    public short getTypeEnumID(String name) {
        return (short) enumTypes_.getID(name);
    }

    public String getTypeEnumString(short ID) {
        return enumTypes_.getValue(ID);
    }

    /**
     * Bit-index queries also require an enumeration property.
     */
    @Override
    public int getMaxBitIndex() {
        return enumValues_.getMaxBitIndex();
    }

    @Override
    public int getEnumValueBitIndex(String value) {
        return enumValues_.getBitIndex(value);
    }

    /**
     * Returns true if the property requires a value to indicate an ordinal
     * item in an item set.
     *
     * @return true if the property has associated ordinal value
     */
    public boolean hasOrdinal() {
        return hasOrdinal_;
    }

    /**
     * True if any column allows national characters. The loop stops at the first such column, and
     * a property without columns returns false.
     */
    public boolean canContainNationalChar() {
        boolean canContainNationalChar = false;
        if (this.columns_ != null) {
            for (int i = 0; !canContainNationalChar && i < this.columns_.size(); i++) {
                canContainNationalChar = this.columns_.get(i).getCanContainNationalChar();
            }
        }
        return canContainNationalChar;
    }

    public final boolean requiresCIHandling() {
        return this.requiresCIHandling_;
    }

    public final boolean storedAsBlob() {
        return this.storedAsBlob_;
    }

    /**
     * -1 when no column has a large-object type.
     */
    public int getLOBColumnIndex() {
        return this.lobColumnIdx_;
    }

    @Override
    public final boolean canBeAttachment() {
        return this.canBeAttachment_;
    }

    public CMDbStoreDataBinder getDataBinder() {
        return this.dataBinder_;
    }

    public CMDbStoreDataBinder getSearchDataBinder() {
        return this.searchDataBinder_;
    }

    @Override
    public CMDbStoreDataSerializer getDataSerializer() {
        return this.dataSerializer_;
    }

    /**
     * getter method for obtaining the default value attribute
     *
     * @return Value of the attribute referenced by defaultValue_
     */
    public String getDefaultValue() {
        return defaultValue_;
    }

    @Override
    public boolean requiresProxies() {
        return requiresProxies_;
    }

    /**
     * propID_ is -1 when no propID attribute was given, so any value from 0 up counts as an ID.
     */
    public boolean hasPropertyID() {
        return propID_ >= 0;
    }

    public int getPropertyID() {
        return propID_;
    }

    @Override
    public boolean hasSubproperties() {
        return subproperties_.size() > 0;
    }

    @Override
    public ArrayList<? extends CMProperty> getSubproperties() {
        return subproperties_;
    }

    @Override
    public ArrayList<? extends CMProperty> getSubpropertiesAndSelf() {
        return subpropertiesAndSelf_;
    }

    @Override
    public CMProperty getIndexProperty() {
        return indexProp_;
    }

    /**
     * Returns a new list ordered as self, then the index property if any, then the subproperties.
     * Unlike getSubpropertiesAndSelf, it includes the index property.
     */
    public List<CMProperty> getPropertySubComponents() {
        List<CMProperty> propertySubComponents = new ArrayList<CMProperty>();
        propertySubComponents.add(this);

        CMProperty indexProp = getIndexProperty();
        if (indexProp != null) {
            propertySubComponents.add(indexProp);
        }

        propertySubComponents.addAll(getSubproperties());

        return propertySubComponents;
    }

    @Override
    public boolean canReferenceClass(CMObjectClass objectClass) {
        // A class qualifies if subclassof holds for any referenced class. A null class, or a
        // property with no references, gives false.
        if (references_ == null || objectClass == null) {
            return false;
        }

        for (int i = 0; i < references_.length; i++) {
            if (references_[i] != null &&
                    objectClass.subclassof(references_[i])) {
                return true;
            }
        }

        return false;
    }

    @Override
    public ArrayList<String> getSupportedEnumValues() {
        // Non-enumerations get a new empty list; enumerations return the list supplied by their
        // enumeration.
        ArrayList<String> ret = new ArrayList<String>();
        if (isEnumeration()) {
            ret = enumValues_.getAllSupportedEnumValues();
        }
        return ret;
    }

    /**
     * Set on the multilingual property by finishLoading's matchLocale branch, pointing back at the
     * locale-matching property.
     */
    protected void setDefaultMultilingualProperty(CMProperty defaultMultilingual) {
        this.defaultMultilingualProperty = defaultMultilingual;
    }

    @Override
    public CMProperty getDefaultMultilingualProperty() {
        return this.defaultMultilingualProperty;
    }

    protected void setMultilingualProperty(CMProperty multilingual) {
        this.multilingualProperty = multilingual;
    }

    @Override
    public CMProperty getMultilingualProperty() {
        return this.multilingualProperty;
    }

    protected boolean isArchivingTrigger() {
        return this.isArchivingTrigger_;
    }

    @Override
    public String toString() {
        // Prints the owner class, a dot, then the property name.
        return getObjectClass() + "." + getName();
    }

    /*
     * Data members.
     */

    protected List<Object> behaviourParms_ = new ArrayList<Object>();
    protected CMDbPropertySet propSet_;  // The property set to which this belongs

    protected CMDbEnumeration enumValues_;   // Only if this property is an enumeration
    /**
     * Enumeration of allowed names for name/value pair properties, possibly a merge of several
     * enumerations.
     */
    protected CMDbEnumeration enumNames_;
    /**
     * Enumeration of value types for name/value pair properties.
     */
    protected CMDbEnumeration enumTypes_;

    /**
     * Set from the isStoredAsArray attribute and possibly switched on in
     * validateDatabaseParameters.
     */
    protected boolean isStoredAsArray_;
    protected boolean hasOrdinal_;

    protected String filter_;
    /**
     * True when the DBMS is case-sensitive and the column type needs case-insensitive comparison;
     * the multilingual and matchLocale branches set it their own way.
     */
    protected boolean requiresCIHandling_;

    protected String defaultValue_;     // default value for property in case of null value
    /**
     * Set for references that need proxy objects: pre-ID-based resolved references, or ID-based
     * ones flagged isRefsSecurity.
     */
    protected boolean requiresProxies_;

    protected CMDbStoreDataBinder dataBinder_;   // for loading and storing object properties
    protected CMDbStoreDataBinder searchDataBinder_; // for searching properties
    protected CMDbStoreDataSerializer dataSerializer_;   // for loading and storing object properties

    protected boolean storedAsBlob_;    // true if any column is a blob
    /**
     * Stays -1 when no column has a large-object type.
     */
    protected int lobColumnIdx_ = -1;      // The index of the LOB column

    protected boolean canBeAttachment_;

    /**
     * Null when the definition names no columns. A behaviour in finishLoading may replace it with
     * another property's list object.
     */
    protected ArrayList<CMDbColumn> columns_;

    /**
     * Raw bound text from the definition, parsed only when a numeric serializer is built.
     */
    protected String maxValueStr_;
    protected String minValueStr_;
    protected boolean minExclusive_;
    protected boolean maxExclusive_;

    /**
     * -1 means no propID attribute was given.
     */
    protected int propID_ = -1;

    protected CMDbObjectClass[] references_;

    protected ArrayList<CMDbProperty> subproperties_ = new ArrayList<CMDbProperty>();
    protected ArrayList<CMDbProperty> subpropertiesAndSelf_ = new ArrayList<CMDbProperty>();
    /**
     * True unless the global constructor passes false. The value is passed on to subproperties and
     * index properties that are built without a property set.
     */
    protected boolean strongValidation_ = true;
    protected CMDbProperty indexProp_;


    protected CMProperty multilingualProperty;
    protected CMProperty defaultMultilingualProperty;

    protected String behaviourName_; // Set only for properties with a behaviour

    protected boolean isArchivingTrigger_;

    /**
     * Names accepted by parseBehaviour. behaviourName_ always holds one of these exact String
     * objects, which is why the identity comparisons against the same literals elsewhere in the
     * class hold.
     */
    public static final String[] BEHAVIOURS =
            new String[]{"parameterString",
                    "parameterBoolean",
                    "parameterPropertyValue",
                    "matchLocale",
                    "evalPredicate",
                    "evalDBPredicate",
                    "rankLocale",
                    "rankFormat",
                    "isNotNULL",
                    "matchLocaleGetLocale",
                    "basedOn"};

    /**
     * Used here only to name the bound attribute in parse error messages.
     */
    protected static final String PROP_ATTR_MINVALUE =
            "minValue";

    protected static final String PROP_ATTR_MINEXCLUSIVEVALUE =
            "minExclusiveValue";

    protected static final String PROP_ATTR_MAXVALUE =
            "maxValue";

    protected static final String PROP_ATTR_MAXEXCLUSIVEVALUE =
            "maxExclusiveValue";

    /**
     * Process-wide list of tables that hold multilingual values. It is filled as multilingual
     * properties are bound, and each table appears once.
     */
    private static final List<String> MULTILINGUAL_PROP_TABLES =
            new ArrayList<String>();

    /**
     * Process-wide set of tables of externalizable properties, filled in initialize from the
     * definition flag.
     */
    private static final Set<String> EXTERNALIZABLE_PROP_TABLES = new HashSet<String>();

    /**
     * Returns the live list itself, so callers see later additions.
     */
    static List<String> getMultilingualPropTables() {
        return CMDbProperty.MULTILINGUAL_PROP_TABLES;
    }

    /**
     * A null table name gives false.
     */
    static boolean isMultilingualPropTable(String tableName) {
        if (tableName != null) {
            return CMDbProperty.MULTILINGUAL_PROP_TABLES.contains(tableName);
        } else {
            return false;
        }
    }

    /**
     * True only for tables recorded while loading properties flagged isExternalizable.
     */
    static boolean isExternalizablePropTable(String tableName) {
        return CMDbProperty.EXTERNALIZABLE_PROP_TABLES.contains(tableName);
    }

}
