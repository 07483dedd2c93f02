/*
 * Builds an export tree of the documents named by a set of document IDs, plus the folders between
 * each document and the home folder, which is the root. add gathers the IDs. build resolves each
 * ID through store queries run under store locks, adds the document and its ancestor chain, and
 * links the tree through ExportTree.build. writeIndex passes the built tree to an index writer for
 * the archive.
 */
package com.norbevia.cm.deployment.exportTree;

import com.norbevia.cm.deployment.DeploymentExportArchive;
import com.norbevia.cm.deployment.HomeFolderIndexWriter;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectClasses;
import com.norbevia.cm.properties.CMStringArray;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.BaseCmObject;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreObjectNotFound;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.InternalStoreId;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cmutils.path.SearchPathEncoder;

import java.util.HashSet;
import java.util.List;

public class HomeFolderExportTree extends ExportTree
{
    /**
     * An entry that also carries the document ID that requested it.
     */
    public static class DocumentExportEntry extends ExportEntry
    {
        private String documentId;

        public DocumentExportEntry(
            int id,
            InternalStoreId storeid,
            CMObjectClass cls,
            ExportTree tree,
            int tenantID,
            String documentId)
        {
            super(id, storeid, cls, tree, tenantID);
            this.documentId = documentId;
        }

        public String getDocumentId()
        {
            return documentId;
        }
    }

    private CMStore store;
    /**
     * Non-empty document IDs gathered by add, each kept once; set to null once build has used
     * them.
     */
    private HashSet<String> references;

    public HomeFolderExportTree(CMStore store)
    {
        super(store.getObjectClasses());
        this.store = store;
        references = new HashSet<String>();
    }

    public void add(CMStringArray references)
    {
        if (references == null)
            return;

        for (int i = 0; i < references.getSize(); i++)
        {
            String item = references.getString(i);
            if (item != null && !item.isEmpty())
                this.references.add(item);
        }
    }

    public void build() throws CMException
    {
        // With no IDs nothing is queried and no root is created.
        if (references.isEmpty())
            return;
        CMObjectClasses classes = store.getObjectClasses();

        createRoot();

        CMStoreQueryResults results = null;
        for (String docid: references)
        {
            try
            {
                CMStorePath path = getDocumentPath(docid);
                requestLocks(path);
                results = store.executeQuery(path, null, null, CMStore.OP_MULTITENANTDEPLOYMENTQUERY, CMStore.PERM_READ, null);
                // IDs that match no object visible to this query are skipped.
                if (!results.next())
                {
                    continue;
                }
                int cmid = results.getObjectID();
                List<BaseCmObject> ancestors = getAncestors(cmid);
                // Documents whose ancestor chain does not run through the home folder are skipped.
                if (!isValidReference(ancestors, root.getStoreId()))
                {
                    continue;
                }

                createEntryFromResultSet(results, docid);

                // Adds ancestor elements 0 to size-3, each under the next element, stopping at one
                // already in the tree because its chain above was added before. For 4 elements,
                // last is 2: element 0 goes under element 1, and element 1 under element 2, the
                // home folder.
                int last = ancestors.size() - 2;
                if (last > 0)
                {
                    for (int i = 0; i < last; i++)
                    {
                        BaseCmObject ancestor = ancestors.get(i);
                        if (entries.containsKey(ancestor.cmid))
                            break;
                        int pcmid = ancestors.get(i + 1).cmid;
                        add(ancestor.cmid, pcmid, ancestor.storeID, classes.getClassByID(ancestor.classID), ancestor.tenantID);
                    }
                }
            }
            finally
            {
                if (results != null)
                {
                    results.release();
                }
                // Locks are released on every path, including skipped IDs and failures.
                releaseLocks();
            }
        }
        references = null;
        // The root's id was set to its own cmid, which lets initRoot accept it.
        build(root.getID());
        // The root's class was counted when it was added, but the root is never exported or
        // unlinked, so that count is returned here.
        decRef(root.getObjectClass(), 1); // restore reference counter
        // An id of 0 keeps the root out of export sets, which take only negative ids, and lets its
        // children pass the parent filter.
        root.setID(0);
    }

    public void writeIndex(DeploymentExportArchive archive) throws CMException
    {
        HomeFolderIndexWriter riw = new HomeFolderIndexWriter(this);
        riw.writeTo(archive);
    }

    private void requestLocks(CMStorePath path) throws CMException
    {
        store.getLockManager().requestLocks(path);
    }

    private void releaseLocks() throws CMException
    {
        store.getLockManager().releaseLocks();
    }

    private void createRoot() throws CMException
    {
        CMStoreQueryResults results = null;
        CMStorePath path = new CMStoreXPath("/folder[@name=\"home\"]");

        requestLocks(path);
        try
        {
            results = store.executeQuery(path, null, null, CMStore.OP_MULTITENANTDEPLOYMENTQUERY, CMStore.PERM_ADMINQUERY, null);
            if (!results.next())
            {
                throw new CMStoreObjectNotFound("/folder[@name=\"home\"]");
            }
            int cmid = results.getObjectID();
            // Added with its parent's cmid like any entry, then given its own cmid so build can
            // find it as root.
            root = createEntryFromResultSet(results, null);
            root.setID(cmid);
        }
        finally
        {
            if (results != null)
            {
                results.release();
            }
            releaseLocks();
        }
    }

    private ExportEntry createEntryFromResultSet(CMStoreQueryResults rs, String documentId)
    {
        CMObjectClass cls = rs.getObjectClass();
        int tenantID = rs.getTenantID();
        int cmid = rs.getObjectID();
        int pcmid = rs.getParentObjectID();
        InternalStoreId storeid = store.getInternalStoreId(cmid);

        ExportEntry entry = null;
        if (documentId == null)
        {
            entry = new ExportEntry(cmid, storeid, cls, this, tenantID);
        }
        else
        {
            entry = new DocumentExportEntry(cmid, storeid, cls, this, tenantID, documentId);
        }

        add(entry, pcmid);
        return entry;
    }

    private List<BaseCmObject> getAncestors(int cmid) throws CMException
    {
        return store.getCache().getAncestorInfo(cmid);
    }

    private boolean isValidReference(List<BaseCmObject> ancestors, InternalStoreId homeFolder)
    {
        // The element before last in the ancestor list must be the home folder; store ids are
        // compared with ==, by reference.
        return ancestors.size() > 2 && ancestors.get(ancestors.size() - 2).storeID == homeFolder;
    }

    private CMStorePath getDocumentPath(String documentID) throws CMException
    {
        String path = "//*[@documentID=" + SearchPathEncoder.quoteString(documentID) + "]";
        return new CMStoreXPath(path);
    }
}
