/*
 * Extends the version-1 move request, inheriting its prefix, namespace, result and target path
 * hooks, and adds an optional newNames child as the source of new names.
 */
package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;

public class moveRename extends com.norbevia.cm.request.contentManagerService.v1.move
{
    public moveRename(CMStore cmstore)
    {
        super(cmstore);
    }

    protected XMLElement getNewNames(XMLElement xmlCMSEl)
    {
        return xmlCMSEl.getOptionalChildWithName("newNames");
    }

}
