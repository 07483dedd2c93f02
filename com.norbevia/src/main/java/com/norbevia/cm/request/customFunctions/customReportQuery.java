/*
 * Acts as a custom function plugin for report queries. It maps each requested step name to a step
 * implementation and hands each named request template to the matching step class's static
 * initialize. It runs the built steps against the output stream. After all steps finish, it
 * creates a cookie from the request header and the execution context's passport ID. A class-wide
 * flag guarded by a shared lock ensures requests are loaded once, until reset clears the flag.
 */
package com.norbevia.cm.request.customFunctions;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMRuntimeException;
import com.norbevia.cm.server.Header;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.server.iRequestHandler;
import com.norbevia.cm.util.resource.CMResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.dom4j.Element;
import org.xml.sax.SAXException;

public class customReportQuery extends CustomFunctionPlugin
{
	/**
	 * The lock and flag are static, so every instance shares one load of the request templates.
	 */
	private static Object lock_ = new Object();
    private static boolean initialized = false;
    
    private static final String SUPPORTED_OBJECTS_QUERY = "supportedObjectsQuery";
    private static final String DATA_SOURCE_SIGNON_QUERY = "dataSourceSignonQuery";
    private static final String PACKAGE_QUERY = "packageQuery";
    private static final String ACCOUNT_QUERY_CAM = "accountQueryCAM";
    private static final String ACCOUNT_QUERY = "accountQuery";
    private static final String REPORT_QUERY = "reportQuery";
    
    private iRequestHandler requestHandler;
    
	public customReportQuery( iRequestHandler rh )
	{
		super();
		requestHandler = rh;
	}

	public customReportQuery( CMResourceLoader loader, iRequestHandler rh )
	{
		super( loader );
		requestHandler = rh;
	}
    
    /**
     * IOException from the steps is rethrown unchecked. Any exception leaves setCookie uncalled,
     * so the cookie is created only after every step has run.
     */
    public void run( List<XMLElement> functionSteps, OutputStream os ) throws CMException, SAXException 
    {
        List<ICustomFunctionStep> steps = buildFunctionSteps( functionSteps );
        try
        {
            runSteps( steps, os );
        }
        catch( IOException e )
        {
            throw new CMRuntimeException( e );
        }
        setCookie();
    }
    
    private void setCookie()
    {
        Header header = requestHandler.getHeader();
        CustomReportQueryCookie cookie = getCookie( header );
        // The cookie is created from the passport ID held by the current thread's execution
        // context.
        String passportID = CMExecutionContext.get().getAccManPassportID();
        cookie.create( passportID );       
    }
    
    protected CustomReportQueryCookie getCookie( Header header )
    {
        return new CustomReportQueryCookie( header );
    }
    

    /**
     * Names are matched exactly and with case; for example, "ReportQuery" does not match
     * reportQuery and falls through to the no-action step.
     */
    protected ICustomFunctionStep getCustomFunctionStep( String name, String id, XMLElement stepSpecification ) throws CMException
    {
        if( name.equals( REPORT_QUERY ) )
        {
            return new ReportFunctionStep( name, id, this, stepSpecification );
        }
        else if ( name.equals( ACCOUNT_QUERY ) )
        {
        	return new AccountFunctionStep( name, id, this, stepSpecification );
        }
        else if ( name.equals( ACCOUNT_QUERY_CAM ) )
        {
        	return new AccountFunctionStepCAM( name, id, this, stepSpecification );
        }
        else if ( name.equals( PACKAGE_QUERY ) )
        {
        	return new PackageFunctionStep( name, id, this, stepSpecification );
        }
        else if ( name.equals( DATA_SOURCE_SIGNON_QUERY ) )
        {
        	return new DataSourceFunctionStep( name, id, this, stepSpecification );
        }
        else if ( name.equals( SUPPORTED_OBJECTS_QUERY ) )
        {
            return new ConstantOutputStep( name, id, this );
        }
        else
        {
        	// An unrecognized step name produces a step that does nothing, so the request is not
        	// rejected.
        	return new NoActionFunctionStep( name, id, this );
        }
    }
    
    /**
     * A request name with no matching step class opens its input stream but initializes nothing.
     * CMException, SAXException and IOException are all rethrown as CMRuntimeException.
     */
    protected void initializeStep( final String requestName, Element requestContent ) 
    {
        try
		{
			InputStream is = this.getInputStreamFromRequest( requestContent );
			if( requestName.equals( REPORT_QUERY ) )
	        {
	            ReportFunctionStep.initialize( is );
	            
	        }
	        else if ( requestName.equals( ACCOUNT_QUERY ) )
	        {
	        	AccountFunctionStep.initialize( is );
	        }
	        else if ( requestName.equals( ACCOUNT_QUERY_CAM ) )
	        {
	        	AccountFunctionStepCAM.initialize( is );
	        }
	        else if ( requestName.equals( PACKAGE_QUERY ) )
	        {
	        	PackageFunctionStep.initialize( is );
	        }
	        else if ( requestName.equals( DATA_SOURCE_SIGNON_QUERY ) )
	        {
	        	DataSourceFunctionStep.initialize( is );
	        }
            else if ( requestName.equals( SUPPORTED_OBJECTS_QUERY ) )
            {
                // This step class also receives the request name, unlike the other step classes,
                // which receive only the stream.
                ConstantOutputStep.initialize( requestName, is );
            }
		}
		catch (CMException e)
		{
			throw new CMRuntimeException( e );
		}
		catch (SAXException e)
		{
			throw new CMRuntimeException( e );
		}
        catch (IOException e)
        {
            throw new CMRuntimeException( e );
        }
    }
    
    protected void initialize() 
    {
		synchronized( lock_ )
        {
			// The check and the load run under one lock, so concurrent first calls load the
			// requests only once.
			if( ! initialized )
	        {
				loadRequests();
				initialized = true;
	        }
        }
    }

    public static void reset()
    {
        // Clearing the flag makes the next initialize call run loadRequests again.
        initialized = false;
    }
    
}
