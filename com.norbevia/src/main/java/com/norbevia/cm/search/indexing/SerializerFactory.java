package com.norbevia.cm.search.indexing;

import com.norbevia.cm.dbstore.CMDbObjectClass;
import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreDeploymentReferenceArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreNavigationPathArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringArray;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.search.indexing.jsonSerializers.AncestorsSerializer;
import com.norbevia.cm.search.indexing.jsonSerializers.BaseClassArraySerializer;
import com.norbevia.cm.search.indexing.jsonSerializers.ComplexTypeArraySerializer;
import com.norbevia.cm.search.indexing.jsonSerializers.ContentSerializer;
import com.norbevia.cm.search.indexing.jsonSerializers.JSONSerializer;
import com.norbevia.cm.search.indexing.jsonSerializers.LocalizedStringArraySerializer;
import com.norbevia.cm.search.indexing.jsonSerializers.ObjectClassSerializer;
import com.norbevia.cm.search.indexing.jsonSerializers.PoliciesSerializer;
import com.norbevia.cm.search.indexing.jsonSerializers.StringArraySerializer;
import com.norbevia.cm.search.indexing.jsonSerializers.StringSerializer;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * This class is to get the correct serializer based on object class properties and value types
 *
 */
public class SerializerFactory {

    /**
     * Properties which contain content to be indexed. All mapped to the content field.
     */
    private static final String[] CONTENT_PROPS = {
        "smartsModule.smartsData", //$NON-NLS-1$
        "baseModule.baseAnalytics", //$NON-NLS-1$
        "module.analytics"  //$NON-NLS-1$
    };

    /**
     * Map from CMProperty to the index value
     */
    private Map<CMProperty, String> propertyToIndexMap = new HashMap<>();

    /**
     * Map from property to the serializer.
     */
    private Map<CMProperty, JSONSerializer> propSerializers = new HashMap<>();

    /**
     * Map from the java class to the serializer.
     */
    private Map<Class<?>, JSONSerializer> typeSerializers = new ConcurrentHashMap<>();

    /**
     * Constructor
     */
    public SerializerFactory(CMStore store) {
        // Keys are exact classes. Subclasses are resolved later by walking the superclass chain.
        typeSerializers.put(CMDbStoreString.class, new StringSerializer());
        typeSerializers.put(CMDbStoreStringArray.class, new StringArraySerializer());
        typeSerializers.put(CMDbObjectClass.class, new ObjectClassSerializer());
        typeSerializers.put(CMDbStoreLocalizedStringArray.class, new LocalizedStringArraySerializer());
        typeSerializers.put(CMDbStoreBaseClassArray.class, new BaseClassArraySerializer());
        typeSerializers.put(CMDbStoreDeploymentReferenceArray.class, new ComplexTypeArraySerializer());
        typeSerializers.put(CMDbStoreNavigationPathArray.class, new ComplexTypeArraySerializer());

        ContentSerializer cs = new ContentSerializer();
        // The same ContentSerializer instance serves Reader values and every content property, so
        // all of them map to the "content" field.
        typeSerializers.put(Reader.class, cs);

        propSerializers.put(CMProperty.POLICIES, new PoliciesSerializer());
        propSerializers.put(CMProperty.ANCESTORS, new AncestorsSerializer());

        propSerializers.put(CMProperty.SPECIFICATION, cs);

        propertyToIndexMap.put(CMProperty.STOREID, "id"); //$NON-NLS-1$
        propertyToIndexMap.put(CMProperty.OBJECTCLASS, "type"); //$NON-NLS-1$
        propertyToIndexMap.put(CMProperty.POLICIES, "permissions"); //$NON-NLS-1$
        propertyToIndexMap.put(CMProperty.SPECIFICATION, "content"); //$NON-NLS-1$

        propertyToIndexMap.put(CMProperty._CMID, "cmid"); //$NON-NLS-1$

        // A content property whose class does not exist in this store is logged and skipped, and
        // construction carries on.
        for (String qname : CONTENT_PROPS) {
            CMProperty prop = getPropertyByQualifiedName(store, qname);
            if (prop == null) {
                CMIndications.logException(new CMException("cmNoSearchIndexSerializer", //$NON-NLS-1$
                        new CMException.Parm("Property", qname))); //$NON-NLS-1$
            } else {
                propSerializers.put(prop, cs);
                propertyToIndexMap.put(prop, "content"); //$NON-NLS-1$
            }
        }
    }

    private CMProperty getPropertyByQualifiedName(CMStore store, String qname) {
        CMProperty rc = null;
        // Every qualified name must contain a dot. With no dot, idx is -1 and substring throws.
        int idx = qname.indexOf('.');
        CMObjectClass cls = store.getObjectClasses().getClassByName(qname.substring(0, idx));
        if (cls != null) {
            rc = cls.getProperty(qname.substring(idx+1));
        }
        return rc;
    }

    /**
     * Get the serializer for the property
     * @param prop property
     * @param type java class
     * @return the json serialiser
     */
    public JSONSerializer getSerializer(CMProperty prop, Class<?> type) {
        // A serializer bound to the property wins over one bound to the value's type.
        if (propSerializers.containsKey(prop)) {
            return propSerializers.get(prop);
        }
        if (typeSerializers.containsKey(type)) {
            return typeSerializers.get(type);
        }
        // Returns null when no serializer matches the type or any of its superclasses.
        return findAndSaveSuperclassSerializer(type);
    }

    /**
     * Try to find and save the serializer from any superclass
     * @param type  class type
     * @return  the json serialiser
     */
    private JSONSerializer findAndSaveSuperclassSerializer(Class<?> type) {
        // Interfaces are not searched, and an interface type has a null superclass, so the loop
        // would hit a NullPointerException. Each hit is cached under the subclass, which is why
        // the map is concurrent.
        Class<?> superclass = type.getSuperclass();

        while (superclass != Object.class) {
            JSONSerializer serializer = typeSerializers.get(superclass);
            if (serializer != null) {
                typeSerializers.put(type, serializer);
                return serializer;
            }
            superclass = superclass.getSuperclass();
        }
        return null;
    }

    /**
     * If there is a mapping from this CMProperty to the index, return the index name. Otherwise, return the property name
     * @param property the CM property
     * @return the name of the field in the index
     */
    public String getIndexFieldName(CMProperty property) {
        String propName = property.getName();
        String fname = propertyToIndexMap.get(property);
        // Properties without a mapping keep their own name as the index field.
        return fname == null ? propName : fname;
    }

    /**
     * Is there specific serializer for the Property
     * @param type  property type
     * @return true if there is specific property serializer
     */
    boolean hasSerializer(Class<?> type) {
        // Superclass results appear here only after a lookup has already cached them.
        return typeSerializers.containsKey(type);
    }
}
