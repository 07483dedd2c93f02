package com.norbevia.cm.util;

import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cmutils.xml.Namespace;
import com.norbevia.cmutils.xml.SOAPWriterBase;

import java.io.OutputStream;
import java.io.Writer;

/**
 * CM-specific XML writer for generating SOAP SEA (section encoded) messages.
 */
public class CMSOAPWriter extends SOAPWriterBase<CMSOAPWriter>
{
    /**
     * Constructs a new SOAP writer instance and sets the specified output stream as the output.
     *
     * @param out The output stream used for generating the XML data.
     * @param encoding The xml-encoding declaration to include in the leading &lt;?xml .../&gt; declaration. If this
     * value is <code>null</code>, the xml-encoding declaration will be omitted.
     */
    public CMSOAPWriter(OutputStream out, String encoding)
    {
        super(out, encoding);
    }

    /**
     * Constructs a new SOAP writer instance and sets the specified writer as the output.
     *
     * @param out The writer used for generating the XML data.
     */
    public CMSOAPWriter(Writer out)
    {
        super(out);
    }

    /**
     * Constructs a new SOAP writer instance and sets the specified buffer as the output.
     *
     * @param out The buffer used for generating the XML data.
     */
    public CMSOAPWriter(StringBuilder out)
    {
        super(out);
    }

    /**
     * Provides access to namespaces that are used repeatedly in generated XML documents.
     *
     * @return This instance with namespaces pre-defined.
     */
    public CMSOAPWriter addDefaultNamespaces()
    {
        namespace(Namespace.SOAPENV);
        namespace(Namespace.SOAPENC);
        namespace(Namespace.XSI);
        namespace(CMSOAPConstants.NS_XMLSCHEMA);
        namespace(CMSOAPConstants.NS_BIBUS);
        namespace(CMSOAPConstants.NS_CM);

        return this;
    }

    @Override
    public CMSOAPWriter envelope() {
        // The envelope declares the XML schema, BIBUS and CM namespaces in addition to those the
        // base class adds, so later type() calls can resolve those prefixes.
        return super.envelope()
                .namespace(CMSOAPConstants.NS_XMLSCHEMA)
                .namespace(CMSOAPConstants.NS_BIBUS)
                .namespace(CMSOAPConstants.NS_CM);
    }

    /**
     * Sets a type using a namespace and a name.
     *
     * @param type The type being set.
     *
     * @return A reference to this instance.
     *
     * @exception IllegalStateException If there is not a pending start tag.
     * @exception IllegalArgumentException If the specified prefix does not correspond to a prefix in scope.
     */
    public CMSOAPWriter type(CMPropertyTypes.Type type)
    {
        return super.type(type.getNamespace(), type.getName());
    }

    /**
     * Sets a type using the CM namespace and an object class.
     *
     * @param type The type being set.
     *
     * @return A reference to this instance.
     *
     * @exception IllegalStateException If there is not a pending start tag.
     * @exception IllegalArgumentException If the specified prefix does not correspond to a prefix in scope.
     */
    public CMSOAPWriter type(CMObjectClass type)
    {
        // Object class types are always put in the CM namespace, whatever namespace the type would
        // otherwise carry.
        return super.type(CMSOAPConstants.NS_CM, type.getName());
    }

    /**
     * Sets a type using the CM namespace and a property type.
     *
     * @param type The type being set.
     *
     * @return A reference to this instance.
     *
     * @exception IllegalStateException If there is not a pending start tag.
     * @exception IllegalArgumentException If the specified prefix does not correspond to a prefix in scope.
     */
    public CMSOAPWriter propType(CMPropertyTypes.Type type)
    {
        // This uses the property-type name in the CM namespace, unlike type(CMPropertyTypes.Type),
        // which uses the type's own namespace and name.
        return super.type(CMSOAPConstants.NS_CM, type.getPropertyTypeName());
    }

    /**
     * Sets an array type using a namespace and a name.
     *
     * @param type The type being set.
     * @param size The size of the array whose type is being set.
     *
     * @return A reference to this instance.
     *
     * @exception IllegalStateException If there is not a pending start tag.
     * @exception IllegalArgumentException If the specified prefix does not correspond to a prefix in scope.
     */
    public CMSOAPWriter arrayType(CMPropertyTypes.Type type, int size)
    {
        // The element count is written as part of the array type, so it must match the number of
        // items actually emitted.
        return super.arrayType(type.getNamespace(), type.getName(), size);
    }
}
