package com.norbevia.cm.properties;

/**
 * Count and size information for a tenant, including the total size in EOS.
 *
 */
public class CMTenantCountSizeInfo extends CMCountSizeInfo
{
    private int tenantId;  // Storage for the tenant id
    private long sizeInEOS; // The total size in EOS for items in this tenant

	public CMTenantCountSizeInfo (String className, int tenantId, long count)
	{
		// The size starts at 0 and grows only through incrementSize.
		super(className, count, 0);
		this.tenantId = tenantId;
	}

	public int getTenantId()
	{
		return tenantId;
	}

	public void incrementCount (long lCount)
	{
		this.count_ = this.count_ + lCount;
	}
	
    public void incrementSize (long lSize)
    {
    	this.size_ = this.size_ + lSize;
    }
    
    public void incrementSizeInEOS (long lSizeInEOS)
    {
    	this.sizeInEOS = this.sizeInEOS + lSizeInEOS;
    }
    
	public long getSizeInEOS()
	{
		return sizeInEOS;
	}

    public boolean equals (Object o)
    {
        if (o instanceof CMTenantCountSizeInfo)
        {
        	CMTenantCountSizeInfo otherInfo = (CMTenantCountSizeInfo) o;
        	// The tenant ID is compared together with the inherited equality, while sizeInEOS is
        	// ignored. hashCode is not overridden here.
        	return otherInfo.getTenantId() == this.getTenantId() && super.equals(otherInfo);
        }
        else
        {
            return false;
        }
    }
}
