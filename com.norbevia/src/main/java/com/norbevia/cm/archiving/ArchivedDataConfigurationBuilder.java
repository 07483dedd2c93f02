/*
 * Builds an archived-data configuration from the XML resource /WEB-INF/repositories/config/CM.xml,
 * read through a resource loader. createConfiguration parses the document, then walks each
 * top-level objectClass element: it creates the class through the property factory, attaches
 * properties from its properties/property children, registers it as a root class, and recursively
 * attaches nested objectClasses/objectClass elements as parent classes. A missing resource, a
 * parse failure or a property without a name raises a cmBadConfigFile CMException naming the
 * resource. A root class whose created name is null raises IllegalStateException instead.
 */
package com.norbevia.cm.archiving;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.resource.CMResourceLoader;
import com.norbevia.cmutils.xml.XMLUtils;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ArchivedDataConfigurationBuilder implements IArchivedDataConfigurationBuilder
{
    public static final String RESOURCE_REPOSITORIES_CONFIG_XML_EXTENTION       = ".xml";

    /**
     * loadObjectTypeProperties selects with the literal path "./properties/property", so changing
     * these two constants alone does not change what is parsed.
     */
    public static final String ELEMENT_PROPERTIES                               = "properties";
    public static final String ELEMENT_PROPERTY                                 = "property";
    public static final String ATTR_VALUE_HANDLER                               = "valueHandler";
    public static final String ATTR_METADATA_PROPERTY_NAME                      = "metadataPropertyName";
    public static final String ATTR_PROPERTY_NAME                               = "name";

    public static final String ELEMENT_OBJECT_CLASSES                           = "objectClasses";
    public static final String ELEMENT_OBJECT_CLASS                             = "objectClass";
    public static final String ATTR_OBJECT_CLASS_NAME                           = "name";
    /**
     * Despite sitting with the object-class constants, this attribute and ATTR_USE_TEMP_FILE are
     * read from property elements.
     */
    public static final String ATTR_PROPERTY_VALUE_SETTER                       = "propertyValueSetter";
    public static final String ATTR_USE_TEMP_FILE                               = "useTempFile";

    private CMResourceLoader resourceLoader;
    private IArchivedPropertyFactory propertyFactory;

    public ArchivedDataConfigurationBuilder(IArchivedPropertyFactory propertyFactory, CMResourceLoader resourceLoader)
    {
        this.propertyFactory = propertyFactory;
        this.resourceLoader = resourceLoader;
    }

    @Override
    public IArchivedDataConfiguration createConfiguration() throws CMException
    {
        // Starts empty and is filled only by loadArchivedObjectClasses.
        IArchivedDataConfiguration configuration = createArchivedDataConfiguration();

        String resourceName = createConfigurationFileName();
        Document connectionConfigurationDocument = getPluginConfigurationDocument(resourceName);
        // A null document means the resource stream was absent. throwConfigurationParsingException
        // always throws, so getRootElement is reached only with a parsed document.
        if (connectionConfigurationDocument == null)
        {
            throwConfigurationParsingException(resourceName);
        }
        Element rootNode = connectionConfigurationDocument.getRootElement();
        loadArchivedObjectClasses(configuration, resourceName, rootNode);
        return configuration;
    }

    @SuppressWarnings("unchecked")
    private void loadObjectTypeProperties(Element objectTypeElement, IArchivedObjectClass objectClass, String resourceName) throws CMException
    {
        // Only properties/property elements directly under this objectClass are picked up;
        // properties of nested object classes are loaded when those classes are created.
        // Properties are added in document order.
        List<Element> propertyElements = XMLUtils.selectNodes(objectTypeElement, "./properties/property");
        Iterator<Element> propertyMappingElementsIterator = propertyElements.iterator();
        while (propertyMappingElementsIterator.hasNext())
        {
            Element propertyElement = propertyMappingElementsIterator.next();

            IArchivedProperty targetProperty = createArchivedProperty(propertyElement, resourceName);
            objectClass.addProperty(targetProperty);
        }
    }

    private void loadArchivedObjectClasses(IArchivedDataConfiguration configuration, String resourceName, Element rootNode) throws CMException
    {
        // Only objectClass elements directly under the root become root classes; nested ones are
        // reached through loadParentObjectClasses.
        List<Element> objectTypeElements = XMLUtils.selectNodes(rootNode, "./" + ELEMENT_OBJECT_CLASS);
        Iterator<Element> iterator = objectTypeElements.iterator();
        while (iterator.hasNext())
        {
            Element objectTypeElement = iterator.next();
            IArchivedObjectClass objectClass = loadArchivedObjectClass(objectTypeElement, resourceName);
            // The name check runs after the class and its properties are built, and only for root
            // classes; parent classes may have a null name.
            if (objectClass.getName() == null)
            {
                throw new IllegalStateException("Missing root object class name");
            }
            // Registered before its parents are loaded; the parents are then attached to this same
            // object.
            configuration.addRootObjectClass(objectClass);
            loadParentObjectClasses(objectTypeElement, objectClass, resourceName);
        }
    }

    private IArchivedObjectClass loadArchivedObjectClass(Element objectTypeElement, String resourceName) throws CMException
    {
        // The name is optional at this level; loadArchivedObjectClasses enforces it for root
        // classes only.
        String objectTypeName = getOptionalAttribute(objectTypeElement, ATTR_OBJECT_CLASS_NAME);
        IArchivedObjectClass objectType = propertyFactory.createArchivedObjectClass(objectTypeName);
        loadObjectTypeProperties(objectTypeElement, objectType, resourceName);
        return objectType;
    }

    /**
     * Recursion builds a parent chain. A root A containing objectClasses/objectClass B, which
     * contains objectClasses/objectClass C, gives A with parent B and B with parent C. With
     * several sibling objectClass elements, each is passed to addParentObjectClass on the same
     * class, and ArchivedObjectClass keeps only the last.
     */
    private void loadParentObjectClasses(Element objectTypeElement, IArchivedObjectClass objectClass, String resourceName) throws CMException
    {
        Element objectTypesElement = getOptionalChildElement(objectTypeElement, ELEMENT_OBJECT_CLASSES);

        // No objectClasses child ends the recursion for this branch.
        if (objectTypesElement != null)
        {
            @SuppressWarnings("unchecked")
            List<Element> childElements = objectTypesElement.elements(ELEMENT_OBJECT_CLASS);
            Iterator<Element> childElementsIterator = childElements.iterator();
            while (childElementsIterator.hasNext())
            {
                Element parentObjectTypeElement = childElementsIterator.next();
                IArchivedObjectClass parentObjectType = loadArchivedObjectClass(parentObjectTypeElement, resourceName);
                objectClass.addParentObjectClass(parentObjectType);
                loadParentObjectClasses(parentObjectTypeElement, parentObjectType, resourceName);
            }
        }
    }

    private IArchivedProperty createArchivedProperty(Element propertyElement, String resourceName) throws CMException
    {
        // Property names are required; getRequiredAttribute throws cmBadConfigFile when the
        // attribute is absent.
        String archivedPropertyName = getRequiredAttribute(propertyElement, ATTR_PROPERTY_NAME, resourceName);
        String metadataPropertyName = getOptionalAttribute(propertyElement, ATTR_METADATA_PROPERTY_NAME);
        String propertySetterName = getOptionalAttribute(propertyElement, ATTR_PROPERTY_VALUE_SETTER);

        // Defaults to false when the attribute is absent. Boolean.valueOf is true only for "true"
        // in any case, so "TRUE" gives true and "yes" or "1" gives false.
        boolean useTempFile = false;

        String useTempFileString = getOptionalAttribute(propertyElement, ATTR_USE_TEMP_FILE);

        if (useTempFileString != null)
        {
            useTempFile = Boolean.valueOf(useTempFileString);
        }
        // The metadata property name and setter name may be null here; the factory receives them
        // as found.
        IArchivedProperty targetProperty = propertyFactory.createArchivedProperty(archivedPropertyName, metadataPropertyName, propertySetterName, useTempFile);
        return targetProperty;
    }

    private String createConfigurationFileName()
    {
        // Fixed short name, so the resource read is always /WEB-INF/repositories/config/CM.xml.
        return "CM";
    }

    @SuppressWarnings("unchecked")
    public Document getPluginConfigurationDocument(String configurationResourceShortName) throws CMException
    {
        String pluginConfigurationResourceName = "/WEB-INF/repositories/config/" + configurationResourceShortName + RESOURCE_REPOSITORIES_CONFIG_XML_EXTENTION;
        InputStream pluginConfigurationFileInputStream = getPluginConfigurationFileInputStream(pluginConfigurationResourceName);
        if (pluginConfigurationFileInputStream == null)
        {
            return null;
        }
        Document document = null;
        SAXReader reader = new SAXReader();
        try
        {
            // do not resolve external entities or DTDs
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            document = reader.read(pluginConfigurationFileInputStream);
        }
        catch (Exception ex)
        {
            // Failures from setFeature and from read both land here. The exception is kept as the
            // cause and always rethrown, so null is returned only when the stream is absent.
            throwConfigurationParsingException(ex, pluginConfigurationResourceName);
        }
        return document;
    }

    /**
     * Overridable source of the configuration stream; a null return makes createConfiguration fail
     * with cmBadConfigFile.
     */
    protected InputStream getPluginConfigurationFileInputStream(String pluginConfigurationResourceName)
    {
        InputStream pluginConfigurationFileInputStream = resourceLoader.getResourceInputStream(pluginConfigurationResourceName);
        return pluginConfigurationFileInputStream;
    }

    /**
     * Overridable factory for the empty configuration that createConfiguration fills.
     */
    protected IArchivedDataConfiguration createArchivedDataConfiguration()
    {
        return new ArchivedDataConfiguration();
    }

    // Utilitiy methods

    private String getRequiredAttribute(Element rootNode, String attributeName, String resourceName) throws CMException
    {
        String name = rootNode.attributeValue(attributeName);
        // Only an absent attribute fails; an empty value such as name="" is accepted.
        if (name == null)
        {
            throwConfigurationParsingException(resourceName);
        }
        return name;
    }

    private String getOptionalAttribute(Element rootNode, String attributeName)
    {
        return rootNode.attributeValue(attributeName);
    }

    private Element getOptionalChildElement(Element rootNode, String elementName)
    {
        return rootNode.element(elementName);
    }

    /**
     * Always throws; callers continue only on the non-error path.
     */
    private void throwConfigurationParsingException(String resourceName) throws CMException
    {
        throw new CMException("cmBadConfigFile", new CMException.Parm("File", resourceName));
    }

    private void throwConfigurationParsingException(Exception ex, String resourceName) throws CMException
    {
        // Same error key as the one-argument form, but with the original exception attached as the
        // cause.
        throw new CMException(ex, "cmBadConfigFile", new CMException.Parm[] { new CMException.Parm("File", resourceName) });
    }
}
