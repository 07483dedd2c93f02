/*
 * Supplies configuration-test tasks for the CM server. initialize prepares the server
 * configuration, reads the archive root and loads the "cmcnfgTest" resource bundle. getTasks then
 * builds a database-connection task, an archive-root task or both, depending on the path it is
 * given. Each task is an anonymous CMConfigTask that takes its texts from the shared bundle, and
 * the root task also reads the shared archiveRoot_ field. So initialize, or setResourceBundle
 * together with setArchiveRoot, must run before any task is described or run. Check failures are
 * reported through ICnfgFeedback.
 */
package com.norbevia.cm.configTest;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.server.CMConfiguration;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.util.CMStringUtils;
import com.norbevia.crconfig.ICnfgFeedback;
import com.norbevia.crconfig.ICnfgTask;
import com.norbevia.crconfig.ICnfgTaskPrompt;
import com.norbevia.crconfig.ICnfgTest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class CMConfigTest implements ICnfgTest
{
    /**
     * Returns false after showing a single error if server setup, reading the archive root or
     * loading the bundle throws; an exception skips whatever steps remain in the try block.
     */
    public boolean initialize(ICCLConfiguration iconfig, ICnfgFeedback feedback)
    {
        boolean bRc = true;
        String msg = null;
        
        try
        {
            CMServlet.initConfigTest(iconfig);
            setArchiveRoot(iconfig);

            // The bundle is loaded only when none is set yet, so a bundle given earlier through
            // setResourceBundle is kept.
            if(m_resource == null) {
                m_resource = ResourceBundle.getBundle("cmcnfgTest", Locale.getDefault());
            }
        }
        catch (CMException ex)
        {
            msg = CMError.trimErrorCode ( ex.getMessage() );
        }
        catch (MissingResourceException ex)
        {
            // For a missing bundle the error text joins the exception's class name and the class
            // name the exception reports.
            msg = ex.getClass().getName() + ": " + ex.getClassName();
        }
        catch (CCLConfigurationException ex)
        {
        	msg = ex.getMessage();
        }

        if (msg != null) 
        {
            feedback.showError(msg);
            bRc = false;
        }
        
        return bRc;

    }
    
    /**
     * A null, blank or literal "null" path yields every task. Otherwise only the first
     * "/"-separated segment decides: "dataAccess" in any case gives the database task, exactly
     * "environment" gives the root task, and anything else gives an empty array. Example:
     * "environment/archive" yields one root task.
     */
    public ICnfgTask[] getTasks(String parameterPath, ICnfgFeedback feedback)
    {

        ArrayList list = new ArrayList();

        if (parameterPath == null || parameterPath.trim().length() ==0 || parameterPath.equals("null")) 
        {
            createAllTasks(list);
        }
        else 
        {
            StringTokenizer st = new StringTokenizer( parameterPath, "/" );
            String firstToken = st.nextToken();
            
            if ( firstToken.equalsIgnoreCase("dataAccess") ) 
            	createTaskForDBTest(list);
            else if (firstToken.equals("environment")) 
            	createTaskForFileRootTest(list);
        }

        // Copies the untyped list into a typed array in insertion order, so when both tasks exist
        // the database task comes first.
        ICnfgTask[] tasks = new ICnfgTask[list.size()];
        Iterator it = list.iterator();
        int i = 0;

        while (it.hasNext()) 
        {
            tasks[i++] = (ICnfgTask)it.next();
        }

        return tasks;
    
    }
    
    public void terminate(ICnfgFeedback feedback) { }
    
    private void setArchiveRoot(ICCLConfiguration curConfig) throws CCLConfigurationException
    {
        archiveRoot_ = curConfig.getValue("archiveLocationFileSchemeRoot", true);
    }

    /**
     * Replaces the root that the root task checks and returns the previous value, so a caller can
     * put it back later.
     */
    String setArchiveRoot(String alternate)
    {
        String old = archiveRoot_;
        
        archiveRoot_ = alternate;

        return old;
    }
    
    private void createAllTasks(ArrayList taskList)
    {
        createTaskForDBTest(taskList);
        createTaskForFileRootTest(taskList);
    }
    
    private void createTaskForDBTest( ArrayList taskList )
    {
        taskList.add(new CMConfigTask() {
            
            public String getLabel() 
            { 
                return m_resource.getString("task1.label");
            }
            
            public String getDescription() 
            { 
                return m_resource.getString("task1.desc");
            }
            
            public ICnfgTaskPrompt[] getPrompts() 
            { 
                return null; 
            }
            
            // On failure it shows a generic bundle message first, then the detailed connection
            // message if CMVerifyConnection recorded one.
            public boolean run(Object[] args, ICnfgFeedback feedback) throws Exception
            {
                boolean bRetValue = true;
                CMVerifyConnection vc = new CMVerifyConnection();

                if ( ! vc.verify() )
                {
                	feedback.showError( m_resource.getString("task1.message.error") );
                	if ( vc.getMessage() != null)
                	{
                		feedback.showError( vc.getMessage() );
                	}
                    bRetValue = false;
                }
                return bRetValue;
            }
         });
        
     }
    
    private void createTaskForFileRootTest( ArrayList taskList )
    {
        
    	taskList.add(new CMConfigTask() 
        {
            
            public String getLabel() 
            { 
                return m_resource.getString("task2.label"); 
            }
            
            public String getDescription()
            { 
                String result;
                
                if ( archiveRoot_.equals("")  )
                {
                    result = m_resource.getString("task2.desc.emptyValue");
                }
                else
                {
                	String root = new String( archiveRoot_ );
                	
                	try
                	{
                		if ( root.startsWith( FILE_SCHEME ) )
                			root = root.substring( (new String(FILE_SCHEME)).length() );

                		root = CMConfiguration.getCCLConfig().resolveEffectivePath( root );
                	}
                	catch (CCLConfigurationException e)
                	{
                		root = archiveRoot_;
                	}
                	
                    // Puts the resolved root into the "path" brace placeholder of the bundle text.
                    result = CMStringUtils.subBraceString( m_resource.getString("task2.desc.nonEmptyValue"), "path", root );
                }
                
                return result;
            }
            
            public ICnfgTaskPrompt[] getPrompts() 
            { 
                return null; 
            }
            
            public boolean run(Object[] args, ICnfgFeedback feedback) throws Exception 
            {
                boolean bRetValue = true;
                
                if ( archiveRoot_.equals("")  )
                {
                    feedback.showInformational(m_resource.getString("task2.message.information.emptyValue"));
                }
                else
                {
                	CMArchiveFileRootTest rootTest = new CMArchiveFileRootTest();                	

                	if ( ! rootTest.pathExists( archiveRoot_ ) )
                    {
                		feedback.showError( m_resource.getString("task2.message.error") );
                    	if ( rootTest.getMessage() != null)
                    	{
                    		feedback.showError( rootTest.getMessage() );
                    	}
                        bRetValue = false;
                    }
                }
                return bRetValue;
            }
         });
     }
    
    protected void setResourceBundle(ResourceBundle bundle) 
    {
        m_resource = bundle;
    }
    
    /**
     * Base class for the anonymous tasks: each one is mandatory, does nothing on cancel and keeps
     * its own status value, which the config framework sets and reads.
     */
    abstract class CMConfigTask implements ICnfgTask 
    {
        public boolean isMandatory() { return true; }
        public final int getStatus() { return m_status; }
        public final void setStatus(int status) { m_status = status; }
        public void cancel(ICnfgFeedback feedback) throws Exception { }
         private int m_status;
      }
    
   
    private String archiveRoot_;
    private ResourceBundle m_resource;
    
    private static final String FILE_SCHEME = "file://";    
}
