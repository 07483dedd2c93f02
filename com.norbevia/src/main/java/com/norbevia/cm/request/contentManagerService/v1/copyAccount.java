/*
 * Copies the contents of one account into another. prepareRequest rewrites the request XML so that
 * the inherited copy logic searches the source account's folder and writes into the target's
 * folder. When the target already exists and folders or pages are copied, it first uses the add
 * handler to create a "My Folders-" subfolder named after the source. handle then optionally
 * copies selected preference properties, runs the copy, and rebuilds the target's portal page list
 * from the source's references. The fields set in prepareRequest are read by handle and its
 * helpers, so prepareRequest must run first.
 */
package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.request.add;
import com.norbevia.cm.request.copy;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMIndentedPrintStream;
import com.norbevia.cm.util.CMQueryUtils;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/*
 * Class responsible for transfering all of the contents
 * under the specified source account to a new target account.
 */
public class copyAccount extends copy
{
	/**
	 * Source account path exactly as given in sourceAccountPath, either a CAMID("...") path or a
	 * path under /configuration/account.
	 */
	private String sSourceAccount_;
	private	String sTargetAccount_;
	/**
	 * Target account path with the folder class name appended, the destination root for copied
	 * content.
	 */
	private String sTargetFolder_;
	/**
	 * Source path plus folder class name and a child wildcard, used as the copy's search path when
	 * folders are copied.
	 */
	private	String sSourceAccountPathFolder_;
	/**
	 * The three option flags below default to false and are set from the options array entries
	 * named folders, pages and preferences.
	 */
	private	boolean bCopyPersonalFolderContent_ = false;
	private	boolean bCopyPortalTabs_ = false;
	private boolean updatePreferences_ = false;
	/**
	 * Directory query that matches any object whose id equals the target account id.
	 */
	private String targetReference_;
	/**
	 * Either the source path itself, for template accounts under /configuration/account, or a
	 * directory query by the source account id.
	 */
	private String sourceReference_;
	/**
	 * Created in handle; collects the portal page references that updatePortalPages writes to the
	 * target.
	 */
	private CMDbStoreBaseClassArray updatedPortalPages_;
	/**
	 * Name of the subfolder created under the target folder when the target already exists.
	 */
	private String sName_;
	private boolean targetExists_;
	public add addHandler;


	/**
	 * Properties copied from source to target by updateAccountPreferences; their values are
	 * gathered in this same order and paired with it by position.
	 */
	private static CMProperty[] propertyInclusionList_ = {
			CMProperty.CONTENTLOCALE, CMProperty.FORMAT, CMProperty.OPTIONS, CMProperty.PORTALPREFERENCES,
			CMProperty.PRODUCTLOCALE, CMProperty.USEACCESSIBILITYFEATURES, CMProperty.DEFAULTDESCRIPTION,
			CMProperty.DEFAULTSCREENTIP, CMProperty.DESCRIPTION,
			CMProperty.TIMEZONEID,CMProperty.CONTACTEMAIL
	};

	public copyAccount(CMStore store)
	{
		super(store);
		// The add handler shares this handler's store and is driven from prepareRequest.
		addHandler = new add(store);
	}

    /**
     * Returns the text between the first two double quotes; for CAMID("foo")/folder[...], nStart
     * is 6 and nEnd is 10, giving substring(7, 10), which is foo.
     */
    private String getAccountId(String sCAMId)
    {
    //we have to parse somthing like this CAMID("foo")/folder[@name='Public Folders']/folder[@name='Test Folder A'] for the id foo
	 int nStart = sCAMId.indexOf("\"");
	 int nEnd = sCAMId.indexOf("\"" , nStart+1);
	 return sCAMId.substring(nStart+1, nEnd);
    }

    /**
     * Queries the source account path for defaultName and returns it; returns null when the query
     * fails or finds no row.
     */
    private String getSourceAccountName()
    {
    	CMStoreXPath sourceUserAccountPath = null;
		try {
			sourceUserAccountPath = (CMStoreXPath) CMStoreXPath.parse(sSourceAccount_, 10);
		}
		catch (CMException e1) {}
		CMStoreQueryResults sourceResults = null;

		ArrayList<CMProperty> propertyList			= new ArrayList<CMProperty>();
		propertyList.add(CMProperty.DEFAULTNAME);

		CMProperty[]	queryProps = null;
		queryProps = new CMProperty[propertyList.size()];
		propertyList.toArray(queryProps);

		String defaultName = null;

		try {
			sourceResults = store_.executeQuery( sourceUserAccountPath, queryProps, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, new ArrayList(), 0, 0 );

			// queryProps holds one property, so each row's value overwrites defaultName and the
			// last row wins.
			while (sourceResults.next()) {
		    	for (int idx = 0; idx < queryProps.length; idx++) {
					Object o = sourceResults.getValue(idx);
					defaultName = o.toString();
				}
			}
	   	}
		catch (CMException cme) {
			CMIndications.logException(cme);
			return defaultName;
	    }
		finally {
			CMQueryUtils.safeQueryResultsRelease(sourceResults);
		}
		return defaultName;
    }

    /**
     * Checks whether any directory object has the target account id; a failed query is logged and
     * counts as not found.
     */
    private boolean doesTargetProxyExist()
    {
    	CMStoreQueryResults targetResults = null;
    	int accountObjectID = -1;
		try {
			CMStoreXPath userAccountPath = new CMStoreXPath( null, targetReference_, false, ICMLockManager.LM_PATHUSAGE_QUERY );

			targetResults = store_.executeQuery( userAccountPath, null, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null );

			if ( targetResults.next() ) 
				accountObjectID = targetResults.getObjectID();
		}
		catch (CMException cme) {
			CMIndications.logException(cme);
	    }
		finally {
			CMQueryUtils.safeQueryResultsRelease(targetResults);
		}
		
		//this was only an existence check, so release the locks it took
		try {
			// Failures while releasing the locks are ignored, so the check still returns its
			// result.
			lockMgr_.releaseLocks();
		}
		catch (CMException e) {
		}
						
		// The -1 sentinel survives when no row matched or the query threw.
		if(accountObjectID == -1)
			return false;
			
		return true;     
    }

	/*
	 * prepareRequest
	 *
	 *		Parses the XML and sets up the request information if the XML is valid.
	 *
	 * Arguments			:	IConfiguration c		-	Contains configuration information for the server.
	 *							Request rq				- 	Container for request information.
	 * Return				:	void
	 * Exceptions			:
	 */
	@Override
	public void	prepareRequest(IConfiguration c, Request rq) throws CMException
	{
		// If no data element parses, the method returns with every field still unset.
		if (!parseForFirstDataElement())
			return;
			
		XMLElement requestElement = didGetParmUsingXMLEl_;
		//for the target we will rename the search to be "target" 
		XMLElement xmlElmTarget = requestElement.getOptionalChildWithName("targetAccountPath");
		// A missing or empty targetAccountPath leaves sTargetAccount_ and sTargetFolder_ null.
		if (xmlElmTarget != null && xmlElmTarget.value_ != null && xmlElmTarget.value_.length()>0)
		{
			xmlElmTarget.name_="target";
			sTargetAccount_=xmlElmTarget.value_;
			sTargetFolder_=xmlElmTarget.value_+"/"+CMObjectClass.FOLDER.getName();
		}
		XMLElement xmlElmSource = requestElement.getOptionalChildWithName("sourceAccountPath");
		if (xmlElmSource != null && xmlElmSource.value_ != null && xmlElmSource.value_.length()>0)
		{
			// Renamed to search so that the copy logic reads it as its search path; the value
			// assigned next is replaced again at the end of this method.
			xmlElmSource.name_="search";
			sSourceAccount_=xmlElmSource.value_;
			sSourceAccountPathFolder_=xmlElmSource.value_+"/"+CMObjectClass.FOLDER.getName()+"/*";
			//make the existing search xpath point at target 	
			xmlElmSource.value_=sTargetFolder_;	
		}
		
		// Only the source is required here; the target is not checked.
		if(sSourceAccount_== null || sSourceAccount_.length() == 0)
			throw new CMException("cmSourceAccountNotSpecified");
		//we need to parse the options
		XMLElement optionXML = requestElement.getChildWithName("options");
		if (optionXML != null && optionXML.isArray_)
		{
			List<XMLElement> aNameList = optionXML.getChildren();
			if(aNameList != null)
			{
				ListIterator<XMLElement> iterName = aNameList.listIterator();
				while (iterName.hasNext())
				{
					XMLElement xmlElItem = iterName.next();
					String name = xmlElItem.getChildValueWithName("name");
					String value = xmlElItem.getChildNonNullValueWithName("value");
					// Each value is parsed as a boolean. Unknown names are ignored, and a repeated
					// name overrides its earlier value.
					boolean b = CMXMLUtils.parseBooleanAttribute(value);

					if (name.equalsIgnoreCase("folders")){
						bCopyPersonalFolderContent_ = b;
					}
					else if (name.equalsIgnoreCase("pages")){
						bCopyPortalTabs_ = b;
					}
					else if (name.equalsIgnoreCase("preferences")){
						updatePreferences_ = b;
					}
				}
			}
		}

		// Queries from here on use the execution context's store.
		store_ = CMExecutionContext.get().getStore();        
		
		String templateAcc = "/configuration/account";
	    sourceReference_ = sSourceAccount_;
	    
	    // Example: for CAMID("foo")/... the source reference becomes a directory query for the id
	    // foo quoted by attributeQuoteString.
	    if( !sSourceAccount_.startsWith(templateAcc))
	    	sourceReference_ = "/directory//*[@id="+CMStoreXPath.attributeQuoteString(getAccountId(sSourceAccount_))+"]";	
		
		// The target is always resolved by id, so its path must contain the id in double quotes.
		targetReference_ = "/directory//*[@id="+CMStoreXPath.attributeQuoteString(getAccountId(sTargetAccount_))+"]";
	
		targetExists_ = doesTargetProxyExist();
		// An existing target gets its copied content in a fresh subfolder; otherwise the content
		// goes straight into its folder.
		if(targetExists_ && (bCopyPortalTabs_ || bCopyPersonalFolderContent_))
		{
			sName_ ="My Folders-"+getSourceAccountName(); 

			//we have to build an add request for the "My Folders-"+sourceAccountName folder
			XMLElement newElement1 = requestElement.addChild(null, "objects", null, "SOAP-ENC:Array");
			XMLElement newElement2 = newElement1.addChild(null, "item", null, "folder");
			XMLElement newElement3 = newElement2.addChild(null, "defaultName", null, "stringProp");
			newElement3.addChild(null, "value", null, "xsi:string", sName_);

			RequestHandler rh = addHandler;
			rh.InitXML(requestElement);

			rh.manager = this.manager;
			addHandler.prepareRequest(c, rq);//this will populate requestsInfo_
			// The first request info entry is the one built from the objects element just added.
			com.norbevia.cm.request.add.RequestInfo ri = (com.norbevia.cm.request.add.RequestInfo) rh.requestsInfo_.get(0);
			addHandler.setObjectContext(ri.objectContext_);

			//execute the add
			addHandler.executeAdd(ri, "\t\t");
			//clean up after ourselves	
			requestElement.deleteChildWithName("objects"); //we don't want the raw add request to till store.	
			rh.requestsInfo_.remove(0); //and delete the one that is the add one we made

			// The target now selects the new subfolder by name anywhere below the target folder.
			xmlElmTarget.value_=sTargetFolder_+"//*[@name="+CMStoreXPath.attributeQuoteString(sName_)+"]";	
		}
		else{ //still need to update the XML to point to the content under the "+sTargetFolder_
			// This branch covers a new target or a request that copies neither folders nor pages;
			// it creates the target's security proxy and default objects so the copy has a
			// destination.
			xmlElmTarget.value_=xmlElmTarget.value_+"/"+CMObjectClass.FOLDER.getName();
			
			String sTargetAccountId=getAccountId(sTargetAccount_);
			store_.createSecurityProxyObject(sTargetAccountId, null, null);
			store_.verifyAndCreateMyDefaults(sTargetAccountId);	
		}
		// With pages but no folders, the search is narrowed to pagelet and folder children of the
		// source's My Folders; otherwise it covers the whole source folder.
		if(bCopyPortalTabs_ && !bCopyPersonalFolderContent_)
		{
			xmlElmSource.value_=sSourceAccount_+"/folder[@name='My Folders']/*[@objectClass='pagelet' or @objectClass='folder']";
		}
		else
			xmlElmSource.value_=sSourceAccountPathFolder_;
	}

	/**
	 * Order: preferences, then the target's existing page references, then the copy, then merging
	 * the source's page references, then an empty response element.
	 */
	@Override
	public boolean handle(IConfiguration c, Request rq) throws CMException
	{
		boolean rc = true;

		if(updatePreferences_)
			updateAccountPreferences();
	
		if(bCopyPortalTabs_)
		{
			// The target's portal pages are read before the copy so that its existing pagelet and
			// content references are kept.
			CMDbStoreBaseClassArray portalPages = getPortalPages(targetReference_);
			if(updatedPortalPages_ == null)
				updatedPortalPages_ = new CMDbStoreBaseClassArray();
			if(portalPages != null)
			{
				//here we have to refilter it portalPages  
				for(int i=0;i<portalPages.getSize(); i++)
				{
					CMDbStoreObjectReference ref = (CMDbStoreObjectReference) portalPages.getItem(i);
				    String searchPath= ref.getSearchPath();
				    //add if it is a pagelet or content type, that are ones we added originally
				    int index1 = searchPath.indexOf("/pagelet"); 
				    int index2 = searchPath.indexOf("/content"); 
				    if(index1!=-1||index2!=-1)
				    {
				    	updatedPortalPages_.add(portalPages.getItem(i));
				    }
				}
			}
		}
		
		if( bCopyPortalTabs_ || bCopyPersonalFolderContent_){
			RequestHandler rh = this;
			// The inherited preparation parses the rewritten search and target elements into copy
			// request info.
			super.prepareRequest(c, rq);
			com.norbevia.cm.request.copy.RequestInfo riCopy  = (com.norbevia.cm.request.copy.RequestInfo)rh.requestsInfo_.get(0);
			// The copied objects are owned by the target context, copied recursively, and flagged
			// as an account copy.
			riCopy.ownerUser_ = riCopy.targetContext_;
			riCopy.copyAccount_=true;
			riCopy.bRecursive_=true;

			rc = runCommands("copyAccountResponse", "copyReply");
		}

		if(bCopyPortalTabs_)
			updatePortalPages();

		// The output is reset and an empty copyAccountResponse written whatever rc holds.
		reset();  
		setUpOutStream();

		CMIndentedPrintStream out = new CMIndentedPrintStream(oStream);
		out.indent();
		out.print("<");
		out.print("copyAccountResponse");
		out.print("/>");
		return rc;
	}

	/**
	 * Reads the listed properties from the source account and writes them onto the first object
	 * matching the target id inside a transaction. Errors are logged and not thrown.
	 */
	public void updateAccountPreferences()
    {
		CMStoreQueryResults sourceResults = null;

		ArrayList<CMProperty> propertyList			= new ArrayList<CMProperty>();
		ArrayList<Object> propertyValues			= new ArrayList<Object>();
		for (int i = 0; i < propertyInclusionList_.length; i++) 
		{
			CMProperty prop = propertyInclusionList_[i];
			propertyList.add(prop);
		}
		CMProperty[]	queryProps = null;
		queryProps = new CMProperty[propertyList.size()];
		propertyList.toArray(queryProps);

		try {
			CMStoreXPath userAccountPath = new CMStoreXPath( null, sourceReference_, false, 16 );

			sourceResults = store_.executeQuery( userAccountPath, queryProps, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null );

			while (sourceResults.next()) 
			{
		    	for (int idx = 0; idx < queryProps.length; idx++) 
				{
					// With a single source row, propertyValues ends up aligned index by index with
					// propertyList.
					Object propValueObject = sourceResults.getValue(idx);
					propertyValues.add(propValueObject);
				}
			}
		}
		catch (CMException cme) {
			CMIndications.logException(cme);
	    }
		finally {
			CMQueryUtils.safeQueryResultsRelease(sourceResults);
		}

		CMStoreQueryResults targetResults = null;
		try {
			CMStoreXPath targetAccountPath = new CMStoreXPath( null, targetReference_, false, ICMLockManager.LM_PATHUSAGE_QUERY );
			targetResults = store_.executeQuery( targetAccountPath,  null, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null );

			if (targetResults.next()) 
			{
				targetResults.getObjectID(); 

				store_.beginTransaction();
				store_.update( targetResults, propertyList, propertyValues );
				store_.commitTransaction();
			}
		}
		catch (CMException cme) {
			CMIndications.logException(cme);
	    }
		finally {
			// After a commit no transaction is open; if an exception skipped the commit, this
			// rolls back.
			rollbackOpenTransaction();
			CMQueryUtils.safeQueryResultsRelease(targetResults);
		}

		try {
			lockMgr_.releaseLocks();
		}
		catch (CMException e) {
		}
    }

	/**
	 * References whose paths start with an account prefix are rewritten to the target account and
	 * kept only if that path resolves. Other references are kept only when they are pagelets not
	 * already listed with the same search path, compared case-insensitively.
	 */
	private void fixUpPageReferences(CMDbStoreBaseClassArray portalPages)
	{
		//here we need to fix up the paths to reference a target account
		
		if(portalPages != null)
		{	
			int i =0;
			while(i<portalPages.getSize())
			{
				CMDbStoreObjectReference ref = (CMDbStoreObjectReference) portalPages.getItem(i);
			    String searchPath= ref.getSearchPath();
				if(searchPath.startsWith("/configuration/account")||searchPath.startsWith("CAMID("))
			    {
					//get rid of the source piece
					CMStoreXPath path = null;
					
					try{
				      path =  new CMStoreXPath(searchPath);
				    }catch (CMException e) {}

					String portalPageSearchPath=null;
					if(path.size()>1)
					{
						// Drops the leading account step; /configuration/account paths take the
						// subpath from one step deeper.
						String s1 = path.getDescendantSubpath(1);
						if (searchPath.startsWith("/configuration/account"))
							s1 = path.getDescendantSubpath(2);
						//if the subpath is NOT /folder it is a tab or we need to adjust it to include My Folders- appendix
						//xpath is   /folder[@name=\'My Folders\']/folder[@name=\'Remote Content Source\']/folder[@recursiveLabel=\'14E8E31D010:145E645AB14:-339:3:0:3\']
						int doIndex = s1.indexOf("/pagelet"); 
						// For pagelets under an existing target, the subfolder step is spliced in
						// after 'My Folders'], matching where prepareRequest put the copied
						// content.
						if(doIndex != -1)
						{
							//there needs to be a sub folder
							int index = s1.indexOf("'My Folders']");
							String s2 = s1.substring(0,index+"'My Folders']".length());
							if(targetExists_)
								s2 = s2+"/folder[@name="+CMStoreXPath.attributeQuoteString(sName_)+"]";
							s2 = s2+s1.substring(index+"'My Folders']".length());
     						portalPageSearchPath = sTargetAccount_+s2;
						}else
							portalPageSearchPath = sTargetAccount_+s1;	
						
						//lets QUERY to see if we can find this search path, if not it probably does not exist in the target
						CMStoreQueryResults refResults = null;
						try {
							// Only the first match is added, as a reference built from its object
							// id and class with a null third argument.
							refResults = store_.executeQuery( new CMStoreXPath( portalPageSearchPath ), null, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
							if(refResults != null && refResults.next())
								updatedPortalPages_.add(new CMDbStoreObjectReference(refResults.getObjectID(),refResults.getObjectClass(), null));
						}
						catch (CMException cme) {
							CMIndications.logException(cme);
						}
						finally {
							CMQueryUtils.safeQueryResultsRelease(refResults);
						}
					}        
			    }
				else
				{
					if(ref.getObjectClass() == CMObjectClass.PAGELET)
					{
						boolean alreadyExists = false;
						for(int j=0; j< updatedPortalPages_.getSize();j++)
						{
							CMObjectReference updatedRef = updatedPortalPages_.getReference(j);
							if(updatedRef != null && searchPath.equalsIgnoreCase(updatedRef.getSearchPath()))
							{
								alreadyExists = true;
								break;
							}
						}
						if(!alreadyExists)
							updatedPortalPages_.add(ref);
						
					}
				}
				i++;
			}
			
		}

	}
	
    /**
     * Returns the portalPages value of the first object matched by the given path or query, or
     * null when nothing matches or the query fails.
     */
    public CMDbStoreBaseClassArray getPortalPages(String account)
    {
		CMStoreQueryResults sourceResults = null;
		CMStoreXPath userAccountPath = null;
		CMProperty[] queryProps = null;
		CMDbStoreBaseClassArray portalPages = null;
		try {
			//get the portal pages of the account
			userAccountPath = new CMStoreXPath( null, account, false, 16 );
			
			queryProps = new CMProperty[]{CMProperty.PORTALPAGES};
			
			sourceResults = store_.executeQuery( userAccountPath, queryProps, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null );

			if (sourceResults != null && sourceResults.next()) 
			{
				portalPages = (CMDbStoreBaseClassArray)sourceResults.getValue(0);
			}
		}
		catch (CMException cme) {
			CMIndications.logException(cme);
	    }
		finally {
			CMQueryUtils.safeQueryResultsRelease(sourceResults);
		}
		return portalPages;
     }
	

	public void updatePortalPages() 
	{	
		// The source's references are translated and merged into updatedPortalPages_, which handle
		// has already filled with the target's filtered pages.
		CMDbStoreBaseClassArray portalPages = getPortalPages(sourceReference_);
		   
		this.fixUpPageReferences(portalPages);
		    
		// Nothing is written when no references were collected.
		if(updatedPortalPages_.getSize() == 0)
			return;
		List<CMProperty> updateProps = new ArrayList<CMProperty>();
	    List<Object> updateValues = new ArrayList<Object>();
    	updateProps.add(CMProperty.PORTALPAGES);
    	updateValues.add(updatedPortalPages_);
	    
    	CMStoreQueryResults targetResults = null;
		try {
	        CMStoreXPath targetAccountPath = new CMStoreXPath( null, targetReference_, false, ICMLockManager.LM_PATHUSAGE_QUERY );
			// Queried for update; the transaction commits even when no target row matched.
			targetResults = store_.executeQuery( targetAccountPath,  null, null, CMStore.OP_UPDATE, CMStore.PERM_ADMINQUERY, null );
			store_.beginTransaction();
			if (targetResults.next()) 
			{
				store_.update( targetResults, updateProps, updateValues );
			}
			store_.commitTransaction();
		}
		catch (CMException cme) {
			CMIndications.logException(cme);
	    }
		finally {
			rollbackOpenTransaction();
			if (targetResults != null)
				targetResults.release();
		}
    }
	
    /**
     * Rolls back any open transaction and ignores every exception, so it can run in finally blocks
     * after a commit.
     */
    private void rollbackOpenTransaction()
	{
		try	{
			store_.rollbackOpenTransaction();
		}
		catch(Exception e){
		}
	}
}
