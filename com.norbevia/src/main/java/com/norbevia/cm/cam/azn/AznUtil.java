/*
 * Wraps an AAAProvider, together with a fixed passport ID and an extra info string, to create
 * policies, describe them and check permissions in bulk. Values of userCapabilityPolicies pass
 * through AAACodec: they are encoded before creation and decoded after description. A bulk check
 * calls the provider only when a passport ID is present. Without one, every permission gets the
 * same result, chosen by the caller's grant-all flag, where 0 means granted.
 */
package com.norbevia.cm.cam.azn;

import com.norbevia.CAM.AAAException;
import com.norbevia.CAM.AAA_AznRequest_t;
import com.norbevia.cm.cam.AAAProvider;
import com.norbevia.cm.cam.utils.AAACodec;
import com.norbevia.cm.server.CMException;

import java.util.List;

public class AznUtil
{
    private AAAProvider aaa_;

    private String passportId_;
    private String additionalInfo_;

    public AznUtil(AAAProvider aaa, String passportId, String additionalInfo)
    {
        aaa_ = aaa;

        passportId_ = passportId;
        additionalInfo_ = additionalInfo;
    }

    /**
     * Returns null without calling the provider when the value is null, or when encoding rejects a
     * capability policy value.
     */
    public byte[] createPolicy(String sPropName, String sPropValue) throws AAAException
    {
        String sXMLValue = sPropValue;
        // encode the value prop for capabilities
        if (sPropName.equals("userCapabilityPolicies"))
        {
            sXMLValue = AAACodec.encode(sPropValue);
        }
        if (sXMLValue == null)
            return null;

        byte[] policyBlob = aaa_.CreatePolicy(sXMLValue, additionalInfo_);
        return policyBlob;
    }

    public String describePolicy(String sPropName, byte[] policyBlob) throws CMException
    {
        String xmlPolicy = null;

        try
        {
            // The fixed properties document asks the provider for the searchPath property. Any
            // provider failure is rethrown as a CMException with cmNoReadPolicy, before any
            // decoding takes place.
            xmlPolicy = aaa_.DescribePolicy(passportId_, policyBlob,
                "<properties xmlns=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:propEnum[]\"><item xsi:type=\"cm:propEnum\">searchPath</item></properties>",
                additionalInfo_);
        }
        catch (AAAException ex)
        {
            throw new CMException(ex, "cmNoReadPolicy");
        }

        if (sPropName.equals("userCapabilityPolicies"))
        {
            xmlPolicy = AAACodec.decode(xmlPolicy);
        }

        return xmlPolicy;

    }

    public int[] bulkCheckAccess(byte[] policies, List<String> permissions, boolean bGrantAll)
        throws AAAException
    {
        // An empty permission list yields null rather than an empty array.
        if (permissions.size() <= 0)
            return null;

        AAA_AznRequest_t[] tests = new AAA_AznRequest_t[permissions.size()];
        int[] results = new int[permissions.size()];

        // Don't make an AAAProvider BulkCheckAccess call when the client didn't
        // send in a valid passport id.
        if ((passportId_ != null) && (passportId_.length() > 0))
        {
            for (int j = 0; j < permissions.size(); j++)
            {
                // Every request shares the same policy blob; only the permission name differs.
                tests[j] = new AAA_AznRequest_t(policies, permissions.get(j), 0, "");
            }
            // The provider fills nAccess in each request, which is then copied out by index, so
            // results[j] always matches permissions.get(j).
            aaa_.BulkCheckAccess(passportId_, tests, additionalInfo_);
            for (int j = 0; j < tests.length; j++)
            {
                results[j] = tests[j].nAccess;
            }
        }
        else 
        {
            // With no passport, bGrantAll true gives all 0 and false gives all 1; for example,
            // three permissions with false give {1,1,1}.
            if (bGrantAll)
            {
                for (int j = 0; j < tests.length; j++)
                {
                    results[j] = 0;
                }
            }
            else 
            {
                for (int j = 0; j < tests.length; j++)
                {
                    results[j] = 1;
                }
            }
        }
        return results;
    }

    /**
     * Unlike bulkCheckAccess, an empty list here gives an empty array, not null.
     */
    public static int[] getAllGrantedResults(List<String> permissions){
        int[] results = new int[permissions.size()];
        // all permissions are granted
        for (int j = 0; j < permissions.size(); j++)
        {
            results[j] = 0;
        }
        
        return results;
    }
}
