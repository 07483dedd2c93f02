package com.norbevia.cm.properties;

/**
 * Indexed access to deployment references held in an array property.
 */
public interface CMDeploymentReferenceArray extends CMArrayPropertyValue
{

    /**
     * From the index, return the deployment reference at the index.
     * 
     * @param i
     * @return
     */
    public CMDeploymentReference getReference( int i );
}
