/*
 * Runs a data-source sign-on request for the object at a configured search path. The constructor
 * resolves the repository-rule object class named in the step specification and validates it. It
 * also keeps optional properties, options and sortBy. On each run, getDataSourceSearchPath asks
 * repositoryRules which data source applies to the object for that class. It wraps the answer in a
 * sign-on function expression, fills a pooled template with the expression, validator and
 * children, and writes the response straight to the caller's stream. The static initialize must
 * run first.
 */
package com.norbevia.cm.request.customFunctions;

import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.IRepositoryRules;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cmutils.path.SearchPathEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.xml.sax.SAXException;

public class RepositoryRulesSignonFunctionStep extends QueryFunctionStep
{
    private static final String REPOSITORYRULE_OBJECTCLASS_ELEM = "repositoryRuleObjectClass";
    private static final String SORTBY_VARIABLE      = "SORTBY";
    private static final String OPTIONS_VARIABLE     = "OPTIONS";
    private static final String PROPERTIES_VARIABLE  = "PROPERTIES";
    private static final String DATASOURCE_VALIDATOR_VARIABLE = "DATASOURCE_VALIDATOR";
    private static final String DATASOURCE_SEARCHPATH_VARIABLE = "DATASOURCE_SEARCHPATH";
    private static final String FUNCTIONSTEP_ELEM = "functionStep";
    
    /**
     * Shared by every instance and set only through initialize.
     */
    private static XMLDocPool xmlDocPool;
    
    /**
     * Captured from the execution context of the thread that constructs the step. It is used for
     * the object-class lookup and for locking and transactions during the run.
     */
    private CMStore store = CMExecutionContext.get().getStore();
    
    private CMObjectClass repositoryRuleObjectClass;
    private String searchPath;
    private String validator;
    private XMLElement properties;
    private XMLElement options; 
    private XMLElement sortBy;
    private IRepositoryRules repositoryRules;
    
    
    public RepositoryRulesSignonFunctionStep( String _name, 
                                      String _id, 
                                      CustomFunctionPlugin _plugin, 
                                      XMLElement stepSpecification,
                                      IRepositoryRules mockRepositoryRules ) throws CMException
    {
        super( _name, _id, _plugin );
        searchPath = getSearchPath( stepSpecification );
        String objectClassString = getValueFromElement( stepSpecification, REPOSITORYRULE_OBJECTCLASS_ELEM );
        // The lookup runs before validation, so the checks below can tell a missing class element
        // from an unknown class name.
        repositoryRuleObjectClass = store.getObjectClasses().getClassByName( objectClassString );
        validateRequiredParametersNotNull( objectClassString );
        properties = stepSpecification.getOptionalChildWithName( "properties" );
        options = stepSpecification.getOptionalChildWithName( "options" );
        sortBy = stepSpecification.getOptionalChildWithName( "sortBy" );
        validator = getValidator( stepSpecification );
        repositoryRules = mockRepositoryRules;
    }

    /**
     * The checks run in a fixed order: a missing element raises cmExpectedElementMissing, an
     * unresolved class raises cmInvalidObjectClass, and only then does a null search path raise
     * cmNoSelection. For example, an unknown class name with no search path reports
     * cmInvalidObjectClass.
     */
    private void validateRequiredParametersNotNull( String objectClassString ) throws CMException
    {
        if( objectClassString == null )
        {
            throw new CMException( "cmExpectedElementMissing", 
                    new CMException.Parm( "Name", REPOSITORYRULE_OBJECTCLASS_ELEM ), new CMException.Parm( "Parent", FUNCTIONSTEP_ELEM ) );
        }
        else if( repositoryRuleObjectClass == null )
        {
            throw new CMException( "cmInvalidObjectClass", new CMException.Parm("Class", objectClassString ) );
        }
        else if (searchPath == null )
        {
            throw new CMException("cmNoSelection");
        }
    }
    


    public void runFunctionStep( OutputStream os ) throws SAXException, CMException 
    {
        if( xmlDocPool == null )
        {
            throw new RuntimeException("The doc pool has not been initialized");
        }
        CustomXMLDocumentContainer doc = xmlDocPool.getDocFromPool();
        replaceVariablesInXMLDoc( searchPath, validator, doc );
        // No buffering is needed here, because the response is not inspected before it reaches os.
        runStaticRequest( doc.getXMLDoc(), os );
        xmlDocPool.returnDocToPool( doc );
    }
    
    /**
     * The data-source search path replaces the report path in the template. Each of the other
     * variables is emptied before its element gets the configured children.
     */
    protected void replaceVariablesInXMLDoc( final String reportSearchPath, final String validator, final CustomXMLDocumentContainer doc ) throws CMException 
    {
        replaceHeaderInDoc( doc );   
        doc.replaceVariable( DATASOURCE_SEARCHPATH_VARIABLE, getDataSourceSearchPath( reportSearchPath ) ) ;
        doc.replaceVariable( DATASOURCE_VALIDATOR_VARIABLE, validator ) ;
        doc.replaceVariable( PROPERTIES_VARIABLE, "" );
        addProperties( doc );
        doc.replaceVariable( OPTIONS_VARIABLE, "" );
        addOptions( doc );
        doc.replaceVariable( SORTBY_VARIABLE, "" );
        addSortBy( doc );
    }
    
    private void addProperties( CustomXMLDocumentContainer doc )
    {
        // Unlike the query step, properties are optional here; when absent, the template element's
        // children are set to null, which also clears anything left from an earlier use of the
        // pooled document.
        if( properties == null )
        {
            updateChildren( doc.getVariableElement( PROPERTIES_VARIABLE ), null );
        }
        else
        {
            updateChildren( doc.getVariableElement( PROPERTIES_VARIABLE ), properties.getChildren() );
        }
    }

    private void addOptions( CustomXMLDocumentContainer doc )
    {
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
    private void updateChildren( XMLElement element, ArrayList<XMLElement> children )
    {
        if( element != null )
        {
            element.children_ = children;   
        }
    }
    
    /**
     * Looks up the data source under the object's lock inside a transaction. It rolls back only if
     * the transaction was left open by an exception, and releases the locks either way.
     */
    private String getDataSourceSearchPath( String objectSearchPath) throws CMException
    {
        String dataSourceName = null;
        ICMStorePath objectStorePath = createStorePath( objectSearchPath );
        ICMLockManager lockManager = store.getLockManager();
        try
        {
            lockManager.requestLocks( objectStorePath );
            store.beginTransaction();
            dataSourceName = repositoryRules.getRepositoryDataSourceName( objectStorePath, repositoryRuleObjectClass );
            store.commitTransaction();
        }
        finally
        {
            lockManager.releaseLocks();
            if (store.inTransaction())
            {
                store.rollbackTransaction();
            }
        }
        
        // When no rule yields a name, the empty name still produces an expression, so the request
        // is sent as the sign-on function applied to an empty quoted string.
        if ( dataSourceName == null )
        {
        	dataSourceName = "";
        }

        
        // The result has the form name(quoted data source), built from the sign-on function's name
        // and SearchPathEncoder's quoting of the data source name.
        return  CMConstants.FUNC_DATASRCSIGNON_DEF.getName() + "("  
                                    + SearchPathEncoder.quoteString( dataSourceName ) 
                                    + ")";
    }
    
    protected ICMStorePath createStorePath( final String searchPath ) throws CMStoreParseException
    {
        return new CMStoreXPath( searchPath );
    }

    /**
     * Builds the shared pool from the template request stream, which replaces any pool built
     * earlier.
     */
    public static void initialize( InputStream request ) throws CMException, SAXException, IOException
    {
        xmlDocPool = new XMLDocPool(request);
    }
 
}
