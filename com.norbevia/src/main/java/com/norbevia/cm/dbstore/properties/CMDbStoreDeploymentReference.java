/*
 * Holds a deployment reference as a localized name plus an array of objects, returning both
 * through the deployment-reference getters and rendering them together as XML for a given
 * property.
 */
package com.norbevia.cm.dbstore.properties;

import com.norbevia.cm.properties.CMBaseClassArray;
import com.norbevia.cm.properties.CMDeploymentReference;
import com.norbevia.cm.properties.CMLocalizedStringArray;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypeRender;
import com.norbevia.cm.properties.CMPropertyTypes;

public class CMDbStoreDeploymentReference implements CMDeploymentReference {

    /**
     * Keeps the passed arrays as they are, so the getters and XML rendering see these same
     * instances.
     */
    public CMDbStoreDeploymentReference(CMDbStoreLocalizedStringArray name,
            CMDbStoreBaseClassArray objects) {
        name_ = name;
        objects_ = objects;
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.cm.properties.CMDeploymentReference#getName()
     */
    public CMLocalizedStringArray getName() {
        return name_;
    }

    /* (non-Javadoc)
     * @see com.norbevia.cm.properties.CMDeploymentReference#getObjects()
     */
    public CMBaseClassArray getObjects() {
        return objects_;
    }

    public String getXMLContent(CMProperty prop) {
        // Builds a new named reference from the current name and objects on each call and renders
        // it for the given property, passing 0 as the third argument.
        return CMPropertyTypeRender.renderNamedReferenceAsXML(new CMNamedReference(name_, objects_), prop, 0);
    }

    public CMPropertyTypes.Type getType() {
        // Reports the same deployment-reference type whatever the name or objects hold.
        return CMPropertyTypes.BIBUS_DEPLOYMENTREFERENCE;
    }

    /**
     * Held as the dbstore classes, while the getters return them as the general property
     * interfaces.
     */
    private CMDbStoreLocalizedStringArray name_;
    private CMDbStoreBaseClassArray objects_;
}
