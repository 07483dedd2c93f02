/*
 * Binds the base getDeploymentOptions request to version 1 of the service, overriding its hooks
 * for the array element name, the namespace, the prefix and the version-1 namespace.
 */
package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.store.CMStore;

public class getDeploymentOptions extends com.norbevia.cm.request.getDeploymentOptions
{
    public getDeploymentOptions(CMStore cmstore)
    {
        super(cmstore);
    }

    protected String getArrayElementName() { return "result"; }

    /**
     * Returns the same namespace as getCMS_V1Namespace, so a change to one needs the same change
     * to the other.
     */
    protected String getNamespace()
    {
	return "http://developer.norbevia.com/schemas/contentManagerService/1";
    }

    protected String getCMPrefixString() { return "cm1"; }
    protected String getCMS_V1Namespace() { return "http://developer.norbevia.com/schemas/contentManagerService/1"; }
}//.getDeploymentOptions
