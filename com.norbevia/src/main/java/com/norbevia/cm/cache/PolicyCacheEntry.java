/*
 * Pairs an object id with its policy bytes and with public result fields that callers fill in
 * after evaluating the policy. initialize resets each permission field to -1 and the action array
 * to null, so a reused record carries no earlier results.
 */
package com.norbevia.cm.cache;

public class PolicyCacheEntry 
{
    public byte []getPolicyBytes()
    {
        return policyJBytes_;
    }
    
    public int getPolicySize()
    {
        // Throws NullPointerException if initialize was never called or was given null bytes.
        return policyJBytes_.length;
    }
    
    public int getObjID()
    {
        return obj_;
    }
   
    public void initialize(int obj, byte [] policyJBytes)
    {
        obj_ = obj;
        policyJBytes_ = policyJBytes;
       
        iCanRead_ = -1;
        iCanTraverse_ = -1;
        iCanWrite_ = -1;
        iCanSetPolicy_ = -1;
        appActions_ = null;
    }

    private int obj_;
    private byte []policyJBytes_;   
        
    // Evaluated policy targets
    public int iCanRead_;
    public int iCanTraverse_;
    public int iCanWrite_;
    public int iCanSetPolicy_;

    public int appActions_[];
}
