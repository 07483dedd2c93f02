/*
 * Turns a single property and its value into XML text, and loads a property value into an AddDef
 * before a store write; its request-handling overrides decline every request and validate nothing.
 * Adding a reference-array property runs validation, path locking and reference resolution, and
 * releases the store's locks afterwards. Packing policies stores a policy value in a temporary
 * AddDef, validates it, and returns the byte array left under that property.
 */
package com.norbevia.cm.util;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.server.AddDef;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;

import java.util.ArrayList;

public class CMXMLGenerator extends RequestHandler {

    public CMXMLGenerator(CMStore store) {
        super(store);
    }

    @Override
    public boolean handle(IConfiguration config_, Request r)
            throws CMException {
        return false;
    }

    @Override
    public void validate(IConfiguration c, Request r) throws CMException {
    }

    public String getPropertyXML(CMProperty property, Object value, String tabPrefix, boolean includeSchemaInfo, CMStoreQueryResults results) throws CMException {
        // A fresh buffer per call means the result holds only what emitProperty appended for this
        // property.
        addBuffer_ = new StringBuffer();
        emitProperty(tabPrefix, results, property, value, includeSchemaInfo);
        return addBuffer_.toString();
    }
    
    public String getPropertyXML(CMProperty property, Object value)throws CMException {
        // Uses no indent, no schema info and no query results.
        return getPropertyXML(property, value, "", false, null);
    }

    public void addOnePropertyIntoAddDef(AddDef activeAddDef, CMProperty prop,
                                         XMLElement xmlElValue, CMObjectClass objectClass) throws CMException {
        
        CMPropertyTypes.Type type = prop.getType();
        // These two array types are rejected before any lazy setup runs.
        if (type == CMPropertyTypes.BIBUS_OPTIONARRAY || 
            type ==  CMPropertyTypes.BIBUS_NAVIGATIONPATHARRAY)
            throw new IllegalArgumentException("Invalid property type");
        // Each of these four fields is filled only when null and then kept for later calls.
        if(store_ == null)
            store_ = CMExecutionContext.get().getStore();
       
        if(propSets_ == null)
            propSets_ = store_.getPropertySets();                
        if(propSet_ == null)
            propSet_ = propSets_.getPropertySet();
        
        if(lockedPaths_ == null)
            lockedPaths_ = new ArrayList<>();
        this.addOnePropertyIntoAddDef(activeAddDef, prop.getName(),
                xmlElValue, objectClass, null, true);
        
        if(prop.getType() == CMPropertyTypes.BIBUS_DEPLOYMENTREFERENCEARRAY ||
           prop.getType() == CMPropertyTypes.BIBUS_BASECLASSARRAY )
        {
            // The finally block releases the locks even when validation throws or unresolved
            // references raise a CMException.
            try
            {
                this.validateObjectProperties(activeAddDef,new ValidateOptions());
                this.LockPaths();
                String strFailedRefs = this.resolveIDBasedReferences(activeAddDef, false, true, null);
                if (strFailedRefs != null)
                    throw new CMException("cmUnresolvedReferences1",
                        new CMException.Parm("refs", strFailedRefs));
            }
            finally{
                this.store_.getLockManager().releaseLocks();
            }
            
        }
        // If only name is set, it is stored as DEFAULTNAME. If localizedName is set, only NAME is
        // written, whether or not name is set.
        if(activeAddDef.name != null && activeAddDef.localizedName == null)
            activeAddDef.put(CMProperty.DEFAULTNAME, activeAddDef.name);
        if(activeAddDef.localizedName != null)
            activeAddDef.put(CMProperty.NAME, activeAddDef.localizedName);
    }
    
    public byte[] packPolicies(CMProperty prop, XMLElement value) throws CMException {
        AddDef addDef = new AddDef();
        addDef.put(prop, value);
        this.validatePolicies(addDef, addDef.firstEntry(), new ValidateOptions());
        // The cast throws ClassCastException if validation leaves anything other than a byte array
        // under prop.
        return (byte[]) addDef.get(prop);
    }
}
