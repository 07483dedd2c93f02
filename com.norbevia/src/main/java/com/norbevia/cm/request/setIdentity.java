package com.norbevia.cm.request;

import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.UserSessionCache;
import com.norbevia.cm.server.UserSessionCacheEntry;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.trustedServices.trustedService;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds a passport's session cache entry to a write tenant and a set of read tenants. The caller
 * must be the CAMSASVC trusted service or a static internal request.
 */
public class setIdentity
  extends RequestHandler
{
  private static final String ACCOUNT = "account";

  private static final String WRITE_TENANT_ID = "writeTenantID";
  
  private static final String READ_TENANT_IDS = "readTenantIDs";

  private static final String ELEM_IDENTITY = "identity";

  private String passportId;

  private String writeTenantName;

  private List<String> readTenantNames;
  
  private CMExecutionContext ctx;

  public setIdentity(CMStore store) 
  {
    super(store);
  } 
  
  public setIdentity(CMStore store, CMExecutionContext ctx)
  {
    this(store);
    this.ctx = ctx;
  }
  
  @Override
  // Must not call base getParams() - so don't add CAMPassport back in here!
  public void getParams(XMLElement requestElement) throws CMException
  {
    // Uses the context passed to the constructor if there is one; otherwise it falls back to the
    // thread's current execution context.
    if (ctx == null)
    {
      ctx = CMExecutionContext.get();
    }

    // Ensure that a trusted service is currently executing (or it is an internal (static) request).
    if (!isRequestTrusted(ctx) && !ctx.executingStaticRequest())
    {
      // Reports the request as unknown rather than as forbidden, so untrusted callers get the same
      // reply as for a request that does not exist.
      throw new CMException("cmUnknownRequest", new CMException.Parm("Name", "setIdentity")); 
    }

    // Get passport name.
    XMLElement passportElement = requestElement.getChildWithName("CAMPassport");
    passportId = passportElement.getChildValueWithName(("id"));
    
    // Get identity element.
    XMLElement queryResultElement = requestElement.getChildWithName(ELEM_IDENTITY);
    // Only the first child item whose xsi type is "account" is used; if there is none, this
    // throws.
    XMLElement itemElement = getItemWithType(queryResultElement, ACCOUNT);
    
    // extract write and read tenant ids
    writeTenantName = extractWriteTenantID(itemElement);
    readTenantNames = extractReadTenantID(itemElement);
  }

  /**
   * Returns the namespace+tenantID as specified by the writeTenantID property
   * in services (e.g. <writeTenantID><value>namespace+tenantID</value></writeTenantID>).
   */
  private String extractWriteTenantID(XMLElement itemElement) throws CMException
  {
    String writeTenantID = null;

    XMLElement writeTenantIDElement = itemElement.getOptionalChildWithName(WRITE_TENANT_ID);
    if (writeTenantIDElement != null)
    {
      try
      {
        writeTenantID = writeTenantIDElement.getChildValueWithName("value");
        // A present but empty value yields "" and does not fall back to tenantID. Only a failed
        // lookup of "value" falls through.
        return (writeTenantID == null) ? "" : writeTenantID;
      }
      catch (CMException e)
      {
        // fall through
      }
    }

    // didn't find the write tenant id property in the service 
    // try to look for the tenantID property
    return extractDefaultTenantID(itemElement);
  }

  /**
   * Returns the namespace+tenantID as specified by the tenantID property
   * in services (e.g. <tenantID><value>namespace+tenantID</value></tenantID>).
   */
  private String extractDefaultTenantID(XMLElement itemElement) throws CMException
  {
    String tenantId = null;

    XMLElement tenantIDElement = itemElement.getOptionalChildWithName("tenantID");
    if (tenantIDElement != null)
    {
      tenantId = tenantIDElement.getChildValueWithName("value");
    }
    // Gives "" when tenantID is absent or has no value, so the result is never null.
    return (tenantId == null) ? "" : tenantId;
  }
  
  /**
   * Looks for namespace+tenantID as specified by the readTenantIDs property
   * in the service's items list (e.g.
   *  <readTenantID>
   *    <queryResult>
   *      <item type="item".><value>namespace+tenantID</value></item>
   *      <item type="item".><value>namespace+tenantID</value></item>
   *      ...
   *    </queryResult>
   *  </readTenantID>).
   * Does not throw a CMException if the property does not exist, || errors in the structure.
   */
  private List<String> extractReadTenantID(XMLElement itemElement)
  {
    // A null result means "not supplied", and handle() then keeps the session's bounded tenant
    // ids. An empty element is treated the same as a missing one.
    List<String> readTenantNames = null;
    XMLElement readTenantIDsElement = itemElement.getOptionalChildWithName(READ_TENANT_IDS);
    if ((readTenantIDsElement != null) && (readTenantIDsElement.hasChildren()))
    {
      readTenantNames = getItemValues(readTenantIDsElement);
    }
    return readTenantNames;
  }
  
  /**
   * Scan the item list for the requested item by type, e.g. Account
   * If not found, throw exception
   */
  private XMLElement getItemWithType(XMLElement element, String name) throws CMException
  {
    List<XMLElement> itemElements = element.getChildren();
    for (XMLElement itemElement : itemElements) 
    {
      // Matches case-sensitively, so "Account" would not match "account".
      if (name.equals(itemElement.xsiType_))
      {
        return itemElement;
      }
    }
    throw new CMException("cmExpectedElementAttrMissing",
        new CMException.Parm("Name", "item"),
        new CMException.Parm("Attribute", "type"),
        new CMException.Parm("Value", name));
  }

  /**
   * Return a List<String> of the values of each child element of the given
   * element. The empty string is used for a child that has no value.
   */
  private List<String> getItemValues(XMLElement element)
  {
    List<String> values = new ArrayList<String>();
    List<XMLElement> itemElements = element.getChildren();
    if (itemElements != null)
    {
      for (XMLElement itemElement : itemElements) 
      {
        // A child with a null value becomes "", the same entry handle() adds for default access.
        // So a valueless item still yields one entry.
        values.add(itemElement.value_ != null ? itemElement.value_ : "");
      }
    }
    return values;
  }
  
  /**
   * Parameters are read here, before handle() runs. That means the trust check in getParams
   * rejects the request before any session is touched.
   */
  public void prepareRequest(IConfiguration c, Request rq) throws CMException 
  {
    // Get all request parameters.
    getParamsAll();
  }

  public boolean handle(IConfiguration config, Request r) throws CMException 
  {
    // Lookup user session cache entry
    UserSessionCache sessionCache = CMExecutionContext.getSessionCache();
    UserSessionCacheEntry userSessionCacheEntry = sessionCache.lookupPassport(passportId);
    // The passport must already be in this server's session cache; the request does not create
    // sessions.
    if (userSessionCacheEntry == null)
    {
      // Unknown passport
      throw new CMException("cmUnknownPassportId");
    }

    // lookup the user write tenantID in the registry
    int writeTenantID = tenantRegistry.getTenantIdIntFromString(writeTenantName, false);

    // set user write tenant id
    userSessionCacheEntry.setTenantId(writeTenantID);
    
    // provide the read IDs if not passed
    // use default namespace UUID to allow access to system properties 
    int[] readTenantIDs;
    if (readTenantNames != null)
    {
      // Adds the empty name so the read set always includes the default tenant, which keeps system
      // properties readable. The check avoids adding it twice. This changes the list held in the
      // field.
      if (!readTenantNames.contains(""))
      {
        readTenantNames.add("");
      }
      // convert names into ids and modify array, if needed
      readTenantIDs = tenantRegistry.getTenantIdsAsIntArray(readTenantNames, false);
    }
    else
    {
      // get current tenant ids, in case they were updated
      readTenantIDs = userSessionCacheEntry.getBoundedTenantIds();
    }
    
    // set user's read ids
    userSessionCacheEntry.setReadTenantIds(readTenantIDs);
    
    // write response to the stream
    writeResponse();
    return true;
  }
  
  private boolean isRequestTrusted(CMExecutionContext ctx)
  {
    trustedService trustedServiceObj = ctx.getTrustedService();

    // Check whether a trusted service is currently executing.
    if (trustedServiceObj != null) 
    {
      // Check whether it is the narrowed version of CAMSASVC (which can do setIdentity).
      return (trustedServiceObj.getId().equalsIgnoreCase("CAMSASVC"));
    }
    return false;
  }

  private void writeResponse()
  {
    emitTabs(1);
    // Writes an empty, self-closing response element that declares its own namespace prefix.
    emit("<" + getMethodNamespace().getPrefix() + ":" + "setIdentityResponse");
    emit(" xmlns:" + getMethodNamespace().getPrefix() + "=\"" + getMethodNamespace().getUri() + "\"");
    emit(" />");
  }

  protected CMSOAPConstants.XMLNamespace getMethodNamespace()
  {
    return CMSOAPConstants.NS_CM;
  }

  @Override
  public void validate(IConfiguration c, Request r) throws CMException { /* nothing to do */ }

}
