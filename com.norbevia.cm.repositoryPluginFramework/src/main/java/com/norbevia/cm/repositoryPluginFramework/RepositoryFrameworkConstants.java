/*
 * Collects the names matched when reading plugin configuration. ELEMENT_ constants name elements,
 * ATTR_ constants name their attributes, and CONDITION_ constants name kinds of condition. The
 * class has only public static final fields and no behavior, so changing a value changes the
 * configuration text that code using these constants will match.
 */
package com.norbevia.cm.repositoryPluginFramework;

public class RepositoryFrameworkConstants {
	// Tags used in plugin configuration file
	public static final String ELEMENT_PROPERTIES = "properties";
	public static final String ELEMENT_PROPERTY = "property";
	public static final String ELEMENT_ASSOCIATED_DOCUMENT = "associatedObjectTypes";
	public static final String ELEMENT_PARAMETERS = "parameters";
	public static final String ELEMENT_PARAMETER = "parameter";
	public static final String ELEMENT_OBJECT_TYPES = "objectTypes";
	public static final String ELEMENT_OBJECT_TYPE = "objectType";
	public static final String ELEMENT_WRITE_CONFIGURATION = "writeConfiguration";
	public static final String ELEMENT_QUERY_CONFIGURATION = "queryConfiguration";
	public static final String ELEMENT_QUERY = "query";
	public static final String ELEMENT_CONDITION = "condition";
	public static final String ELEMENT_OPTIONALCLAUSES = "optionalClauses";
	public static final String ELEMENT_CLAUSE = "clause";

	/**
	 * Attribute names. The two value-handler attributes each have a matching ...Argument attribute
	 * declared further down.
	 */
	public static final String ATTR_VALUE_HANDLER = "valueHandler";
	public static final String ATTR_VALUE_HANDLER_FOR_CONFLICT_RESOLUTION = "valueHandlerForConflictResolution";
	public static final String ATTR_METADATA_PROPERTY_NAME = "metadataPropertyName";
	public static final String ATTR_REPOSITORY_OBJECT_TYPE_NAME = "repositoryObjectTypeName";
	public static final String ATTR_REPOSITORY_PROPERTY_NAME = "repositoryName";
	public static final String ATTR_REPOSITORY_PROPERTY_TYPE = "repositoryType";
	public static final String ATTR_REPOSITORY_OBJECT_TYPE_IS_FOLDER = "isFolder";
	/**
	 * Three constants here share the value "name" (object type, query and parameter). They are
	 * interchangeable as strings and differ only in the constant chosen where they are used.
	 */
	public static final String ATTR_OBJECT_TYPE_NAME = "name";
	public static final String ATTR_QUERY_NAME = "name";
	public static final String ATTR_QUERY_PREREQUISITE_QUERIES = "prerequisiteQueries";
	public static final String ATTR_QUERY_SUBSEQUENT_QUERIES = "subsequentQueries";
	public static final String ATTR_QUERY_CONDITION_PARAMETER = "conditionParameter";
	public static final String ATTR_QUERY_RESULT_PROCESSOR = "resultProcessor";
	public static final String ATTR_PARAMETER_NAME = "name";
	public static final String ATTR_PARAMETER_TYPE = "type";
	public static final String ATTR_VALUE = "value";
	public static final String QUERY_CONFIGURATION_TYPE = "queryConfigurationType";
	public static final String ATTR_QUERY_TEXT = "queryText";
	public static final String ATTR_CLAUSE_TEXT = "clauseText";
	/**
	 * Declared as Object rather than String. They can be compared with equals, but they cannot be
	 * passed where a String is required without a cast.
	 */
	public static final Object CONDITION_AND = "and";
	public static final Object CONDITION_OR = "or";
	public static final Object CONDITION_METADATA_EXISTS = "metadataExists";
	public static final Object CONDITION_METADATA_VALUE = "metadataValue";
	public static final String ATTR_VALUE_HANDLER_ARGUMENT = "valueHandlerArgument";
	public static final String ATTR_VALUE_HANDLER_FOR_CONFLICT_RESOLUTION_ARGUMENT = "valueHandlerForConflictResolutionArgument";
	public static final String ATTR_LOCATION_DESCRIBED_BY = "locationDescribedBy";

	/**
	 * Element and attribute names for character mappings, where each entry pairs an
	 * invalidCharacter attribute with a replaceWith attribute.
	 */
	public static final String ELEMENT_CHAR_MAPPINGS = "characterMappings";
	public static final String ELEMENT_CHAR_MAPPING = "characterMapping";
	public static final String ATTR_INVALID_CHAR = "invalidCharacter";
	public static final String ATTR_REPLACE_WITH = "replaceWith";

	public static final String URL_REPOSITORYSERVICE_PLACEHOLDER1 = "x";
	public static final String URL_REPOSITORYSERVICE_PLACEHOLDER2 = "y";
}
