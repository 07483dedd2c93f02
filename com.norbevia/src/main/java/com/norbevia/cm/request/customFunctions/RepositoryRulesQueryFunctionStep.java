/*
 * Runs a repository-rules query for one search path and records the rules it returns. The
 * constructor reads the search path, validator, properties, options and sortBy from the step
 * specification, and it requires that properties name the repository-rules property. On each run,
 * runFunctionStep borrows a template document from the static pool. It resolves the query search
 * path through the repository-rules cache, fills the template, and buffers the server response. It
 * then parses that buffer, extracts each rule, caches the rules under the original search path,
 * and finally copies the buffer to the caller's stream. The static initialize must run before any
 * instance runs, or runFunctionStep throws.
 */
package com.norbevia.cm.request.customFunctions;

import com.norbevia.cm.contentTasks.cleanupTask.RepositoryRulesTempCache;
import com.norbevia.cm.dbstore.properties.CMDbStoreRepositoryRule;
import com.norbevia.cm.dbstore.properties.CMDbStoreRepositoryRuleArray;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMRepositoryRule;
import com.norbevia.cm.properties.CMRepositoryRuleArray;
import com.norbevia.cm.properties.ICMObjectClasses;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreNotAvailable;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.util.CMStringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class RepositoryRulesQueryFunctionStep extends QueryFunctionStep
{
    private static final String SORTBY_VARIABLE      = "SORTBY";
    private static final String OPTIONS_VARIABLE     = "OPTIONS";
    private static final String PROPERTIES_VARIABLE  = "PROPERTIES";
    private static final String QUERY_VALIDATOR_VARIABLE = "QUERY_VALIDATOR";
    private static final String SEARCHPATH_VARIABLE = "SEARCHPATH";
    /**
     * ROOT_START and ROOT_END, held as UTF-8 bytes, bracket the buffered response in
     * getResponseDocument so the fragment has a single root and its SOAP-ENV, xsi, SOAP-ENC and
     * xsd prefixes resolve.
     */
    private static final String ROOT_END = "</root>";
    private static final byte[] ROOT_END_BA = CMStringUtils.getUTF8BytesFromString(ROOT_END);
    private static final String ROOT_START = "<root xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">";
    private static final byte[] ROOT_START_BA = CMStringUtils.getUTF8BytesFromString(ROOT_START);
    /**
     * One pool is shared by every instance of this class; it is set only by initialize, and
     * runFunctionStep refuses to run while it is null.
     */
    private static XMLDocPool xmlDocPool;
    
    private String searchPath;
    private String validator;
    private XMLElement properties;
    private XMLElement options;
    private XMLElement sortBy;
    /**
     * Supplies both the lookup of the query search path before the request and the store for the
     * parsed rules after it.
     */
    private RepositoryRulesTempCache repositoryRulesCache;
        
    public RepositoryRulesQueryFunctionStep( String _name,
                                            String _id, 
                                            CustomFunctionPlugin _plugin, 
                                            XMLElement stepSpecification,
                                            RepositoryRulesTempCache repositoryRulesCache ) throws CMException
    
    {
        super( _name, _id, _plugin );
        searchPath = getSearchPath( stepSpecification );
        properties = stepSpecification.getOptionalChildWithName( "properties" );
        options = stepSpecification.getOptionalChildWithName( "options" );
        sortBy = stepSpecification.getOptionalChildWithName( "sortBy" );
        validator = getValidator( stepSpecification );
        // Validation has to follow the reads above because it checks the searchPath and properties
        // they set; the cache is not needed for the check.
        validateRequiredParameters();
        this.repositoryRulesCache = repositoryRulesCache;
        
    }
    
    private void validateRequiredParameters() throws CMException
    {
        if( searchPath == null )
        {
            throw new CMException("cmNoSelection");
        }
        // A missing properties element fails here with an unchecked exception rather than a
        // CMException; passing this check is what lets addProperties use properties without a null
        // test.
        if( properties == null || properties.children_ == null )
        {
            throw new IllegalStateException("RepositoryRulesQueryFunctionStep is missing required query property: repositoryRules!");
        }
        boolean repositoryRulesSpecified = false;
        for( Iterator iterator = properties.children_.iterator(); iterator.hasNext(); )
        {
            XMLElement propertyItem = (XMLElement)iterator.next();
            // The comparison ignores case, so an item whose text differs from the property name
            // only in letter case still counts as the required repositoryRules property.
            if( propertyItem.value_.equalsIgnoreCase( getRepositoryRulesPropertyName() ) )
            {
                repositoryRulesSpecified = true;
            }
        
        }
        if( ! repositoryRulesSpecified )
        {
            throw new IllegalStateException("RepositoryRulesQueryFunctionStep is missing required query property: repositoryRules!");
        }
    }



    /**
     * Overriding this name changes both the validation check and the element searched for in the
     * response, so the two always stay in step.
     */
    protected String getRepositoryRulesPropertyName()
    {
        return CMProperty.REPOSITORYRULES.getName();
    }
    
    public static void initialize(InputStream request ) throws CMException, SAXException, IOException 
    {
        xmlDocPool = new XMLDocPool( request );
    }
    
    public void runFunctionStep( OutputStream os ) throws SAXException, CMException 
    {
        // The response is buffered instead of written straight to os because it must be parsed and
        // cached before the caller sees it.
        ByteArrayOutputStream outputStreamBuffer = new ByteArrayOutputStream();
        if( xmlDocPool == null )
        {
        	throw new RuntimeException("The doc pool has not been initialized");
        }
        CustomXMLDocumentContainer doc = xmlDocPool.getDocFromPool();
        replaceVariablesInXMLDoc( searchPath, validator, doc );
        runStaticRequest( doc.getXMLDoc(), outputStreamBuffer );
        
        // Caching runs before the write, so a response with more than one repositoryRules element
        // throws cmMultipleParents and nothing reaches os.
        cacheRepositoryRules( searchPath, outputStreamBuffer );
        try
        {
            os.write( outputStreamBuffer.toByteArray() );
            
        } catch ( IOException e )
        {
            
        } 
        // The filled document goes back to the pool for the next run; its variable elements are
        // overwritten again by replaceVariablesInXMLDoc.
        xmlDocPool.returnDocToPool( doc );
    }
    
    private void cacheRepositoryRules( String searchPath, ByteArrayOutputStream responseStream) throws CMException
    {
        Document reposnseDocument = getResponseDocument( responseStream );
        // A response that cannot be parsed leaves the cache untouched.
        if( reposnseDocument == null )
        {
            return;
        }
        Element rootElement = reposnseDocument.getRootElement();
        Node repositoryRulesNode = getRepositoryRulesNode( rootElement );
        // When the response has no repositoryRules element, the node is null, the rule list is
        // null, and an empty array is still cached for searchPath.
        List<Node> repositoryRuleNodes = getRepositoryRuleNodes( repositoryRulesNode );
        CMRepositoryRuleArray repositoryRuleArray = getCMRepositoryRuleArray( repositoryRuleNodes );
        repositoryRulesCache.addEntry( searchPath, repositoryRuleArray);
    }

    /**
     * Builds one rule per item node. Each rule takes its object class from the item's objectClass
     * text, looked up by name in the store's object classes, and its data source from the
     * dataSourceName text. For example, two item nodes produce an array of two rules in document
     * order.
     */
    private CMRepositoryRuleArray getCMRepositoryRuleArray( List<Node> repositoryRuleNodes ) throws CMStoreNotAvailable, CMStoreUnexpected
    {
        CMRepositoryRuleArray repositoryRuleArray = new CMDbStoreRepositoryRuleArray();
        if( repositoryRuleNodes == null )
        {
            return repositoryRuleArray;
        }
        for( Iterator iterator = repositoryRuleNodes.iterator(); iterator.hasNext(); )
        {
            Node repositoryRuleNode = (Node) iterator.next();
            
            Node objectClassNode = repositoryRuleNode.selectSingleNode( "./objectClass" );

            ICMObjectClasses objectClasses = getObjectClasses();
            CMObjectClass objectClass = objectClasses.getClassByName( objectClassNode.getText() );
            
            Node dataSourceNameNode = repositoryRuleNode.selectSingleNode( "./dataSourceName" );
            String dataSourceName = dataSourceNameNode.getText();
                        
            CMRepositoryRule repositoryRule = new CMDbStoreRepositoryRule( objectClass, dataSourceName );
            repositoryRuleArray.add( repositoryRule );
        }
        return repositoryRuleArray;
    }

    private ICMObjectClasses getObjectClasses() throws CMStoreNotAvailable, CMStoreUnexpected
    {
        return getCMExecutionContext().getStore().getObjectClasses();
    }

    private List<Node> getRepositoryRuleNodes(Node repositoryRulesNode) 
    {
        if( repositoryRulesNode == null )
        {
            return null;
        }
        // Rules sit as item children of the property's value child, so only that nesting is
        // matched.
        return repositoryRulesNode.selectNodes( "./value/item" );
        
    }

    private Node getRepositoryRulesNode( Element rootElement ) throws CMException
    {
        // The ".//" search matches the property element at any depth. Zero matches returns null,
        // exactly one is returned, and two or more raise cmMultipleParents.
        List<Node> repositoryRulesNodes = rootElement.selectNodes( ".//" + getRepositoryRulesPropertyName() );
        if( repositoryRulesNodes.size() == 0 )
        {
            return null;
        }
        else if( repositoryRulesNodes.size() > 1 )
        {
            throw new CMException("cmMultipleParents");
        }
        return repositoryRulesNodes.get( 0 );
    }

    /**
     * Wraps the response fragment in a root element declaring the SOAP namespaces
     * and parses it; returns null if it cannot be parsed.
     */
    private Document getResponseDocument( ByteArrayOutputStream responseStream)
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try
        {
            outputStream.write( ROOT_START_BA );
        
        
            outputStream.write( responseStream.toByteArray() );
            outputStream.write( ROOT_END_BA );
            SAXReader reader = new SAXReader();
            return reader.read( new ByteArrayInputStream( outputStream.toByteArray() ) );
        }
        catch (Exception e)
        {
            return null;
        }   
    }

   /**
    * Each template variable is first set to an empty string, and its element then receives the
    * step's configured children. The search path sent is not the one given but the one the cache
    * finds for the object carrying a repository rule.
    */
   protected void replaceVariablesInXMLDoc( final String reportSearchPath, final String validator, final CustomXMLDocumentContainer doc ) throws CMException 
   {
        replaceHeaderInDoc( doc );   
        doc.replaceVariable( SEARCHPATH_VARIABLE, getQuerySearchPath( reportSearchPath ) ) ;
        doc.replaceVariable( QUERY_VALIDATOR_VARIABLE, validator ) ;
        doc.replaceVariable( PROPERTIES_VARIABLE, "" );
        addProperties( doc );
        doc.replaceVariable( OPTIONS_VARIABLE, "" );
        addOptions( doc );
        doc.replaceVariable( SORTBY_VARIABLE, "" );
        addSortBy( doc );
    }

    /**
     * Locks the object's path and runs the cache lookup inside a store transaction.
     */
    private String getQuerySearchPath( final String reportSearchPath ) throws CMException
    {
        String querySearchPath = null;
        ICMStorePath objectStorePath = createStorePath( reportSearchPath );
        CMStore store = getCMExecutionContext().getStore();
        
        ICMLockManager lockManager = store.getLockManager();
        try
        {
            lockManager.requestLocks( objectStorePath );
            store.beginTransaction();
            querySearchPath = repositoryRulesCache.getSearchPathOfObjectWithRepositoryRule(objectStorePath, store);
            store.commitTransaction();
        }
        finally
        {
            // If requestLocks, beginTransaction or the lookup throws, the transaction is still
            // open here and is rolled back; the locks are released in every case.
            if (store.inTransaction())
            {
                store.rollbackTransaction();
            }
            lockManager.releaseLocks();
        }
        // A lookup that finds no object with a repository rule fails the whole step with
        // cmFailNoParent.
        if( querySearchPath == null )
        {
            throw new CMException("cmFailNoParent");
        }
        return querySearchPath;
    }

    protected CMExecutionContext getCMExecutionContext()
    {
        return CMExecutionContext.get();
    }

    /**
     * Protected so a subclass can supply the path object; parsing a malformed search path raises
     * CMStoreParseException.
     */
    protected ICMStorePath createStorePath( final String searchPath ) throws CMStoreParseException
    {
        return new CMStoreXPath( searchPath );
    }

    private void addProperties( CustomXMLDocumentContainer doc )
    {
        updateChildren( doc.getVariableElement( PROPERTIES_VARIABLE ), properties.getChildren() );
    }

    private void addOptions( CustomXMLDocumentContainer  doc )
    {
        // Setting the children to null, rather than leaving them, clears any children a pooled
        // document kept from an earlier run.
        if( options == null )
        {
            updateChildren( doc.getVariableElement( OPTIONS_VARIABLE ), null );
        }
        else
        {
            updateChildren( doc.getVariableElement( OPTIONS_VARIABLE ), options.getChildren() );
        }
        
    }
    private void addSortBy( CustomXMLDocumentContainer doc )
    {
        if( sortBy == null )
        {
            updateChildren( doc.getVariableElement( SORTBY_VARIABLE ), null );
        }
        else
        {
            updateChildren( doc.getVariableElement( SORTBY_VARIABLE ), sortBy.getChildren() );     
        }   
    }
    
    /**
     * When the template has no element for the variable, nothing is changed.
     */
    private void updateChildren( XMLElement element, ArrayList<XMLElement> children )
    {
        if( element != null )
        {
            element.children_ = children;   
        }
    }
}
