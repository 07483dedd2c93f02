package com.norbevia.cm.multitenancy;

//Tree node; children are kept in a sibling list sorted by object id
public class TenantIdUpdateValidatorNode {
    private TenantIdUpdateValidatorNode parent;
    private TenantIdUpdateValidatorNode sibling;
    private TenantIdUpdateValidatorNode firstChild;
    // Default tenant id value is 0 (public tenant) so tenantIdSet must be used
    // to determine if a tenant id has been set yet. 
    private boolean isTenantIdSet;
    private int objectId;
    private int tenantId;

    /**
     * Initializes a new instance of TenantIdUpdateValidatorNode.
     * 
     * @param objectId The object id of the node.
     * @param parent The parent of the node.
     */
    public TenantIdUpdateValidatorNode(int objectId, TenantIdUpdateValidatorNode parent) {
        this.objectId = objectId;
        this.parent = parent;
    }

    /**
     * Get the child of the current node that has the specified object id or if that child does not already exist create a new
     * child with the specified object id.
     * 
     * @param childId The object id of the child to get or create.
     * 
     * @return The child with the specified object id.
     */
    public TenantIdUpdateValidatorNode getChildWithIdCreateIfMissing(int childId) {

        TenantIdUpdateValidatorNode walker = this.firstChild;
        TenantIdUpdateValidatorNode previous = null;
        // Stops at the first child whose id is not less than childId, so the search ends early on
        // the sorted list.
        while (walker != null && walker.getObjectId() < childId) {
            previous = walker;
            walker = walker.getSibling();
        }

        if (walker != null && walker.getObjectId() == childId) {
            return walker;
        } else {
            TenantIdUpdateValidatorNode result = new TenantIdUpdateValidatorNode(childId, this);
            // Inserted before walker, which may be null for the list end; previous is null when
            // the new node becomes the head.
            result.sibling = walker;
            if (previous != null) {
                previous.sibling = result;
            } else {
                this.firstChild = result;
            }
            return result;
        }
    }

    /**
     * Get the tenant id.
     * 
     * @return The tenant id.
     */
    public int getTenantId() {
        return this.tenantId;
    }

    /**
     * Set the tenant id. Note that setting the tenant id marks it as set.
     * 
     * @param tenantId The tenant id number.
     */
    public void setTenantId(int tenantId) {
        // isTenantIdSet exists because the default 0 is also a real tenant value and cannot mean
        // unset.
        this.tenantId = tenantId;
        this.isTenantIdSet = true;
    }

    //Get the parent of this node.
    public TenantIdUpdateValidatorNode getParent() {
        return this.parent;
    }

    //Get the sibling of this node.
    public TenantIdUpdateValidatorNode getSibling() {
        return this.sibling;
    }
    //Get the first child of this node.
    public TenantIdUpdateValidatorNode getFirstChild() {
        return this.firstChild;
    }

    //Determine whether this node has any child nodes.
    public boolean hasChildren() {
        return this.firstChild != null;
    }

    //Determine whether a tenant id has been set on this node.
    public boolean isTenantIdSet() {
        return this.isTenantIdSet;
    }

    //Get the object id of this node.
    public int getObjectId() {
        return this.objectId;
    }
}
