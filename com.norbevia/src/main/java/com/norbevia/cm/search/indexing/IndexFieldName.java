/*
 * Holds the string keys used in the search index's JSON, both for the schema description and for
 * object documents. Some values repeat across groups: "id", "type", "name" and "version" each
 * appear twice, so a key's value alone cannot tell a schema key from a document field.
 * CMIndexBuilder writes merged reference arrays under REFERENCES, and writes the virtual parent
 * under the literal "virtualParent", which must stay equal to VIRTUALPARENT.
 */
package com.norbevia.cm.search.indexing;

/**
 * Names of the fields used in the search index.
 */
public class IndexFieldName {
    // Name of the index
    public static final String CM_INDEX_NAME = "cm";

    //Fields describing the index schema
    public static final String SCHEMA_FIELD_NAME = "schema";
    /**
     * Same value as ID, so the schema's identifier key and a document's id field cannot be told
     * apart by value.
     */
    public static final String ID_FIELD_NAME = "id";
    public static final String UNIQUE_ID_FIELD_NAME = "uniqueid";
    public static final String INSTANCE_FIELD_NAME = "instance";
    /**
     * Same value as VERSION.
     */
    public static final String SCHEMA_VERSION_FIELD_NAME = "version";
    public static final String FIELDS_FIELD_NAME = "fields";
    public static final String NAME_FIELD_NAME = "name";
    public static final String REQUIRED_FIELD_NAME = "required";
    /**
     * Same value as TYPE.
     */
    public static final String TYPE_FIELD_NAME = "type";
    public static final String HANDLING_FIELD_NAME = "handling";
    public static final String ANALYSIS_FIELD_NAME = "analysis";
    public static final String BOOST_FIELD_NAME = "boost";

    //Properties that common for all CM objects. Not a complete list.  Only those that don't fall into Special object categories.
    public static final String ID = "id";
    /**
     * Separate from ID, so a document can carry both keys.
     */
    public static final String CMID = "cmid";
    public static final String TYPE = "type";
    public static final String SELFURL = "selfUrl";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String CREATION_TIME = "creationTime";
    public static final String MODIFICATION_TIME = "modificationTime";
    /**
     * GRANT and DENY below are separate keys beside this one.
     */
    public static final String PERMISSIONS = "permissions";
    public static final String GRANT = "grant";
    public static final String DENY = "deny";
    public static final String OWNER = "owner";
    /**
     * CMIndexBuilder copies field names from its serializer factory, so changing a value here
     * changes the key only where this constant is read.
     */
    public static final String TENANTID = "tenantID";

    //Specials
    public static final String DESCENDANTS = "descendants";
    /**
     * CMIndexBuilder stores the ancestors JSON under the serializer's field name and adds the
     * virtual parent beside it in the same step.
     */
    public static final String ANCESTORS = "ancestors";
    public static final String CONTENT = "content";

    //Custom
    public static final String HIDDEN = "hidden";

    public static final String DISABLED = "disabled";
    public static final String CREDENTIAL = "credential";
    public static final String ACTIVE = "active";

    public static final String PRIORITY = "priority";
    public static final String REQUESTEDEXECUTIONTIME = "requestedExecutionTime";
    public static final String DISPATCHERID = "dispatcherID";
    public static final String STATUS = "status";

    public static final String USER = "user";
    public static final String HISTORY = "history";
    public static final String SNAPSHOTENABLED = "snapShotEnabled";
    /**
     * CMIndexBuilder puts one growing array here that gathers every index-reference property's
     * values for a single object.
     */
    public static final String REFERENCES = "references";

    public static final String ICONURI = "iconURI";
    public static final String DEFAULTSCREENTIP = "defaultScreenTip";
    public static final String ROUTINGHINTS = "routingHints";

    public static final String TAGS = "tags";

    public static final String DOCUMENTID = "documentID";
    public static final String DOCUMENTTYPE = "documentType";
    /**
     * Shares the value of SCHEMA_VERSION_FIELD_NAME.
     */
    public static final String VERSION = "version";

    //ID of the virtual parent of an indexed object, if any.
    public static final String VIRTUALPARENT = "virtualParent";
}
