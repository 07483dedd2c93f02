/*
 * Lets an administrator set and read which users have SOAP and SQL session tracing turned on.
 * prepareRequest reads an optional users list into two name lists, one per trace kind; handle, for
 * administrators only, passes them to CMSessionLogging when present, then reads the current user
 * lists back and reports each user with a soap and an sql flag. Without a users element the call
 * only reports the current settings.
 */
package com.norbevia.cm.request;

import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.indications.CMSessionLogging;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class recordSession extends RequestHandler 
{
  public recordSession(CMStore store)
  {
    super( store);
  }

  private static final byte[] baRecordSession = s2ba( "recordSession");
  private static final byte[] baUsers = s2ba( "users");
  private static final byte[] baTraceUser = s2ba( "traceUser");
  private static final byte[] baItem = s2ba( "item");
  private static final byte[] baUser = s2ba( "user");
  private static final byte[] baTRQ = s2ba( "soap");
  private static final byte[] baSQL = s2ba( "sql");
  private static final byte[] baTYPE_BOOLEAN = s2ba( "boolean");
  private static final byte[] baTrue = s2ba( "true");
  private static final byte[] baFalse = s2ba( "false");
  
  /**
   * Both lists stay null until a request carries a users element; handle replaces the logged users
   * only when both are set.
   */
  private List<String> m_soapUsers;
  private List<String> m_sqlUsers;

  private void emitResponseStart()
  {
    emitTabs( 1);
    emit( baLT);
    emit( s2ba( getCMPrefixString()));
    emit( baColon);
    emit( baRecordSession);
    out.print( " xmlns:");
    out.print( "cm");
    out.print( "=\"");
    out.print( getBiBusNamespace());
    if( getCMS_V1Namespace()!=null)
      {
	out.print( "\"");
	out.print( " xmlns:");
	out.print( "cm1");
	out.print( "=\"");
	out.print(getCMS_V1Namespace());
      }
    out.print( "\">\r\n");
  }

  private void emitResponseEnd()
  {
    emitTabs( 1);
    emit( baLT_Slash);
    emit( s2ba( getCMPrefixString()));
    emit( baColon);
    emit( baRecordSession);
    emit( baGT);			
  }
  
  /**
   * Each user becomes one traceUser item, where flags[0] is the soap setting and flags[1] the sql
   * setting; items follow HashMap iteration order, not request order.
   */
  private void emitUsers(Map<String, boolean[]> users)
  {
    emitTabs( 2);
    // The array header states the number of distinct users in the map.
    emitArrayElement( baUsers, CMSOAPConstants.baCM_PREFIX, baTraceUser, users.size());
    for(String user : users.keySet())
      {
	emitTabs( 3);
	emitElement( baItem, CMSOAPConstants.baCM_PREFIX, baTraceUser);
	emitTabs( 4);
	emitElement( baUser, CMSOAPConstants.baXSD_PREFIX, CMSOAPConstants.baTYPE_STRING);
	emit(user.getBytes());
	emitEndElement( baUser);
	boolean[] flags = users.get(user);
	emitTabs( 4);
	emitElement( baTRQ, CMSOAPConstants.baXSD_PREFIX, baTYPE_BOOLEAN);
	emit(flags[0]?baTrue:baFalse);
	emitEndElement( baTRQ);
	emitTabs( 4);
	emitElement( baSQL, CMSOAPConstants.baXSD_PREFIX, baTYPE_BOOLEAN);
	emit(flags[1]?baTrue:baFalse);
	emitEndElement( baSQL);
	emitTabs( 3);
	emitEndElement( baItem);
      }
    emitEndElement( baUsers);
  }

	public boolean handle( IConfiguration c, Request rq) throws CMException
	{
	  CMExecutionContext ctx = CMExecutionContext.get();
	  // Non-administrators get no output and a false result.
	  if( ctx.getCurrentUserIsAdministrator()){
	    {
	      if ((null != m_soapUsers) && (null != m_sqlUsers))
	      	{
	          String[] soapUsers = m_soapUsers.toArray(new String[0]);
        	  String[] sqlUsers = m_sqlUsers.toArray(new String[0]);
        	  // An empty users element yields two empty lists, which are still passed on.
        	  CMSessionLogging.setUsers(soapUsers, sqlUsers);
	      	}
	    }
	    
	    // The lists are read back after any update, so the reply shows the settings now in force.
	    String[] soapUsers = CMSessionLogging.getSOAPUsers();
	    String[] sqlUsers = CMSessionLogging.getSQLUsers();
	    Map<String, boolean[]> userList = new HashMap<String, boolean[]>();
	    // These flag arrays are shared by every map value and are only read afterwards.
	    boolean[] SOAP = {true,false};
	    boolean[] SQL = {false,true};
	    boolean[] BOTH = {true, true};
	    for(int i=0; i < soapUsers.length;i++)
	      {
		userList.put(soapUsers[i],SOAP);
	      }
	    for(int i=0; i < sqlUsers.length;i++)
	      {
		// Example: alice in both lists is first stored with SOAP, then replaced with BOTH; bob
		// only in the sql list gets SQL.
		if (userList.containsKey(sqlUsers[i]))
		  userList.put(sqlUsers[i],BOTH);
		else
		  userList.put(sqlUsers[i],SQL);
	      }
	    emitResponseStart();
	    emitUsers(userList);
	    emitResponseEnd();
	    return true;
	  }
	  return false;
	}

  public void prepareRequest(IConfiguration c, Request rq) throws CMException
  {
	XMLElement elem = getRootElement();
	if (null != elem)
	{
	    XMLElement usersElem = elem.getOptionalChildWithName("users");
	    if (null != usersElem)
	    {
	    	// Fresh lists are created per request so names from an earlier request on this
	    	// instance do not carry over.
	    	m_soapUsers = new ArrayList<String>();
	    	m_sqlUsers = new ArrayList<String>();
	    	List<XMLElement> itemElems = usersElem.getChildrenAllShouldBe("item");
	    	if (null != itemElems)
	    	{
				for (int i=0; i < itemElems.size(); i++)
				{
				    XMLElement itemElem = itemElems.get(i);
				    if (null != itemElem)
				    {
						XMLElement userElem = itemElem.getSingleChildWithName("user");
						// Items with no user child or an empty name are skipped.
						if ((null != userElem) && (0 != userElem.value_.length()))
						{
						    XMLElement soapElem = itemElem.getSingleChildWithName("soap");
						    XMLElement sqlElem = itemElem.getSingleChildWithName("sql");
						    // Boolean.valueOf is true only for the text true in any case, so a
						    // missing or other value leaves the user out of that list.
						    if ((null != soapElem) && Boolean.valueOf(soapElem.value_).booleanValue())
						    {
						    	m_soapUsers.add(userElem.value_);
						    }
						    if ((null != sqlElem) && Boolean.valueOf(sqlElem.value_).booleanValue())
						    {
						    	m_sqlUsers.add(userElem.value_);
						    }
						}
				    }
				}
	    	}
	    }
	  }
  }	  

	public void validate(IConfiguration c, Request r) throws CMException
	{
	}	
  
}
