/*
 * Helper routines for a data upgrade. They turn stored property values into XML text and back into
 * entries of an AddDef, build SOAP request bodies (query, add, update, delete, move, moveRename)
 * as strings, parse and check SOAP responses with dom4j, and map severity names to numeric levels.
 * Role renaming rests on two static tables that initRenamedRoles fills once from localized
 * messages; getRenamedRole and isRoleRenamed read those tables, so that call must come first. One
 * lazily created CMXMLGenerator is shared by all callers, and every call on it runs inside a block
 * synchronized on it. Upgrade inputs arrive as CMUpgradeData property values that are read as
 * strings.
 */
package com.norbevia.cm.util;

import com.norbevia.CAM.AAAException;
import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedString;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.dbstore.properties.CMDbStoreTypedNameValuePairArray;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.properties.CMArrayPropertyValue;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.server.AddDef;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.server.XMLDocParser;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.server.XMLPolicyTransformer;
import com.norbevia.cmutils.xml.XMLUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.MalformedInputException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * Utilities used during data upgrade only.
 */
public class CMDataUpgradeUtils
{

    /**
     * Constants used to identify pre-defined groups for plugins.
     */
    public static final String
    REPORT_ADMINISTRATORS = "Report Administrators",
    PORTAL_ADMINISTRATORS = "Portal Administrators",
    METRICS_ADMINISTRATORS = "Metrics Administrators",
    METRICS_AUTHORS = "Metrics Authors",
    METRICS_USERS = "Metrics Users",
    PLANNING_ADMINISTRATORS = "Planning Administrators",
    PLANNING_RIGHTS_ADMINISTRATORS = "Planning Rights Administrators",
    PLANNING_USERS = "Planning Users",
    PLANNING_CONTRIBUTOR_USERS = "Planning Contributor Users",
    CONTROLLER_ADMINISTRATORS = "Controller Administrators",
    POWERPLAY_ADMINISTRATORS = "PowerPlay Administrators",
    CONTROLLER_USERS = "Controller Users",
    ANALYSIS_USERS = "Analysis Users",
    POWERPLAY_USERS = "PowerPlay Users",
    DATA_MANAGER_AUTHORS = "Data Manager Authors",
    READERS = "Readers",
    EXPRESS_AUTHORS = "Express Authors",
    DIRECTORY_ADMINISTRATORS = "Directory Administrators",
    AUTHORS = "Authors",
    QUERY_USERS = "Query Users",
    CONSUMERS = "Consumers",
    EXPRESS = "Express";

    //
    //  Fully formatted search paths for roles.
    //

    /** Search path for the Report Administrators role. */
    public static final String SEARCHPATH_REPORT_ADMIN_ROLE = "CAMID(\":" + REPORT_ADMINISTRATORS + "\")";

    /** Search path for the Portal Administrators role. */
    public static final String SEARCHPATH_PORTAL_ADMIN_ROLE = "CAMID(\":" + PORTAL_ADMINISTRATORS + "\")";

    /** Search path for the Metrics Administrators role. */
    public static final String SEARCHPATH_METRICS_ADMIN_ROLE = "CAMID(\":" + METRICS_ADMINISTRATORS + "\")";

    /** Search path for the Metrics Authors role. */
    public static final String SEARCHPATH_METRICS_AUTHORS_ROLE = "CAMID(\":" + METRICS_AUTHORS + "\")";

    /** Search path for the Metrics Users role. */
    public static final String SEARCHPATH_METRICS_USERS_ROLE = "CAMID(\":" + METRICS_USERS + "\")";

    /** Search path for the Planning Administrators role. */
    public static final String SEARCHPATH_PLANNING_ADMIN_ROLE = "CAMID(\":" + PLANNING_ADMINISTRATORS + "\")";

    /** Search path for the Planning Rights Administrators role. */
    public static final String SEARCHPATH_PLANNING_RIGHTS_ADMIN_ROLE = "CAMID(\":" + PLANNING_RIGHTS_ADMINISTRATORS + "\")";

    /** Search path for the Planning Users role. */
    public static final String SEARCHPATH_PLANNING_USERS_ROLE = "CAMID(\":" + PLANNING_USERS + "\")";

    /** Search path for the Planning Contributor Users role. */
    public static final String SEARCHPATH_PLANNING_CONTRIBUTOR_USERS_ROLE = "CAMID(\":" + PLANNING_CONTRIBUTOR_USERS + "\")";

    /** Search path for the Controller Administrators role. */
    public static final String SEARCHPATH_CONTROLLER_ADMIN_ROLE = "CAMID(\":" + CONTROLLER_ADMINISTRATORS + "\")";

    /** Search path for the PowerPlay Administrators role. */
    public static final String SEARCHPATH_POWERPLAY_ADMIN_ROLE = "CAMID(\":" + POWERPLAY_ADMINISTRATORS + "\")";

    /** Search path for the Controller Users role. */
    public static final String SEARCHPATH_CONTROLLER_USERS_ROLE = "CAMID(\":" + CONTROLLER_USERS + "\")";

    /** Search path for the Analysis Users role. */
    public static final String SEARCHPATH_ANALYSIS_USERS_ROLE = "CAMID(\":" + ANALYSIS_USERS + "\")";

    /** Search path for the PowerPlay Users role. */
    public static final String SEARCHPATH_POWERPLAY_USERS_ROLE = "CAMID(\":" + POWERPLAY_USERS + "\")";

    /** Search path for the Data Manager Authors role. */
    public static final String SEARCHPATH_DATA_MANAGER_AUTHORS_ROLE = "CAMID(\":" + DATA_MANAGER_AUTHORS + "\")";

    /** Search path for the Readers role. */
    public static final String SEARCHPATH_READERS_ROLE = "CAMID(\":" + READERS + "\")";

    /** Search path for the Express Authors role. */
    public static final String SEARCHPATH_EXPRESS_AUTHORS_ROLE = "CAMID(\":" + EXPRESS_AUTHORS + "\")";

    /** Search path for the Directory Administrators role. */
    public static final String SEARCHPATH_DIRECTORY_ADMIN_ROLE = "CAMID(\":" + DIRECTORY_ADMINISTRATORS + "\")";

    /** Search path for the Authors role. */
    public static final String SEARCHPATH_AUTHORS_ROLE = "CAMID(\":" + AUTHORS + "\")";

    /** Search path for the Query Users role. */
    public static final String SEARCHPATH_QUERY_USERS_ROLE = "CAMID(\":" + QUERY_USERS + "\")";

    /** Search path for the Consumers role. */
    public static final String SEARCHPATH_CONSUMERS_ROLE = "CAMID(\":" + CONSUMERS + "\")";
        
    /**
     * Maps a locale string to a table from old role search path to new role search path; it stays
     * null until initRenamedRoles runs.
     */
    private static Map<String, HashMap<String,String> > RenamedRolesMapping_;   
    /**
     * Holds the old role search paths of all locales, with duplicates kept. Being non-null also
     * tells initRenamedRoles that the tables are already built.
     */
    private static ArrayList<String> RenamedRoles;
    
    /*
     * Builds, once, the per-locale mapping from old role search paths to the search paths
     * of the roles whose localized names have changed.
     */
    
    synchronized public static void initRenamedRoles()
    {
        // The null check makes repeated calls do nothing. Together with the synchronized modifier,
        // this means concurrent initializers build the tables only once.
        if (RenamedRoles == null)
        {
        	// Both tables must exist before any renameRole call, because renameRole writes into
        	// them.
        	RenamedRolesMapping_ = new HashMap<String,HashMap<String,String> >();
        	RenamedRoles = new ArrayList<String>();
            // Each call passes the message ID of the new name first and of the old name second;
            // the old localized names become the keys.
            renameRole("cmInitPlanningAdministrators", "cmInitPlanningAdministratorsOLD");
            renameRole("cmInitPlanningUsers", "cmInitPlanningUsersOLD");
            renameRole("cmInitAnalyticsViewer", "cmInitInformationDistribution");
        }
        
    }
    
    /**
     * Returns the new search path from the first locale, in list order, whose table holds
     * searchPath, or null if none does. For example, with locales ["de","en"] where only "en"
     * holds the path, the "en" mapping is returned. An empty list gives null. RenamedRolesMapping_
     * is used without a null check, so initRenamedRoles must have run.
     */
    public static String getRenamedRole(String searchPath, ArrayList<String> locales)
    {
    	for (int i=0; i<locales.size(); ++i)
    	{
    		String locale = locales.get(i);    		
    		// A locale with no renamed roles is passed over, and the search goes on to the next
    		// locale.
    		if (RenamedRolesMapping_.containsKey(locale))
    		{
    			HashMap<String,String> rolesForLocale = RenamedRolesMapping_.get(locale);
    			if (rolesForLocale.containsKey(searchPath))
    			{
    				return rolesForLocale.get(searchPath);
    			}
    		}
    	}
    	return null;
    }
    
    /**
     * True when searchPath is an old role path in any locale. This is a linear scan of the list,
     * and it needs initRenamedRoles to have run.
     */
    public static boolean isRoleRenamed(String searchPath)
    {
    	return RenamedRoles.contains(searchPath);
    }
    
    /**
     * Reads the localized names for both message IDs and records, per locale, old search path to
     * new search path. A CMException from either lookup is swallowed and nothing is recorded for
     * this pair, so initialization continues with the remaining pairs.
     */
    private static void renameRole(String initMsgNew, String initMsgOld)
    {
    	CMArrayPropertyValue names = null;
    	CMArrayPropertyValue namesOld = null;
    	try
    	{
    		names = CMLocaleUtils.getLocalizedStringsForMessageID(initMsgNew);
    		namesOld = CMLocaleUtils.getLocalizedStringsForMessageID(initMsgOld);
    	}
    	catch (CMException ex)
    	{
    		return;
    	}     		
        
        // Names are paired by index, so both arrays must exist and have the same size; a size
        // mismatch skips the whole pair.
        if ( names != null 
             && namesOld != null
             && names.getSize() == namesOld.getSize() )
            
        {
            for (int i=0; i<names.getSize(); ++i)
            {
                CMDbStoreLocalizedString stringNew = (CMDbStoreLocalizedString)names.getItem(i);
                CMDbStoreLocalizedString stringOld = (CMDbStoreLocalizedString)namesOld.getItem(i);
                // An index pair whose two locales differ is skipped.
                if (stringOld.getLocale() == stringNew.getLocale())
                {
                	HashMap<String,String> roles = null;
                	// The per-locale table is created on first use and reused for later pairs with
                	// the same locale, keyed by the locale's toString.
                	if (!RenamedRolesMapping_.containsKey(stringOld.getLocale().toString()))
                	{
                		roles = new HashMap<String,String>();
                		RenamedRolesMapping_.put(stringOld.getLocale().toString(), roles);
                	}
                	else
                	{
                		roles = RenamedRolesMapping_.get(stringOld.getLocale().toString());
                	}               	
                	// The old path goes into the flat list and also becomes the key in this
                	// locale's table. An old name Foo is stored as CAMID(":Foo"), the same shape
                	// as the SEARCHPATH_ constants.
                	RenamedRoles.add(searchPathFromRole(stringOld.getValue()));
                    roles.put(searchPathFromRole(stringOld.getValue()), searchPathFromRole(stringNew.getValue()));
                }
            }
        }
    }
    
    /**
     * given a role name generate its search path - no localization
     */
    private static String searchPathFromRole(String role)
    {
    	// Example: role "Readers" gives CAMID(":Readers"), which equals SEARCHPATH_READERS_ROLE.
    	// The role text is inserted as it is, with no quoting or escaping.
    	return "CAMID(\":" + role + "\")";
    }

    /**
     * Shared generator bound to the store of the execution context that is active when it is first
     * needed. getValueFromProp and addPropertyIntoAddDef create it on first use and reuse it for
     * all later calls.
     */
    private static CMXMLGenerator XMLGenerator_ = null;

    /**
     * Generate an xml representation of the given prop.
     */
    public static String getValueFromProp(CMProperty prop,Object ob)
        throws CMException
    {
        // Fetched up front because the policy branch needs its CAM additional info and the
        // generator creation needs its store.
        CMExecutionContext cmexeccontext = CMExecutionContext.get();
        String strPropName = prop.getName();
        // Stays empty for a special property of an unlisted type and for a zero-length policy
        // array, so those cases return "".
        String strVal="";
        
        // Only model, specification and dataBlocks take this branch, chosen by name. Of those,
        // only the four listed types are read as text.
        if(isSpecialPropForDataUpgrade(strPropName)==true)
        {
            CMPropertyTypes.Type typProp = prop.getType();
            if(typProp == CMPropertyTypes.XML_ANYTYPE ||
                typProp == CMPropertyTypes.BIBUS_ANYTYPEMIME ||
                typProp == CMPropertyTypes.BIBUS_XMLENCODEDXMLMIME ||
                typProp == CMPropertyTypes.BIBUS_POWERPLAYDATABLOCKARRAY)
            {
                // A value already held as text is returned unchanged and is not decompressed.
                if(ob instanceof String ||
                    ob instanceof CMDbStoreString)
                {
                    return ob.toString();
                }

                // XMLEncodedXML needs to be converted to a reader
                Reader reader = null;
                
                // It also has to have the possibility to come back from the temporary store.
                CMTempOutputStream tempOutputStream = null;
      
                // The model and data blocks go through the temporary store
                if(ob instanceof InputStream)
                {
                    // MODEL and DATABLOCKS are first copied in full to a CMTempOutputStream and
                    // then read back through gunzip as UTF-8. Any other stream is gunzipped
                    // directly through a 32768-byte (32 KB) buffer. In both cases the stream must
                    // hold gzip data.
                    if(prop == CMProperty.MODEL || prop == CMProperty.DATABLOCKS)
                    {
                        tempOutputStream = new CMTempOutputStream();
                        try
                        {
                            CMStreamUtils.copyStream((InputStream)ob, tempOutputStream);
                            // Closing ends the write side before getInputStream opens the read
                            // side over the copy.
                            tempOutputStream.close();
                            reader = new InputStreamReader(new GZIPInputStream(
                            tempOutputStream.getInputStream()),"UTF-8");                       
                        }
                        catch(IOException ex)
                        {
                            // On failure, the reader (if one was made) and the temp copy are
                            // released before the error becomes a CMException; a failed delete is
                            // ignored.
                            CMStreamUtils.quietClose(reader);
                            try
                            {
                                tempOutputStream.delete();
                            }
                            catch(IOException ex2){}
                            
                            // MalformedInputException, a subclass of IOException for bytes that
                            // are not valid in the charset, gets its own message ID. Every other
                            // IO error is reported as cmPropReadFail with the property name.
                            if(ex instanceof MalformedInputException)
                            {
                                throw new CMException(ex, "cmBadDataEncoding", new CMException.Parm[] {new CMException.Parm ("Prop", strPropName)});
                            }
                            else
                            {
                                throw new CMException(ex, "cmPropReadFail", new CMException.Parm[] {new CMException.Parm ("Prop", strPropName)});
                            }
                        }
                    }
                    else
                    {
                        try
                        {
                            // GZIPInputStream reads the gzip header in its constructor, so a
                            // stream that is not gzip or is truncated fails here with an
                            // IOException.
                            reader = new InputStreamReader(new GZIPInputStream(new BufferedInputStream((InputStream)ob, 32768)), "UTF-8");
                        }
                        catch(UnsupportedEncodingException ex)
                        {
                            throw new CMException(ex, "cmPropReadFail", new CMException.Parm[] {new CMException.Parm ("Prop", strPropName)});
                        }
                        catch(IOException ex)
                        {
                            throw new CMException(ex, "cmPropReadFail", new CMException.Parm[] {new CMException.Parm ("Prop", strPropName)});
                        }
                    }
                }
                else
                {
                    // Any other value is cast to Reader; a value of some other type raises
                    // ClassCastException.
                    reader = (Reader)ob;
                }
                
                try
                {
                    // The whole decompressed content is held in memory as one string.
                    strVal = CMStreamUtils.readReaderIntoString(reader);
                }
                catch(IOException ex)
                {
                    throw new CMException(ex, "cmPropReadFail", new CMException.Parm[] {new CMException.Parm ("Prop", strPropName)});
                }
                finally
                {
                    // Runs on success and on failure alike: the reader is closed and any temp copy
                    // is deleted. Errors from close and delete are ignored, so they cannot replace
                    // the result or the exception already thrown.
                    if(reader != null)
                    {
                        try
                        {
                            reader.close();
                            reader = null;
                        }
                        catch(IOException ex){}
                    }
                    
                    if(tempOutputStream != null)
                    {
                        try
                        {
                            tempOutputStream.delete();
                        }
                        catch(IOException ex){}
                    }
                }
            }
        }
        else if(prop == CMProperty.POLICIES)
        {
            // Policies arrive as a serialized byte array. A zero-length array skips the security
            // call and returns "".
            byte[] arrPolicy = (byte[]) ob;
            if(arrPolicy.length > 0)
            {
                try
                {
                    // The properties argument requests only the searchPath of each security
                    // object, and the current context's CAM additional info is passed along. The
                    // null first argument goes to DescribePolicy unchanged.
                    strVal = CMServlet.AAA.DescribePolicy(null,arrPolicy,
                        "<properties xmlns=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:propEnum[]\"><item xsi:type=\"cm:propEnum\">searchPath</item></properties>",
                        cmexeccontext.getCAMAdditionalInfo());
                    //process the returned security description into the 
                    //format returned from getPropertyXML()
                    
                    XMLPolicyTransformer trns = new XMLPolicyTransformer();
                    
                    strVal = trns.transformXML(strVal);
                }
                catch(AAAException ex)
                {
                    // Errors from the security service and any other failure, including one from
                    // the transformer, all become cmNoReadPolicy with the cause kept.
                    throw new CMException(ex, "cmNoReadPolicy");
                }
                catch(Exception ex){
                	throw new CMException(ex, "cmNoReadPolicy");
                }

            }
        }
        else
        {
            // Created from the store of the first caller's context and kept for every later call.
            if(XMLGenerator_ == null)
            {
                XMLGenerator_ = new CMXMLGenerator(cmexeccontext.getStore());
            }
            
            // Calls on the shared generator are serialized on the generator itself, matching the
            // blocks in addPropertyIntoAddDef.
            synchronized(XMLGenerator_)
            {
                strVal = XMLGenerator_.getPropertyXML(prop, ob);
            }
        }

        return strVal;
    }
    
    
    /**
     * Indicate if the given prop is model, specification or dataBlocks
     */
    public static boolean isSpecialPropForDataUpgrade(String str)
    {
        // Matching is exact and case-sensitive, so "Model" is not special. A null name throws
        // NullPointerException.
        boolean fRet=false;
        
        fRet = str.equals("model") ||
            str.equals("specification") ||
            str.equals("dataBlocks");
        
        return fRet;
    }
    
    /**
     * Remove the namespace part in the xsiType, 
     * e.g. normalize "bus:regularOption" to "regularOption"
     */
    private static String normalize_xsiType(String type)
    {
        // Only the text after the first colon is kept, so "a:b:c" gives "b:c". A type without a
        // colon is returned unchanged, and a null type throws NullPointerException.
        int pos = type.indexOf(":");
        
        if (pos == -1)
            return type;
        
        return type.substring(pos+1,type.length());
    }

    /**
     * Add the given prop, which is in xml format, to the AddDef object.
     */
    public static void addPropertyIntoAddDef(AddDef aAddDef,
                                            CMProperty propProp,
                                            String strCurElem,
                                            CMObjectClass objclsObClass)
        throws CMException
    {

        // A null AddDef makes the whole call do nothing, before any parsing.
        if(aAddDef == null)
        {
            return;
        }

        CMExecutionContext cmexeccontext = CMExecutionContext.get();

        XMLElement valueElm=null;
        
        // For these properties the whole string becomes the value element; no property wrapper or
        // value child is looked for.
        if(isSpecialPropForDataUpgrade(propProp.getName())==true)
        {
            //BIBUS_POWERPLAYDATABLOCKARRAY doesn't need to be xml encoded
            boolean xmlEncode = (propProp.getType() != CMPropertyTypes.BIBUS_POWERPLAYDATABLOCKARRAY);
            // The CDATA wrapper makes the content parse as text of the element rather than as
            // child markup. The data block array type is parsed directly as markup.
            if(xmlEncode)
            {
                strCurElem = CMXMLUtils.wrapInCDATASection(strCurElem);
                valueElm = CMXMLUtils.convertXMLString2XMLElement(strCurElem);
            }
            else
            {
                valueElm = CMXMLUtils.convertXMLString2XMLElement(strCurElem);
            }
        }
        else
        { // normal property
            // A normal property arrives as a root element that wraps one property element, whose
            // 'value' child holds the data. If the root is null, valueElm stays null and nothing
            // is added.
            XMLElement root = CMXMLUtils.convertXMLString2XMLElement(strCurElem);

            if (root!=null)
            {
                // Only the first child of the root is looked at. If it has no value child,
                // processing falls through to the nil value below.
                XMLElement theProp = root.getChild(0);
                if (theProp!=null)
                {
                    valueElm = theProp.getOptionalChildWithName("value");
                }
                
                // Properties without a value get a nil value element
                // to simplify the code below
                if(valueElm == null)
                {
                    // addChild returns the new child, so valueElm is the 'value' element itself,
                    // not its empty parent.
                    valueElm = new XMLElement().addChild(null,"value",null, null, null);
                    valueElm.isNil_=true;
                }

                // special:  convert option value to a CMDbstoreTypedNameValuePairArray
                if (propProp == CMProperty.OPTIONS)
                {
                    // An options value with no children adds nothing. In both cases the method
                    // returns here, so options never reach the generator's general conversion.
                    if(valueElm.children_!=null)  
                    {
                        CMDbStoreTypedNameValuePairArray optionsPropValue = collectOptionsValue(valueElm);
                        aAddDef.addUnique(propProp,optionsPropValue);
                    }
                    return;
                }

                else
                if (propProp.getType() == CMPropertyTypes.BIBUS_POLICYARRAY ||
                    propProp.getType() == CMPropertyTypes.BIBUS_USERCAPABILITYPOLICYARRAY)
                {
                    try
                    {
                        // Policy arrays are packed by the generator and stored with put, replacing
                        // any earlier entry. A packing error is rethrown as cmBadPropertyData that
                        // names the property and keeps the cause.
                        if (XMLGenerator_==null)
                        {
                            XMLGenerator_= 
                                new CMXMLGenerator(cmexeccontext.getStore());
                        }
                        synchronized (XMLGenerator_)
                        {
                            aAddDef.put(propProp,XMLGenerator_.packPolicies(propProp,valueElm));
                        }

                        return;
                    }
                    catch (CMException ex)
                    {
                        throw new CMException(ex, "cmBadPropertyData", 
                                          new CMException.Parm[] {
                                          new CMException.Parm ("Property", propProp.getName())
                            }
                            );
                    }
                }
            } // end of root!=null
        }

        // Everything not handled above, including the three special properties, goes through the
        // generator's per-property conversion with the object class.
        if(valueElm!=null)
        {
            if(XMLGenerator_==null)
                XMLGenerator_=new CMXMLGenerator(cmexeccontext.getStore());
            
            synchronized(XMLGenerator_)
            {
                XMLGenerator_.addOnePropertyIntoAddDef(aAddDef,propProp,valueElm,objclsObClass);
            }
        }
    }

    /**
     * convert the option xmlelement to a CMDbStoreTypedNameValuePairArray
     */
    protected static CMDbStoreTypedNameValuePairArray collectOptionsValue(XMLElement valueElm) 
        throws CMException
    {
        // Each child of the value element is one option. Its 'name' child gives the name text and
        // name type, and the option element's own xsi type is passed as the last argument. Both
        // types have their prefix removed by normalize_xsiType.
        CMDbStoreTypedNameValuePairArray optionsPropValue = new CMDbStoreTypedNameValuePairArray();
        ListIterator<XMLElement> iter = valueElm.getChildren().listIterator();
        while (iter.hasNext())
        {
           XMLElement elOption = iter.next();
           XMLElement elName = elOption.getOptionalChildWithName("name");
           XMLElement elValue = elOption.getOptionalChildWithName("value");

           // An option without a name child is skipped without error.
           if (elName != null)
           {
               if (elValue != null)
               {
                   // normalize runs before makeXML so the value child is written out in its
                   // normalized form. Both branches use the same makeXML flags.
                   elValue.normalize();

                   optionsPropValue.add(elName.value_,
                                           normalize_xsiType(elName.xsiType_),
                                           elValue.makeXML("",true,false,false),
                                           normalize_xsiType(elOption.xsiType_)
                                           );                
               }
               else
               {
                    // Without a value child, every sibling other than name is normalized and
                    // serialized, and the results are joined as the value. For example, an option
                    // with children name, a and b gives the XML of a followed by the XML of b. If
                    // there is no such sibling, cmMissingNameOrValue is thrown.
                    StringBuffer valueBuf = new StringBuffer();
                    ListIterator<XMLElement> it = elOption.getChildren().listIterator();
                    while (it.hasNext() )
                    {
                        XMLElement el = it.next();
                         
                        if (!el.name_.equals("name"))
                        {
                            el.normalize();
                            valueBuf.append(el.makeXML("", true, false, false));
                        }                    
                    }

                    if (valueBuf.length() == 0)
                    {
                        throw new CMException("cmMissingNameOrValue");
                    }

                    optionsPropValue.add(elName.value_,
                                            normalize_xsiType(elName.xsiType_),
                                            valueBuf.toString(),
                                            normalize_xsiType(elOption.xsiType_));
               }
           }
        } /* endwhile enum */
                    
        return optionsPropValue;        
        
    }
    
    /**
     * Add a new policy item to the given policy array.
     */
    public static void addPolicyToPolicyArray(XMLElement elPolicyArray, String searchPath, String[] actions)
    {   
        // Same as the four-argument form with access set to "grant".
        addPolicyToPolicyArray(elPolicyArray, searchPath, actions, "grant");
    }
    
    /**
     * Add a new policy item to the given policy array, whith access defined by the input parameter
     */
    public static void addPolicyToPolicyArray(XMLElement elPolicyArray, String searchPath, String[] actions, String access)
    {        
        XMLElement elem; 
       
        // Builds item (policy) > securityObject (baseClass) > searchPath (stringProp) > value
        // (string) containing searchPath, then a permissions array. elem is reused for each
        // nesting level because addChild returns the new child.
        XMLElement newPolicy = elPolicyArray.addChild(null,
                        "item", CMSOAPConstants.NS_XMLSCHEMAINSTANCE, "policy", null);
        
        elem = newPolicy.addChild(null, "securityObject", CMSOAPConstants.NS_BIBUS, "baseClass", null);
        elem = elem.addChild(null, "searchPath", CMSOAPConstants.NS_BIBUS, "stringProp",null);
        elem=elem.addChild(null,"value",  CMSOAPConstants.NS_XMLSCHEMA,"string",searchPath);
        
        XMLElement elemPerms = newPolicy.addChild(null, "permissions", CMSOAPConstants.NS_BIBUS, "permission",null);
        elemPerms.isArray_ = true;
        
        XMLElement permItem = null;
        // Adds one permission item per action, each with the action name and the same access
        // value. An empty actions array leaves an empty permissions array.
        for (int i=0; i<actions.length; i++)
        {
            permItem = elemPerms.addChild(null, "item", CMSOAPConstants.NS_BIBUS,"permission",  null);
            elem = permItem.addChild(null, "name", CMSOAPConstants.NS_XMLSCHEMA,"string",actions[i]);
            elem = permItem.addChild(null, "access", CMSOAPConstants.NS_BIBUS,"accessEnum",access);
        }
    }
    
    /**
     * Maps severity names, ignoring case, to levels from 10000 (debug) to 50000 (fatal) in steps
     * of 10000; null or an unknown name gives -1. For example, "Warn" gives 30000. For these five
     * names it is the inverse of convertIPFLevelToSeverityEnum.
     */
    public static int convertSeverityEnumToIPFLevel(String severity)
    {
        if (severity == null)
            return -1;
            
        int ipfLevel = -1;
        
        if(severity.equalsIgnoreCase("fatal"))
            ipfLevel=50000;
        else if(severity.equalsIgnoreCase("error"))
            ipfLevel=40000;
        else if(severity.equalsIgnoreCase("warn"))
            ipfLevel=30000;
        else if(severity.equalsIgnoreCase("info"))
            ipfLevel=20000;
        else if(severity.equalsIgnoreCase("debug"))
            ipfLevel=10000;
        
        return ipfLevel;
    }

    /**
     * convert internal severity Level to rule-enum severity
     */
    public static String convertIPFLevelToSeverityEnum(int ipfLevel)
    {
        // Any level other than the five exact values, such as 25000 or -1, gives null.
        String severity = null;

        switch (ipfLevel)
        {
        case 10000:
            severity = "debug";
            break;
        case 20000:
            severity = "info";
            break;
        case 30000:
            severity = "warn";
            break;
        case 40000:
            severity = "error";
            break;
        case 50000:
            severity = "fatal";
            break;
        }

        return severity;
    }
    
    /**
     * The five known levels pass through unchanged. Any other value, such as 0 or 60000, becomes
     * 40000, the level that convertIPFLevelToSeverityEnum names "error".
     */
    public static int cmUpgradeSeverityToIpfSeverity(int upgradeSeverity)
    {
        int ipfSeverity;
        
        switch(upgradeSeverity)
        {
            case 10000:
                ipfSeverity = 10000;
                break;
            case 20000:
                ipfSeverity = 20000;
                break;
            case 30000:
                ipfSeverity = 30000;
                break;
            case 40000:
                ipfSeverity = 40000;
                break;
            case 50000:
                ipfSeverity = 50000;
                break;
            
            default: ipfSeverity = 40000;
        }
        
        return ipfSeverity;
    }
    
    /**
     * Parses the stored property XML fragment, takes the child named after the property, and
     * returns the text of its 'value' child. Returns null when the property is absent or has no
     * value child. Parse problems propagate as exceptions.
     */
    public static String getPropertyValue(
        CMUpgradeData upgradeData, 
        String propertyName) throws Exception
    {
        String value = null;
        
        // The cast requires the upgrade data to hold this property as a String.
        String beforePropertyXML = (String)upgradeData.getPropertyValue(propertyName);
        if(beforePropertyXML != null)
        {
            XMLDocParser parser = new XMLDocParser();
            XMLElement beforePropertyRoot = parser.readXMLFragment(beforePropertyXML).getRootXMLElement().getChildWithName(propertyName);
            XMLElement beforePropertyValue = beforePropertyRoot.getOptionalChildWithName("value");
            if(beforePropertyValue != null)
            {
                value = beforePropertyValue.value_;        
            }
            
        }
        return value;
    }

    /**
     * Builds a cm:delete body for one search path. The path is XML-escaped, and recursive becomes
     * the literal true or false.
     */
    public static String buildDelete(String searchPath,boolean recursive)
    {
        StringBuffer gather = new StringBuffer();
        String isRecursive = recursive ? "true" : "false";
        gather
            .append("<cm:delete xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n")
            .append(" <search xsi:type=\"xsd:string\">").append(XMLUtils.escape(searchPath)).append("</search>\n")
            .append(" <options xsi:type=\"bus:deleteOptions\">\n")
            .append("  <recursive xsi:type=\"xsd:boolean\">").append(isRecursive).append("</recursive>\n")
            .append(" </options>\n")
            .append("</cm:delete>");
        return gather.toString();
    }
    /**
     * Builds a cm:query body. The arrayType size equals properties.length, so two properties give
     * cm:propEnum[2] with two item elements. Property names are inserted as they are, so they must
     * be plain names with no XML special characters.
     */
    public static String buildQuery(String searchPath,String[] properties)
    {
        StringBuffer gather = new StringBuffer();
        gather
            .append("<cm:query xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n")
            .append("	<search xsi:type=\"xsd:string\">").append(XMLUtils.escape(searchPath)).append("</search>\n")
            .append("	<properties xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:propEnum[").append(properties.length).append("]\">\n");
        for(int i=0;i<properties.length;i++)
        {
            gather.append("		<item xsi:type=\"cm:propEnum\">").append(properties[i]).append("</item>\n");
        }
        gather
            .append("	</properties>\n")
            .append("</cm:query>");
        return gather.toString();
    }
    
    /**
     * Parses a SOAP envelope and returns the single child of the body's response element. The
     * XPath matches on local names, so any namespace prefix is accepted. No match or several
     * matches throw an exception that includes the full response.
     */
    public static Element parseResponse(String response) throws Exception
    {
        SAXReader reader = new SAXReader();
        // SOAP responses never carry a DOCTYPE; refuse one to keep external entities out
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = reader.read(new StringReader(response));
        // we expect a single result here
        List<Element> responseList = XMLUtils.selectNodes(document, "/*[local-name()='Envelope']/*[local-name()='Body']/*/*");
        if ( responseList.size() != 1 )
            throw new Exception("Unexpected response from CM, expecting single result from xpath '/*[local-name()='Envelope']/*[local-name()='Body']/*/*', response:\n" + response);
        return responseList.get(0);
    }
    
    /**
     * A null response is taken to mean the service has shut down. Any text containing
     * "<SOAP-ENV:Fault", with exactly that prefix, counts as a failure. Otherwise the method
     * returns without result.
     */
    public static void validateResponse(String response) throws Exception
    {
        if ( response == null )
            throw new Exception("CM has been shutdown. Data upgrade has been aborted.");
        if ( response.indexOf("<SOAP-ENV:Fault") != -1 )
            throw new Exception("Request failed:\n" + response);
    }
    
    
    /**
     * Builds a cm:update body for one object of the given class, identified by its escaped search
     * path. Each property string is appended unchanged after searchPath, so callers must pass
     * complete, escaped property elements.
     */
    public static String buildUpdate(String searchPath, String objectClass, String[] propertyAndValueXMLs)
    {
        StringBuffer gather = new StringBuffer();    
        gather
            .append("<cm:update") 
            .append("    xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\"") 
            .append("    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"") 
            .append("    xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"")
            .append("    xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n")
            .append("   <objects xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:baseClass[1]\">\n")
            .append("       <item xsi:type=\"bus:").append(objectClass).append("\">\n")
            .append("            <searchPath xsi:type=\"bus:stringProp\">\n")
            .append("                <value xsi:type=\"xsd:string\">").append(XMLUtils.escape(searchPath)).append("</value>\n")
            .append("            </searchPath>");
        for(String propAndValueXML : propertyAndValueXMLs)
        {
            gather.append(propAndValueXML);
        }
        gather
            .append("       </item>\n")
            .append("   </objects>\n")
            .append("</cm:update>");
        return gather.toString();
    }
    
    /**
     * Builds a cm:add body with one add request under the escaped searchPath. Each string in objs
     * becomes one object of objectClass, and the arrayType count is objs.size(), so three strings
     * give bus:baseClass[3].
     */
    public static String buildAdd(
            String searchPath,
            String objectClass,
            List<String> objs)
        {
            StringBuffer gather = new StringBuffer();
            gather
                .append("<cm:add")
                .append("    xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n")
                .append("  <requests xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:addRequest[1]\">\n")
                .append("    <item xsi:type=\"cm:addRequest\">\n")
                .append("      <search xsi:type=\"xsd:string\">").append(XMLUtils.escape(searchPath)).append("</search>\n")
                .append("      <objects xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:baseClass[").append(objs.size()).append("]\">\n");

            for (String props : objs) {

                gather.append("        <item xsi:type=\"bus:").append(objectClass).append("\">\n");
                gather.append(props);
                gather.append("        </item>\n");
            }

            gather
                .append("      </objects>\n")
                .append("    </item>\n")
                .append("  </requests>\n")
                .append("</cm:add>");
            return gather.toString();
        }
    
    
    /**
     * Builds a cm:move body from the source path to the target path; both paths are escaped.
     */
    public static String buildMove(String sourceSearchPath,String targetSearchPath)
    {
        StringBuffer gather = new StringBuffer();
        gather
            .append("<cm:move") 
            .append("    xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n")
            .append("      <search xsi:type=\"xsd:string\">").append(XMLUtils.escape(sourceSearchPath)).append("</search>\n")
            .append("      <target xsi:type=\"xsd:string\">").append(XMLUtils.escape(targetSearchPath)).append("</target>\n")
            .append("</cm:move>");
        
        return gather.toString();
    }

    /**
     * Builds a cm:moveRename body for one object, its target path and one new name. All three
     * strings are escaped; the class name is inserted as it is.
     */
    public static String buildMoveRename(String sourceSearchPath,String targetSearchPath,String objectClass,String newName)
    {
        StringBuffer gather = new StringBuffer();
        gather
            .append("<cm:moveRename") 
            .append("    xmlns:cm=\"http://developer.norbevia.com/schemas/contentManagerService/1\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n")
            .append("<objects xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:baseClass[1]\">\n")
            .append("    <item xsi:type=\"bus:").append(objectClass).append("\">\n")
            .append("        <searchPath xsi:type=\"bus:stringProp\">\n")
            .append("            <value xsi:type=\"xsd:string\">").append(XMLUtils.escape(sourceSearchPath)).append("</value>\n")
            .append("        </searchPath>")
            .append("    </item>\n")
            .append("</objects>\n")
            .append("<targetPath xsi:type=\"bus:searchPathSingleObject\">").append(XMLUtils.escape(targetSearchPath)).append("</targetPath>\n")
            .append("<newNames xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:baseClass[1]\">\n")
            .append("    <item xsi:type=\"xsd:string\">").append(XMLUtils.escape(newName)).append("</item>\n")
            .append("</newNames>\n")
            .append("</cm:moveRename>");
        
        return gather.toString();
    }

    /**
     * extracts the query result from the response and returns it for specific parsing
     * @param response - the query reponse 
     * @return a list containing the query result Elements
     */
    public static List<Element> extractSecuredFeaturesElements(String response) throws Exception
    {
        // Returns the item elements under Envelope/Body/queryResponse/queryResult.
        List<Element> result = null;
        SAXReader reader = new SAXReader();
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document responseDoc;
        try 
        {
            responseDoc = reader.read(new StringReader(response));
        } 
        catch (DocumentException e1) 
        {
            // The DocumentException is replaced by a plain Exception with a fixed message.
            throw new Exception("Query response is not valid XML");
        }
        // element() returns null for a missing level, so the next call throws
        // NullPointerException; that exception is caught and reported as missing items.
        try
        {
            Element soapBodyEle = responseDoc.getRootElement().element("Body");
            Element queryResponseEle = soapBodyEle.element("queryResponse");
            Element queryResultEle = queryResponseEle.element("queryResult");
            // If queryResult exists but holds no item, an empty list is returned.
            result = queryResultEle.elements("item");
            return result;
        }
        catch( NullPointerException e)
        {
            throw new Exception("Query response does not contain item elements");
        }
        
    }
   
    /**
     * UPGRADE_FROM selects the upgrade source: DEPLOYMENT (any case) gives true and DB gives
     * false. A missing value or any other value throws CMException.
     */
    public static boolean getIsFromDeployment(CMUpgradeData data) throws CMException
    {
        String deployment  = (String)data.getPropertyValue("UPGRADE_FROM");
        if(deployment==null)
            throw new CMException("UPGRADE_FROM info was not provided!");
        else if( deployment.equalsIgnoreCase("DEPLOYMENT") )
            return true;
        else if( deployment.equalsIgnoreCase("DB") )
            return false;
        else
            throw new CMException("UPGRADE_FROM info has invalid value!");
    }
    
    /**
     * The stored searchPath is itself a property XML string. Returns the text of its
     * searchPath/value, or null for a missing or empty string or a null parse result.
     */
    public static String getSearchPath(CMUpgradeData data) throws CMException
    {
        String searchPathXML = (String)data.getPropertyValue("searchPath");
        if (searchPathXML != null && searchPathXML.length() != 0)
        {
            XMLElement searchPathRootXML = CMXMLUtils.convertXMLString2XMLElement(searchPathXML);
            if (searchPathRootXML == null)
                return null;
            return searchPathRootXML.getOptionalValueFromChildWithNameWithinChildWithName("searchPath", "value");
        }
        return null;
    }
    
    /**
     * Same pattern for POLICIES_ACQUIRED: TRUE or FALSE in any case; a missing value or anything
     * else throws CMException.
     */
    public static boolean getAreAcquired(CMUpgradeData data) throws CMException
    {
        String acquired = (String)data.getPropertyValue("POLICIES_ACQUIRED");
        if (acquired==null)
            throw new CMException("POLICIES_ACQUIRED info was not provided!");
        else if (acquired.equalsIgnoreCase("TRUE"))
            return true;
        else if (acquired.equalsIgnoreCase("FALSE"))
            return false;
        else 
            throw new CMException("POLICIES_ACQUIRED info has invalid value!");
    }

    /**
     * parses response from query and outputs the structure of the CM result encoded
     * into a policy structure
     */
    public static List<String> extractPoliciesFromResponseXML(String response) throws Exception
    {
        // Walks Envelope/Body/queryResponse/queryResult/item/policies/value, reading only the
        // first result item. A policies element without a value gives an empty list; any other
        // missing level ends as "Unable to parse XML".
        List<String> toReturn = new ArrayList<String>();
        SAXReader reader = new SAXReader();
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document;
        try 
        {
            document = reader.read(new StringReader(response));
        }
        catch (DocumentException e) 
        {
            throw new Exception("Response is not valid XML");
        }
        try
        {
            Element soapBodyEle = document.getRootElement().element("Body");
            Element queryResponseEle = soapBodyEle.element("queryResponse");
            Element queryResultEle = queryResponseEle.element("queryResult");
            Element queryResultItemEle = queryResultEle.element("item");
            Element policiesEle = queryResultItemEle.element("policies");      
            //need to extract the 'item' elements from the 'value' element and package
            //into a policy document
            Element valueEle = policiesEle.element("value");
            if ( valueEle == null)
            {
                return toReturn;
            }
            List<Element> policiesItems = valueEle.elements("item");
            for( int i=0; i<policiesItems.size(); i++)
            {
                // asXML returns each policy item with its whole subtree as text, so each list
                // entry is one self-contained policy element.
                toReturn.add(((Node) policiesItems.get(i)).asXML());
            }
            
            return toReturn;
        }
        catch( NullPointerException e)
        {
            throw new Exception("Unable to parse XML");
        }
    }
    
    /**
     * 
     * @param items - the number of polcies that will be contained within the policies element
     * @return string of <policies> opening element
     */
    public static String getPoliciesHead(int items)
    {
        // items becomes the arrayType size, so 2 gives bus:policy[2]. Callers pass the number of
        // policy items placed between this head and policiesTail.
        return "     <policies><value xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:policy["+items+"]\">\n";
    }
    
    /**
     * Example of what the end of the policies element string should look like
     */
    public static final String policiesTail = "                   </value>\n               </policies>\n";
    
    /**
     * Structure of an example policy element with 'traverse' and 'execute' permissions
     */
    public static final String expressAuthorsPoliciesTX = ""+
    "                <item xsi:type=\"bus:policy\">\n" +
    "                     <securityObject xsi:type=\"bus:nil\">\n" +
    "                        <searchPath xsi:type=\"bus:stringProp\">\n" +
    "                          <!-- Express Authors T X -->\n" +
    "                            	<value xsi:type=\"xsd:string\" xml:space=\"preserve\">CAMID(&quot;:Express Authors&quot;)</value>\n" +
    "                        </searchPath>\n" +
    "                    </securityObject>\n" +
    "                    <permissions xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:permission[2]\">\n" +
    "                    <item xsi:type=\"bus:permission\">\n" +
    "                       	<name xsi:type=\"xsd:string\">traverse</name>\n" +
    "                       	<access xsi:type=\"bus:accessEnum\">grant</access>\n" +
    "                   </item>\n" +
    "                   <item xsi:type=\"bus:permission\">\n" +
    "                       	<name xsi:type=\"xsd:string\">execute</name>\n" +
    "                       	<access xsi:type=\"cm:accessEnum\">grant</access>\n" +
    "                   </item>\n" +
    "                   </permissions>\n" +
    "             </item>\n";
    
    /**
     * Structure of an example policy element with 'traverse' and 'execute' permissions for the Readers role.
     */
    public static final String readersPolicies =
        "                   <item xsi:type=\"bus:policy\">\n" +
    "                     \"<securityObject xsi:type=\"bus:nil\">\n" +
    "                     \"   <searchPath xsi:type=\"cm:stringProp\">\n" +
    "                          <!-- Readers T X -->\n" +
    "                            	<value xsi:type=\"xsd:string\" xml:space=\"preserve\">CAMID(&quot;:Readers&quot;)</value>\n" +
    "                       	</searchPath>\n" +
    "                   </securityObject>\n" +
    "                   <permissions xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:permission[2]\">\n" +
    "                   <item xsi:type=\"bus:permission\">\n" +
    "                       	<name xsi:type=\"xsd:string\">traverse</name>\n" +
    "                       	<access xsi:type=\"bus:accessEnum\">grant</access>\n" +
    "                   </item>\n" +
    "                   <item xsi:type=\"bus:permission\">\n" +
    "                       	<name xsi:type=\"xsd:string\">execute</name>\n" +
    "                       	<access xsi:type=\"bus:accessEnum\">grant</access>\n" +
    "                   </item>\n" +
    "                   </permissions>\n" +
    "             </item>\n";
}
