/*
 * Reads a plugin's XML configuration resource, found from a consumer name and repository type, and
 * turns it into a connection configuration with a write part and a queries part.
 * createConfiguration drives the whole run: it creates the empty parts, resolves the resource
 * name, parses the document through the injected resource loader, then fills the write part (a
 * tree of object types with properties, nested and associated types, conditions and character
 * mappings) and the queries part (named queries with text, optional clauses, parameters,
 * properties and ordering, plus typed global parameters). The loaders share only the resource
 * loader and value-handler factory held in fields, and pass the resource name down so that errors
 * can name the file. A missing resource and a duplicated top-level section raise
 * RepositoryException, while missing attributes, bad conditions and bad mappings deeper down raise
 * IllegalStateException.
 */
package com.norbevia.cm.repository.plugin.configuration.xml;

import com.norbevia.cm.repository.plugin.configuration.IConfigurationCondition;
import com.norbevia.cm.repository.plugin.configuration.IPluginConfigurationBuilder;
import com.norbevia.cm.repository.plugin.configuration.IQueriesConfiguration;
import com.norbevia.cm.repository.plugin.configuration.IQueryConfiguration;
import com.norbevia.cm.repository.plugin.configuration.IRepositoryConnectionConfiguration;
import com.norbevia.cm.repository.plugin.configuration.IRepositoryObjectType;
import com.norbevia.cm.repository.plugin.configuration.IRepositoryQueryParameterConfiguration;
import com.norbevia.cm.repository.plugin.configuration.IWriteConfiguration;
import com.norbevia.cm.repository.plugin.configuration.RepositoryPropertyType;
import com.norbevia.cm.repositoryPluginAPI.IPropertyValueHandler;
import com.norbevia.cm.repositoryPluginAPI.RepositoryException;
import com.norbevia.cm.repositoryPluginFramework.IPluginResourceLoader;
import com.norbevia.cm.repositoryPluginFramework.RepositoryFrameworkConstants;
import com.norbevia.cm.repositoryPluginFramework.RepositoryObjectProperty;
import com.norbevia.cm.repositoryPluginFramework.RepositoryPluginErrors;
import com.norbevia.cmutils.messages.Message;
import com.norbevia.cmutils.xml.XMLUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class XmlPluginConfigurationBuilder implements IPluginConfigurationBuilder
{
	// current directory path
	private static final String CURRENT_DIR_PATH = ".//"; //$NON-NLS-1$
	// configuration file name separator
	private static final String CONSUMER_REPOSITORY_SEPARATOR = "_"; //$NON-NLS-1$
	// The folder where configuration files are stored
	public static final String RESOURCE_REPOSITORIES_CONFIG = "config/"; //$NON-NLS-1$
	// The extension for configuration XML files
	public static final String RESOURCE_REPOSITORIES_CONFIG_XML_EXTENTION = ".xml"; //$NON-NLS-1$
	/**
	 * Supplies the input stream for a resource path such as "config/sales_jdbc.xml"; used only by
	 * getPluginConfigurationFileInputStream.
	 */
	private IPluginResourceLoader resourceLoader;
	/**
	 * Builds a value handler from the handler name, metadata property name and argument of each
	 * property element.
	 */
	private PropertyValueHandlerFactory handlerFactory;

	/**
	 * Uses a freshly created PropertyValueHandlerFactory, so callers only need to supply the
	 * resource loader.
	 */
	public XmlPluginConfigurationBuilder(IPluginResourceLoader resourceLoader)
	{
		this(resourceLoader, new PropertyValueHandlerFactory());
	}

	// allows injection of a PropertyValueHandlerFactory
	XmlPluginConfigurationBuilder(IPluginResourceLoader resourceLoader, PropertyValueHandlerFactory handlerFactory)
	{
		this.resourceLoader = resourceLoader;
		this.handlerFactory = handlerFactory;
	}

	@Override
	public IRepositoryConnectionConfiguration createConfiguration(String consumerName, String repositoryType)
			throws RepositoryException
	{
		// Both parts are created empty and handed to createConnectionConfiguration before any
		// parsing; the load steps below then fill them in place, and a failure in any step throws
		// before the configuration is returned.
		WriteConfiguration writeConfiguration = createWriteConfiguration();
		QueriesConfiguration queryConfiguration = createQueryConfiguration();
		IRepositoryConnectionConfiguration configuration = createConnectionConfiguration( //
				writeConfiguration, //
				queryConfiguration);

		// Throws RepositoryException when both inputs are null; otherwise gives the short name
		// used to locate the resource.
		String resourceName = createConsumerRepositoryConfigurationName(consumerName, repositoryType);

		Document connectionConfigurationDocument = getPluginConfigurationDocument(resourceName);
		// The throw helper never returns normally, so the root element is read only from a parsed
		// document; a resource the loader cannot find surfaces here as RepositoryException
		// carrying the short name.
		if (connectionConfigurationDocument == null)
			throwConfigurationParsingException(resourceName);
		Element rootNode = connectionConfigurationDocument.getRootElement();

		// Both loaders read the same root element but write into separate parts; when their
		// section is absent each leaves its part empty.
		loadWriteConfiguration(writeConfiguration, resourceName, rootNode);
		loadQueriesConfiguration(queryConfiguration, resourceName, rootNode);

		return configuration;
	}

	private void loadQueriesConfiguration(QueriesConfiguration queryConfiguration, String resourceName, Element rootNode)
			throws RepositoryException
	{
		// Because of the descendant step, a queryConfiguration element anywhere in the document
		// counts, not only one directly under the root.
		List<Element> nodes = XMLUtils.selectNodes(rootNode, CURRENT_DIR_PATH + "queryConfiguration");

		// Two or more matching elements make the whole file fail rather than one being chosen.
		if (nodes.size() > 1)
		{
			// must have 0 or 1 queryConfiguration elements
			throwConfigurationParsingException(resourceName);
		}
		if (nodes.size() == 1)
		{
			Element queryConfigurationElement = nodes.get(0);
			// Queries are loaded before the global parameters; the two read different children of
			// the same element and fill different collections.
			loadQueries(queryConfiguration, resourceName, queryConfigurationElement);
			loadParameters(queryConfiguration, resourceName, queryConfigurationElement);
		}
	}

	private void loadWriteConfiguration(WriteConfiguration writeConfiguration, String resourceName, Element rootNode)
			throws RepositoryException
	{
		// Same descendant-step selection and zero-or-one rule as for queryConfiguration.
		List<Element> nodes = XMLUtils.selectNodes(rootNode, CURRENT_DIR_PATH + "writeConfiguration");
		if (nodes.size() > 1)
		{
			// must have 0 or 1 writeConfiguration elements
			throwConfigurationParsingException(resourceName);
		}

		if (nodes.size() == 1)
		{
			Element writeConfigurationElement = nodes.get(0);
			// Object types are loaded before character mappings; neither step depends on the
			// other's result.
			loadObjectTypes(writeConfiguration, resourceName, writeConfigurationElement);
			loadCharacterMappings(writeConfiguration, resourceName, writeConfigurationElement);
		}
	}

	private void loadCharacterMappings(WriteConfiguration configuration, String resourceName,
			Element writeConfigurationNode)
	{
		// Only the first characterMappings child is read.
		Element characterMappingsElement = getOptionalChildElement(writeConfigurationNode, "characterMappings");
		if (characterMappingsElement == null)
		{
			// optional
			return;
		}

		// Mappings are built, then cross-checked, and stored only when at least one remains, so an
		// element whose entries all have an empty invalidCharacter leaves the configuration's
		// mappings unset.
		Map<String, String> characterMappings = buildCharacterMappings(resourceName, characterMappingsElement);
		validateMappings(characterMappings);
		if (!characterMappings.isEmpty())
		{
			configuration.setCharacterMappings(characterMappings);
		}
	}

	/**
	 * Compares every key against every replacement, its own included, and throws
	 * IllegalStateException on the first replacement that contains a key. With {"/" -> "-", ":" ->
	 * "/"} it throws because the replacement "/" contains the key "/"; {"&" -> "&amp;"} throws
	 * because a replacement contains its own key. Null replacements are skipped. The cost grows
	 * with the square of the number of mappings.
	 */
	private void validateMappings(Map<String, String> characterMappings)
	{
		// make sure no replacement characters are invalid characters
		// note this isn't fool proof, but it covers some
		for (Iterator<String> invalidStringIterator = characterMappings.keySet().iterator(); invalidStringIterator.hasNext();)
		{
			String invalidString = invalidStringIterator.next();
			for (Iterator<String> replacementStringIterator = characterMappings.values().iterator(); //
					replacementStringIterator.hasNext();)
			{
				String replacementString = replacementStringIterator.next();
				if (replacementString != null && replacementString.contains(invalidString))
				{
					throw new IllegalStateException("\"replaceWith=" + replacementString
							+ "\" cannot contain invalid character string \""
							+ invalidString + "\"");
				}
			}
		}
	}

	private Map<String, String> buildCharacterMappings(String resourceName, Element characterMappingsElement)
	{
		// Keyed by invalidCharacter, so a later characterMapping with the same invalidCharacter
		// replaces the earlier one's replacement.
		HashMap<String, String> characterMappings = new HashMap<String, String>();

		List<Element> characterMappingNodes = selectCharacterMappingNodes(characterMappingsElement);

		for (Element characterElement : characterMappingNodes)
		{
			// A missing invalidCharacter throws, an empty one is skipped below, and a missing
			// replaceWith is stored as a null replacement.
			String invalidCharacterStr = getRequiredAttribute(characterElement, "invalidCharacter", resourceName);
			String replacementCharacterStr = getOptionalAttribute(characterElement, "replaceWith");

			if (StringUtils.isNotEmpty(invalidCharacterStr))
			{
				characterMappings.put(invalidCharacterStr, replacementCharacterStr);
			}
		}

		return characterMappings;
	}

	private void loadQueries(QueriesConfiguration queriesConfiguration, String resourceName,
			Element queryConfigurationElement)
	{
		// The descendant step loads every query element at any depth below queryConfiguration,
		// each as a separate query.
		List<Element> queryElements = XMLUtils.selectNodes(queryConfigurationElement, CURRENT_DIR_PATH + "query");
		for (Element queryElement : queryElements)
		{
			IQueryConfiguration queryConfiguration = loadQueryConfiguration(queryElement, resourceName);
			queriesConfiguration.addQuery(queryConfiguration);
		}
	}

	private IQueryConfiguration loadQueryConfiguration(Element queryElement, String resourceName)
	{
		// Builds one query in a fixed sequence: name and optional attributes, query text, optional
		// clauses, parameters, properties, then the prerequisite and subsequent query name lists.
		RepositoryQueryConfiguration query = createQueryConfiguration(queryElement, resourceName);
		loadQueryText(queryElement, query);
		loadOptionalClauses(queryElement, query, resourceName);
		loadQueryParameters(query, queryElement, resourceName);
		loadQueryProperties(query, queryElement, resourceName);
		loadQueryPreRequisiteQueries(query, queryElement);
		loadQuerySubsequentQueries(query, queryElement);
		return query;
	}

	private RepositoryQueryConfiguration createQueryConfiguration(Element queryElement, String resourceName)
	{
		// The name is required; conditionParameter and resultProcessor are applied only when
		// non-empty, so an empty attribute acts like an absent one.
		String queryName = getRequiredAttribute(queryElement, "name", resourceName);
		RepositoryQueryConfiguration query = new RepositoryQueryConfiguration(queryName);

		// load the condition parameter for the query
		String conditionParameter = getOptionalAttribute(queryElement, "conditionParameter");
		String resultPorcessorName = getOptionalAttribute(queryElement, "resultProcessor");
		if (StringUtils.isNotEmpty(resultPorcessorName))
		{
			query.setResultProcessorName(resultPorcessorName);
		}
		if (StringUtils.isNotEmpty(conditionParameter))
		{
			query.setConditionParameterName(conditionParameter);
		}
		return query;
	}

	private void loadOptionalClauses(Element queryElement, RepositoryQueryConfiguration query, String resourceName)
	{
		Element optionalClausesElement = getOptionalChildElement(queryElement, "optionalClauses");
		if (optionalClausesElement != null)
		{
			// Each clause needs a name attribute; its text comes from the clauseText child and its
			// parameters use the same name and repositoryType format as query parameters.
			List<Element> clauseElements = XMLUtils.selectNodes(optionalClausesElement, CURRENT_DIR_PATH + "clause"); //$NON-NLS-1$

			// load the optional clauses for the query
			for (Element clauseElement : clauseElements)
			{
				String name = getRequiredAttribute(clauseElement, "name", resourceName);
				Element clauseTextElement = getOptionalChildElement(clauseElement, "clauseText");
				String text = clauseTextElement.getText();
				RepositoryQueryOptionalClause clause = new RepositoryQueryOptionalClause(name);
				loadClauseParameters(clause, clauseElement, resourceName);
				clause.setClauseText(text);
				// Registers the clause under its own name attribute.
				query.addOptionalClause(name, clause);
			}
		}
	}

	private void loadClauseParameters(RepositoryQueryOptionalClause clause, Element clauseElement, String resourceName)
	{
		// Reads the clause's own parameters/parameter children, independent of the enclosing
		// query's parameters.
		List<Element> parameterElements = selectParameterNodes(clauseElement);
		for (Element parameterElement : parameterElements)
		{
			IRepositoryQueryParameterConfiguration parameter = createQueryParameterConfiguration(parameterElement,
					resourceName);
			clause.addParameter(parameter);
		}
	}

	private void loadQueryText(Element queryElement, RepositoryQueryConfiguration query)
	{
		Element queryTextElement = getOptionalChildElement(queryElement, "queryText");
		// Without a queryText child the query's text setter is never called.
		if (queryTextElement != null)
		{
			query.setQueryText(queryTextElement.getText());
		}
	}

	private void loadQueryProperties(RepositoryQueryConfiguration query, Element queryElement, String resourceName)
	{
		List<Element> propertyElements = selectPropertyNodes(queryElement);
		for (Element propertyElement : propertyElements)
		{
			// Query properties use the fixed type name "queryConfigurationType" and the relaxed
			// attribute rules of createRepositoryQueryObjectProperty, where metadataPropertyName
			// is required and the repository name and type are optional.
			RepositoryObjectProperty targetProperty = createRepositoryQueryObjectProperty(propertyElement, resourceName,
					"queryConfigurationType");
			// The same property object is passed to both addProperty and addRepositoryProperty.
			query.addProperty(targetProperty);
			query.addRepositoryProperty(targetProperty);
		}
	}

	private void loadQueryParameters(RepositoryQueryConfiguration query, Element queryElement, String resourceName)
	{
		// Query parameters need name and repositoryType; these differ from the global parameters
		// in loadParameters, which take name, type and value.
		List<Element> parameterElements = selectParameterNodes(queryElement);
		for (Element parameterElement : parameterElements)
		{
			IRepositoryQueryParameterConfiguration parameter = createQueryParameterConfiguration(parameterElement,
					resourceName);
			query.addParameter(parameter);
		}
	}

	private void loadQueryPreRequisiteQueries(RepositoryQueryConfiguration query, Element queryElement)
	{
		String queryPreRequisites = getOptionalAttribute(queryElement, "prerequisiteQueries");
		// An empty or absent attribute adds nothing; "loadUsers, loadGroups" adds ["loadUsers",
		// "loadGroups"].
		if (StringUtils.isNotEmpty(queryPreRequisites))
		{
			List<String> queryNamesList = splitAttributeValue(queryPreRequisites);
			query.addPrerequisiteQueryNames(queryNamesList);
		}
	}

	private void loadQuerySubsequentQueries(RepositoryQueryConfiguration query, Element queryElement)
	{
		String subsequentQueries = getOptionalAttribute(queryElement, "subsequentQueries");
		// Same parsing as the prerequisite list, e.g. "a b" gives ["a", "b"].
		if (StringUtils.isNotEmpty(subsequentQueries))
		{
			List<String> queryNamesList = splitAttributeValue(subsequentQueries);
			query.addSubsequentQueryNames(queryNamesList);
		}
	}

	private List<String> splitAttributeValue(String attibuteValue)
	{
		// StringUtils.split treats each character of ", " as a separator and drops empty tokens,
		// so "a, b,,c" gives [a, b, c]; Arrays.asList makes the result a fixed-size list.
		return Arrays.asList(StringUtils.split(attibuteValue, ", "));
	}

	private void loadObjectTypeProperties(Element objectTypeElement, IRepositoryObjectType objectType,
			String resourceName)
	{
		List<Element> propertyElements = selectPropertyNodes(objectTypeElement);
		for (Element propertyElement : propertyElements)
		{
			// Write properties carry the owning object type's name and require repositoryName and
			// repositoryType.
			RepositoryObjectProperty targetProperty = createRepositoryObjectProperty(propertyElement, resourceName,
					objectType.getName());
			objectType.addProperty(targetProperty);

			/*
			 * add associated object type information Ex.
			 * <associatedObjectTypes> <objectType name="CustReport"
			 * isFolder="false"> <property repositoryName="URI"
			 * repositoryType="string" valueHandler="identityValue"
			 * metadataPropertyName="CM.URI" /> </objectType>
			 * </associatedObjectTypes>
			 */

			Element associatedDocumentElement = getOptionalChildElement(propertyElement, "associatedObjectTypes");

			// If the associatedObjectTypes wrapper exists but has no objectType child,
			// createAssociatedPropertyObjectType returns null and null is set on the property.
			if (associatedDocumentElement != null)
			{
				IRepositoryObjectType associatedProperyObjectType = createAssociatedPropertyObjectType(
						associatedDocumentElement, resourceName);
				targetProperty.setAssociatedPropertyObjectType(associatedProperyObjectType);
			}
			/*
			 * Ex. Creation of IRepositoryObjectType for the property element
			 * which is mapped to the enclosedObjectType <objectType name="Task"
			 * isFolder="false"> <properties> <property repositoryName="type"
			 * repositoryType="string" valueHandler="literal"
			 * valueHandlerArgument="2" /> <property
			 * repositoryName="enclosedObject" repositoryType="string"
			 * valueHandler="fromMetadata" metadataPropertyName="CM.URI">
			 * <objectType
			 * name="Folder" isFolder="true"> <properties> <property
			 * repositoryName="name" repositoryType="string"
			 * metadataPropertyName="CM.present" valueHandler="metadataName" />
			 * </properties> </objectType> </property> </properties>
			 * </objectType>
			 */
			Element enclosedElement = getOptionalChildElement(propertyElement, "objectType");
			// An enclosed objectType sits directly under the property; its own properties may
			// enclose further types, so this recursion through loadObjectType can go to any depth.
			if (enclosedElement != null)
			{
				IRepositoryObjectType enclosedObjectType = loadObjectType(enclosedElement, resourceName);

				// check for child object types
				loadChildObjectTypes(enclosedElement, enclosedObjectType, resourceName);
				targetProperty.setEnclosedObjectType(enclosedObjectType);
			}
		}
	}

	private IRepositoryObjectType createAssociatedPropertyObjectType(Element associatedDocumentElement,
			String resourceName)
	{
		// Only the first objectType child of the wrapper is used.
		Element objectTypeElement = getOptionalChildElement(associatedDocumentElement, "objectType");
		if (objectTypeElement == null)
		{
			return null; // optional
		}

		// Loaded the same way as root types, including the nested objectTypes children.
		IRepositoryObjectType objectType = loadObjectType(objectTypeElement, resourceName);

		// check for child object types
		loadChildObjectTypes(objectTypeElement, objectType, resourceName);

		return objectType;
	}

	private void loadObjectTypeCondition(Element objectTypeElement, RepositoryObjectType objectType,
			String resourceName)
	{
		// Throws if more than one condition child exists; none means the object type has no
		// condition.
		Element rootConditionElement = selectConditionNode(objectTypeElement);
		if (rootConditionElement == null)
		{
			// optional
			return;
		}

		// Each child element of the condition element becomes one condition, and exactly one is
		// allowed: two leaf conditions side by side must be wrapped in an and or or element.
		List<IConfigurationCondition> conditions = createConditions(rootConditionElement, resourceName);

		if (conditions.size() != 1)
		{
			// only supports one root condition
			throw new IllegalStateException("expected one root condition but found " + conditions.size() + " in "
					+ resourceName);
		}

		objectType.setCondition(conditions.get(0));
	}

	private List<IConfigurationCondition> createConditions(Element rootConditionElement, String resourceName)
	{
		List<IConfigurationCondition> conditions = new ArrayList<IConfigurationCondition>();

		// elements() returns every child element whatever its name, so an unexpected child reaches
		// the unsupported-condition branch and throws.
		@SuppressWarnings("unchecked")
		List<Element> conditionElements = rootConditionElement.elements();
		for (Element conditionElement : conditionElements)
		{
			IConfigurationCondition condition = null;
			// The null placeholder is only handed through; createCondition either returns a new
			// condition or throws.
			condition = createCondition(resourceName, conditionElement, condition);
			conditions.add(condition);
		}
		return conditions;
	}

	private IConfigurationCondition createCondition(String resourceName, Element conditionElement,
			IConfigurationCondition condition)
	{
		// Dispatches on the element name: the and and or constants recurse through
		// createConditions and build a tree of any depth, while the two metadata constants make
		// leaf conditions from attributes.
		String conditionName = conditionElement.getName();
		if (conditionName.equals(RepositoryFrameworkConstants.CONDITION_AND))
		{
			List<IConfigurationCondition> childConditions = createConditions(conditionElement, resourceName);
			// An and or or element with no child elements throws instead of producing an empty
			// composite.
			verifyChildConditions(resourceName, childConditions);
			condition = new AndConfigurationCondition(childConditions);
		}
		else if (conditionName.equals(RepositoryFrameworkConstants.CONDITION_OR))
		{
			List<IConfigurationCondition> childConditions = createConditions(conditionElement, resourceName);
			verifyChildConditions(resourceName, childConditions);
			condition = new OrConfigurationCondition(childConditions);
		}
		else if (conditionName.equals(RepositoryFrameworkConstants.CONDITION_METADATA_EXISTS))
		{
			String metadataPropertyName = getRequiredAttribute(conditionElement, "metadataPropertyName", resourceName);
			condition = new MetadataExistsConfigurationCondition(metadataPropertyName);
		}
		else if (conditionName.equals(RepositoryFrameworkConstants.CONDITION_METADATA_VALUE))
		{
			String metadataPropertyName = getRequiredAttribute(conditionElement, "metadataPropertyName", resourceName);
			// Both the property name and the value are required for a metadata value comparison.
			String metadataPropertyValue = getRequiredAttribute(conditionElement, "value", resourceName);
			condition = new MetadataStringValueConfigurationCondition(metadataPropertyName, metadataPropertyValue);
		}
		else
		{
			// Any other element name inside a condition stops the whole load.
			throw new IllegalStateException("unsupported condition " + conditionName + " in " + resourceName);
		}
		return condition;
	}

	private void verifyChildConditions(String resourceName, List<IConfigurationCondition> childConditions)
	{
		if (childConditions.size() == 0)
		{
			throw new IllegalStateException("missing child conditions in " + resourceName);
		}
	}

	private List<Element> selectPropertyNodes(Element objectTypeElement)
	{
		// Direct path only: properties must be the immediate child of the given element and
		// property its immediate child.
		return XMLUtils.selectNodes(objectTypeElement, "./properties/property");
	}

	private Element selectConditionNode(Element objectTypeElement)
	{
		// The message uses the XML element name, e.g. "objectType", not the type's name attribute.
		List<Element> conditionElements = XMLUtils.selectNodes(objectTypeElement, "./condition");
		return getSingleElementFromList(objectTypeElement.getName(), conditionElements);
	}

	private Element getSingleElementFromList(String parentElementName, List<Element> elements)
	{
		// The message always mentions conditions, since condition selection is this method's only
		// caller.
		if (elements.size() > 1)
		{
			throw new IllegalStateException("unexpected number of conditions in " + parentElementName);
		}
		if (elements.size() == 1)
		{
			return elements.get(0);
		}
		else
		{
			return null;
		}
	}

	private List<Element> selectParameterNodes(Element objectTypeElement)
	{
		return XMLUtils.selectNodes(objectTypeElement, "./parameters/parameter");
	}

	private List<Element> selectCharacterMappingNodes(Element characterMappingsElement)
	{
		return XMLUtils.selectNodes(characterMappingsElement, "./characterMapping");
	}

	private void loadObjectTypes(WriteConfiguration configuration, String resourceName,
			Element writeConfigurationNode)
	{
		// Returning early leaves the write configuration without a root object type.
		Element objectTypesElement = getOptionalChildElement(writeConfigurationNode, "objectTypes");
		if (objectTypesElement == null)
		{
			// optional
			return;
		}
		// Only the first objectType under objectTypes becomes the root; any sibling objectType
		// elements there are not read.
		Element objectTypeElement = getOptionalChildElement(objectTypesElement, "objectType");
		if (objectTypeElement == null)
		{
			// optional
			return;
		}

		IRepositoryObjectType objectType = loadObjectType(objectTypeElement, resourceName);
		// The root is stored before its children are attached, and they are then added to this
		// same object.
		configuration.setRootObjectType(objectType);

		// check for child object types
		loadChildObjectTypes(objectTypeElement, objectType, resourceName);
	}

	private IRepositoryObjectType loadObjectType(Element objectTypeElement, String resourceName)
	{
		// The name is required and becomes the name stamped on each property of the type.
		String objectTypeName = getRequiredAttribute(objectTypeElement, "name", resourceName);

		RepositoryObjectType objectType = new RepositoryObjectType(objectTypeName);

		// Order is attributes, properties (which may recurse into enclosed or associated types),
		// then the optional condition.
		loadObjectTypeAttributes(objectTypeElement, objectType);
		loadObjectTypeProperties(objectTypeElement, objectType, resourceName);
		loadObjectTypeCondition(objectTypeElement, objectType, resourceName);

		return objectType;
	}

	private void loadObjectTypeAttributes(Element objectTypeElement, RepositoryObjectType objectType)
	{
		// add isFolder attribute
		String isFolderAttribute = getOptionalAttribute(objectTypeElement, "isFolder"); //$NON-NLS-1$
		if (isFolderAttribute != null)
		{
			// Boolean.valueOf yields true only for "true" in any case, so "yes" or "1" give false
			// without an error; an absent attribute leaves the type's default.
			boolean isFolder = Boolean.valueOf(isFolderAttribute);
			objectType.setIsFolder(isFolder);
		}
		// add the location description name to an instance of the object type
		// definition.
		String locationDescribedBy = getOptionalAttribute(objectTypeElement, "locationDescribedBy");
		// Stored as given, including an empty string; only an absent attribute is skipped.
		if (locationDescribedBy != null)
		{
			objectType.setLocationDescriptionPropName(locationDescribedBy);
		}
	}

	private void loadChildObjectTypes(Element objectTypeElement, IRepositoryObjectType objectType, String resourceName)
	{
		// check for child object types
		Element objectTypesElement = getOptionalChildElement(objectTypeElement, "objectTypes");

		if (objectTypesElement != null)
		{
			@SuppressWarnings("unchecked")
			List<Element> childElements = objectTypesElement.elements("objectType");
			for (Iterator<Element> childElementsIterator = childElements.iterator(); childElementsIterator.hasNext();)
			{
				Element childObjectTypeElement = childElementsIterator.next();
				// recursive call!
				IRepositoryObjectType childObjectType = loadObjectType(childObjectTypeElement, resourceName);
				objectType.addChild(childObjectType);
				loadChildObjectTypes(childObjectTypeElement, childObjectType, resourceName);
			}

		}

	}

	private RepositoryObjectProperty createRepositoryObjectProperty(Element propertyElement, String resourceName,
			String repositoryObjectTypeName)
	{
		String repositoryPropertyName = getRequiredAttribute(propertyElement, "repositoryName", resourceName);
		// RepositoryPropertyType.valueOf needs an exact enum constant name, so an unknown or
		// differently cased value throws IllegalArgumentException.
		String repositoryPropertyType = getRequiredAttribute(propertyElement, "repositoryType", resourceName);
		String metadataPropertyName = getOptionalAttribute(propertyElement, "metadataPropertyName");
		String propertyValueHandlerName = getOptionalAttribute(propertyElement, "valueHandler");
		String propertyValueHandlerArgument = getOptionalAttribute(propertyElement, "valueHandlerArgument");
		// The same metadataPropertyName feeds both the normal handler and the conflict-resolution
		// handler; only the handler names and arguments differ.
		IPropertyValueHandler valueHandler = handlerFactory.createValueHandler(propertyValueHandlerName,
				metadataPropertyName, propertyValueHandlerArgument);
		// conflict resolution value handlers
		String propertyValueHandlerForConflictResolutionName = getOptionalAttribute(propertyElement,
				"valueHandlerForConflictResolution");
		String propertyValueHandlerForConflictResolutionArgument = getOptionalAttribute(propertyElement,
				"valueHandlerForConflictResolutionArgument");
		IPropertyValueHandler valueHandlerForConflictResolution = handlerFactory.createValueHandler(
				propertyValueHandlerForConflictResolutionName, metadataPropertyName,
				propertyValueHandlerForConflictResolutionArgument);

		return new RepositoryObjectProperty(repositoryObjectTypeName,
				repositoryPropertyName, RepositoryPropertyType.valueOf(repositoryPropertyType), //
				valueHandler, valueHandlerForConflictResolution, metadataPropertyName);
	}

	private RepositoryObjectProperty createRepositoryQueryObjectProperty(Element propertyElement, String resourceName,
			String repositoryObjectTypeName)
	{
		// Here repositoryName and repositoryType may be absent, and a missing type is kept as null
		// rather than passed to valueOf.
		String repositoryPropertyName = getOptionalAttribute(propertyElement, "repositoryName");
		String repositoryPropertyType = getOptionalAttribute(propertyElement, "repositoryType");
		String metadataPropertyName = getRequiredAttribute(propertyElement, "metadataPropertyName", resourceName); //$NON-NLS-1$
		String propertyValueHandlerName = getOptionalAttribute(propertyElement, "valueHandler");
		String propertyValueHandlerArgument = getOptionalAttribute(propertyElement, "valueHandlerArgument");
		IPropertyValueHandler valueHandler = handlerFactory.createValueHandler(propertyValueHandlerName,
				metadataPropertyName, propertyValueHandlerArgument);
		// conflict resolution value handlers
		String propertyValueHandlerForConflictResolutionName = getOptionalAttribute(propertyElement,
				"valueHandlerForConflictResolution");
		String propertyValueHandlerForConflictResolutionArgument = getOptionalAttribute(propertyElement,
				"valueHandlerForConflictResolutionArgument");
		IPropertyValueHandler valueHandlerForConflictResolution = handlerFactory.createValueHandler(
				propertyValueHandlerForConflictResolutionName, metadataPropertyName,
				propertyValueHandlerForConflictResolutionArgument);

		return new RepositoryObjectProperty(repositoryObjectTypeName,
				repositoryPropertyName, repositoryPropertyType == null ? null
						: RepositoryPropertyType.valueOf(repositoryPropertyType), //
				valueHandler, valueHandlerForConflictResolution, metadataPropertyName);
	}

	private IRepositoryQueryParameterConfiguration createQueryParameterConfiguration(Element parameterElement,
			String resourceName)
	{
		// Both attributes are required, and the type must name an exact RepositoryPropertyType
		// constant.
		String parameterName = getRequiredAttribute(parameterElement, "name", resourceName); //$NON-NLS-1$
		String repositoryPropertyType = getRequiredAttribute(parameterElement, "repositoryType", resourceName); //$NON-NLS-1$

		return new RepositoryQueryParameterConfiguration(parameterName,
				RepositoryPropertyType.valueOf(repositoryPropertyType));
	}

	/**
	 * Gets the plugin configuration file name of the repository for the given
	 * consumer type.
	 * 
	 * @param consumerName
	 * @param repositoryType
	 * @return Name containing the consumer and repository type (which
	 * corresponds to the provider class)
	 */
	private String createConsumerRepositoryConfigurationName(String consumerName, String repositoryType)
			throws RepositoryException
	{
		// Either part may be missing: consumer null with type "jdbc" gives "jdbc", consumer
		// "sales" with type null gives "sales"; only both null fails.
		if (consumerName == null && repositoryType == null)
			throwConfigurationParsingException();
		if (consumerName == null)
			return repositoryType;
		if (repositoryType == null)
			return consumerName;
		return consumerName + CONSUMER_REPOSITORY_SEPARATOR + repositoryType;
	}

	/**
	 * Parse the entire XML document.
	 * 
	 * @param configurationResourceShortName short name of the configuration resource
	 * @return Document
	 * @throws RepositoryException
	 */
	@Override
	public Document getPluginConfigurationDocument(String configurationResourceShortName)
			throws RepositoryException
	{
		// Generate config file name
		String pluginConfigurationResourceName = RESOURCE_REPOSITORIES_CONFIG + configurationResourceShortName
				+ RESOURCE_REPOSITORIES_CONFIG_XML_EXTENTION;

		// Get the plugin configuration file input stream and document.
		InputStream pluginConfigurationFileInputStream = getPluginConfigurationFileInputStream(
				pluginConfigurationResourceName, resourceLoader);
		// The full path is "config/" plus the short name plus ".xml", so "sales_jdbc" becomes
		// "config/sales_jdbc.xml"; a null stream means the loader found nothing, and null is
		// returned for the caller to handle.
		if (pluginConfigurationFileInputStream == null)
		{
			return null;
		}

		// The features disable loading of external general entities, external parameter entities
		// and external DTDs, so parsing reads only the given stream.
		SAXReader reader = new SAXReader();
		try
		{
			// do not resolve external entities or DTDs
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return reader.read(pluginConfigurationFileInputStream);
		}
		catch (Exception ex)
		{
			// wrap the config file read error
			Message msg = new Message(RepositoryPluginErrors.REP_API.errorReadingConfig)
					.param("Name", pluginConfigurationResourceName); //$NON-NLS-1$
			// Any failure while setting features or parsing is wrapped with the full resource path
			// and the original exception as cause.
			throw new RepositoryException(msg, ex);
		}

	}

	/**
	 * Gets the plugin configuration file input stream for the given consumer
	 * and repository type.
	 * 
	 * @param pluginConfigurationResourceName
	 * @param resourceLoader the resource for the configuration consumer and
	 * repository
	 * @return InputStream // A plugin configuration file input stream
	 */
	InputStream getPluginConfigurationFileInputStream(String pluginConfigurationResourceName,
			IPluginResourceLoader resourceLoader)
	{
		// Package-private rather than private, so a subclass in the same package can supply
		// streams without a resource loader.
		return resourceLoader
				.getResourceInputStream(pluginConfigurationResourceName);
	}

	IRepositoryConnectionConfiguration createConnectionConfiguration(IWriteConfiguration writeConfiguration,
			IQueriesConfiguration queryConfiguration)
	{
		// Like the two create methods below it, package-private so a same-package subclass can
		// substitute its own configuration objects.
		return new ConnectionConfiguration(writeConfiguration, queryConfiguration);
	}

	WriteConfiguration createWriteConfiguration()
	{
		return new WriteConfiguration();
	}

	QueriesConfiguration createQueryConfiguration()
	{
		return new QueriesConfiguration();
	}

	private String getRequiredAttribute(Element rootNode, String attributeName, String resourceName)
	{
		// Only an absent attribute counts as missing; an empty string is returned and left to the
		// caller, as loadParameters and buildCharacterMappings do.
		String name = rootNode.attributeValue(attributeName);
		if (name == null)
		{
			throw new IllegalStateException("missing required attribute " + attributeName + " in the element "
					+ rootNode.getName() + " in the configuration file " + resourceName);
		}
		return name;
	}

	private String getOptionalAttribute(Element rootNode, String attributeName)
	{
		return rootNode.attributeValue(attributeName);
	}

	private Element getOptionalChildElement(Element rootNode, String elementName)
	{
		// Returns the first child with that name, or null when there is none.
		return rootNode.element(elementName);
	}

	/**
	 * Throws a configuration parsing exception
	 * 
	 * @param resourceName name of the configuration resource that is at issue
	 * @throws RepositoryException
	 */
	private void throwConfigurationParsingException(String resourceName)
			throws RepositoryException
	{
		// Always throws; it is declared void, so callers such as createConfiguration still compile
		// code after the call, which never runs.
		Message msg = new Message(RepositoryPluginErrors.REP_API.errorReadingConfig)
				.param("Name", resourceName);
		throw new RepositoryException(msg);
	}

	/**
	 * Throws a configuration parsing exception
	 * 
	 * @param resourceName name of the configuration resource that is at issue
	 * @throws RepositoryException
	 */
	private void throwConfigurationParsingException(String resourceName, Exception e)
			throws RepositoryException
	{
		// Keeps the original exception as cause, as for a bad integer value in getParameterValue.
		Message msg = new Message(RepositoryPluginErrors.REP_API.errorReadingConfig)
				.param("Name", resourceName);
		throw new RepositoryException(msg, e);
	}

	/**
	 * Throws a configuration parsing exception
	 * 
	 * @throws RepositoryException
	 */
	private void throwConfigurationParsingException()
			throws RepositoryException
	{
		// Used when neither name part is given, so there is no resource name to report.
		throw new RepositoryException(RepositoryPluginErrors.REP_API.errorReadingConfig);
	}

	/**
	 * Loads the list parameters for a given query configuration element. Each
	 * parameter element in the list must include parameter name, type, value.
	 * 
	 * @param queriesConfiguration Target queries configuration for which
	 * parameters must be added
	 * @param resourceName
	 * @param queryConfigurationElement Input query configuration xml tag
	 * @throws RepositoryException
	 */
	@SuppressWarnings("unchecked")
	private void loadParameters(QueriesConfiguration queriesConfiguration, String resourceName,
			Element queryConfigurationElement)
			throws RepositoryException
	{
		// Global parameters live directly under queryConfiguration, in a parameters element with
		// parameter children, separate from per-query parameters.
		List<Element> parameterElements = XMLUtils.selectNodes(queryConfigurationElement, "./parameters/parameter");

		// for each parameter tag, prepare a map of parameter name-value pairs
		for (Element parameterElement : parameterElements)
		{
			String parameterName = getRequiredAttribute(parameterElement, "name", resourceName);
			String parameterType = getRequiredAttribute(parameterElement, "type", resourceName);
			String parameterValue = getRequiredAttribute(parameterElement, "value", resourceName);

			// All three attributes must be present (a missing one throws), but if any is empty the
			// parameter is skipped silently.
			if (!StringUtils.isNotEmpty(parameterName) || !StringUtils.isNotEmpty(parameterType)
					|| !StringUtils.isNotEmpty(parameterValue))
				continue;

			// Values are typed before storing, so "42" with type "Integer" is stored as the
			// Integer 42.
			Object value = getParameterValue(parameterType, parameterValue, resourceName);
			queriesConfiguration.addParameter(parameterName, value);
		}
	}

	/**
	 * Returns the typed value of the parameter. Supported types are : Integer,
	 * Boolean and String.
	 * 
	 * @param parameterType Parameter type
	 * @param parameterValue Parameter value
	 * @param resourceName
	 * @throws RepositoryException
	 */
	private Object getParameterValue(String parameterType, String parameterValue, String resourceName)
			throws RepositoryException
	{
		try
		{
			// Type names match case-insensitively, so "integer" and "INTEGER" both work; "4.2" or
			// "12a" throw NumberFormatException, caught below.
			if ("Integer".equalsIgnoreCase(parameterType))
			{
				return Integer.valueOf(parameterValue);
			}
			if ("Boolean".equalsIgnoreCase(parameterType))
			{
				// Any text other than "true" in any case gives false rather than an error.
				return Boolean.valueOf(parameterValue);
			}
			if ("String".equalsIgnoreCase(parameterType))
			{
				return parameterValue;
			}

			// An unrecognised type such as "Long" fails the load.
			throwConfigurationParsingException(resourceName);
		}
		catch (NumberFormatException e)
		{
			throwConfigurationParsingException(resourceName, e);
		}
		// Every branch above either returns or throws, so this return only satisfies the compiler.
		return null;
	}
}
