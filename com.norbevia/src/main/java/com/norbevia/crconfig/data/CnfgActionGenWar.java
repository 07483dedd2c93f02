/*
 * Generates an ear, war or expanded deployment for one of three components by running an Ant build
 * file in-process. load must run first: it stores the first argument value, which getTasks maps to
 * a script folder under the war directory. getTasks scans paramList for file type, content
 * options, context root, location and app-server type, then composes a target name. addGenWarTasks
 * turns that into Ant properties and adds one task; when the build file is absent it adds an error
 * task instead. At run time that task builds a CnfgAntMain, which runs Ant into an in-memory
 * buffer.
 */
package com.norbevia.crconfig.data;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.crconfig.CnfgLog;
import com.norbevia.crconfig.CnfgResource;
import com.norbevia.crconfig.ICnfgFeedback;
import com.norbevia.crconfig.ICnfgTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.BuildLogger;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.dom4j.Element;

/**
 * An action configured from XML whose tasks run Ant builds.
 */
public class CnfgActionGenWar extends CnfgActionOld 
{
   /**
    * Stays null when load finds no argument element, and getTasks calls equalsIgnoreCase on it
    * without a check. It is "" when the value attribute is absent.
    */
   private String m_sArgument;

   public void load(Element elem)
   {
      loadCommon(elem);
      Element argumentsElem = elem.element("arguments");
      if (argumentsElem != null)
      {
         // Only the first argument element is used; any others are ignored.
         List argumentElems = argumentsElem.elements("argument");
         if (argumentElems.size() > 0)
         {
            Element argElem = (Element)argumentElems.get(0);
            m_sArgument = argElem.attributeValue("value", "");
         }
      }
   }

   /**
    * Returns the war directory with a trailing slash. Install dir /opt/app gives "/opt/app/war/".
    * An empty or null install path, or an IOException while canonicalizing, falls back to the
    * relative "../war/".
    */
   private String getPathToWarDir()
   {
   	String sWarPath = "../war";
   	String sInstallPath = DataManager.getPathToInstallDir();
   	if (sInstallPath != null && sInstallPath.length() > 0)
   	{
   			try
   			{
   				sWarPath = new File(sInstallPath + "/war").getCanonicalPath();
   			}
   			catch (IOException e)
   			{
   				sWarPath = "../war";
   				if (CnfgLog.isDebugEnabled())
   					CnfgLog.debug("getPathToWarDir - io exception " + e.getMessage());
   			}
   	}
   	
   	// Callers append a folder name directly, so the separator is needed.
   	if (!sWarPath.endsWith("/"))
   		sWarPath += "/";
   	return sWarPath;
   }

   /**
    * The constructor does all the work: building a CnfgAntMain configures the project and runs the
    * targets, and a BuildException propagates to the caller.
    */
   class CnfgAntMain
   {
   	private Vector targets = new Vector(5);
   
   	CnfgAntMain(ArrayList args, File buildFile, PrintStream logStream) throws BuildException
   	{
   		Project project = new Project();
   
   		// add listener to capture message
   		BuildLogger logger = new DefaultLogger();
   		if (CnfgLog.isDebugEnabled())
   			logger.setMessageOutputLevel(Project.MSG_DEBUG);
   		else
   			logger.setMessageOutputLevel(Project.MSG_INFO);
   		logger.setOutputPrintStream(logStream);
   		logger.setErrorPrintStream(logStream);
   		project.addBuildListener((BuildListener)logger);
   				
   		Object[] arg = { buildFile.getAbsolutePath() };
   		String sStartMsg = CnfgResource.getMessage("Message.actiongenwar.buildfile", arg);
   		logStream.println(sStartMsg);
   
   		project.init();
   		project.setUserProperty("ant.file", buildFile.getAbsolutePath());
   		// Each entry is a {name, value} pair. A non-empty "target" value (any case) becomes a
   		// target and every other pair becomes a user property. An empty value is kept as a
   		// property, as with "debug"; a null or empty name, or a null value, is skipped.
   		for (int i = 0; i < args.size(); i++)
   		{
   			Object[] obj = (Object[]) args.get(i);
   			String sName = (String)obj[0];
   			String sValue = (String)obj[1];
   			if (sName != null && sName.length() > 0 && sValue != null)
   			{
   				if (sName.equalsIgnoreCase("target") && sValue.length() > 0)
   					targets.addElement(sValue);
   				else
   					project.setUserProperty(sName, sValue);
   			}
   		}
   		// User properties are set before the build file is parsed, so they override properties the
   		// file defines.
   		ProjectHelper.configureProject(project, buildFile);
   
   		// With no target given, the build file's default target runs.
   		if (targets.size() == 0)
   			targets.addElement(project.getDefaultTarget());
   
   		project.executeTargets(targets);
   	}
   }

   /**
    * Adds a mandatory task whose run shows errMsg and returns false. Its label comes from the
    * enclosing action, and an empty or null description falls back to that label.
    */
   private void addErrorTask(ArrayList tasklist, String errMsg)
   {
		final String sErrorMessage = errMsg;
		tasklist.add(new CnfgTask()
		{
		   public String getLabel()
		   {
		      return CnfgActionGenWar.this.getLabel();
		   }
		 
		   public String getDescription()
		   {
		      String desc = CnfgActionGenWar.this.getDesc();
		      if (desc == null || (desc != null && desc.length() == 0))
		         desc = CnfgActionGenWar.this.getLabel();
		      return desc;
		   }
		
		   public boolean isMandatory()
		   {
		      return true;
		   }        
		           
		   public boolean run(Object[] args, ICnfgFeedback feedback) throws Exception
		   {
           	   feedback.showError(sErrorMessage);
			   return false;
		   }
		});
		return;
   }

   private void addGenWarTasks(String sFolderName, String sTarget, String sLocation, String sContextRoot,
   		ArrayList tasklist, final ArrayList paramList, final String sAppServerType, final ICnfgFeedback feedback)
   {
   	// The build file sits under the component folder, for example /opt/app/war/p2pd/build.xml.
   	// When it is missing, an error task replaces the build task.
   	final File buildFile = new File(getPathToWarDir() + sFolderName + "/build.xml");
   	if (!buildFile.exists())
   	{
   		CnfgLog.error("Build file '" + buildFile.getAbsolutePath() + "' doesn't exist.");
   		Object[] arg = { buildFile.getAbsolutePath() };
   		String sFailedMsg = CnfgResource.getMessage("Message.actiongenwar.buildfile_notfound", arg);
   		addErrorTask(tasklist, sFailedMsg);
   		return;
   	}
   	final ArrayList argList = new ArrayList();
   	Object[] arg1 = { "target", sTarget };
   	argList.add(arg1);

   	ICCLConfiguration CCLCFGAPI = CCLConfigurationFactory.getInstance();
   	// Resolved even when sLocation is empty. The result is used only when a location was given,
   	// and it also fills the messages below.
   	String abslocation = CCLCFGAPI.resolveEffectivePath(sLocation);
   	// Properties are chosen by substrings of the target. "ear_without_webcontent" and
   	// "gateway_ear" get ear_name and an optional context_root; "gateway_war" gets war_name;
   	// "expand" gets expand_location.
   	if ((sTarget.indexOf("ear") >= 0) && (sLocation != null) && (sLocation.length()>0))
   	{
   		Object[] arg2 = { "ear_name", abslocation };
   		argList.add(arg2);
   		if ( (sContextRoot != null) && (sContextRoot.length()>0) )
   		{
       		Object[] arg3 = { "context_root", sContextRoot };
       		argList.add(arg3);
   		}
   	}
   	if ((sTarget.indexOf("war") >= 0) && (sLocation != null) && (sLocation.length()>0) )
   	{
   		Object[] arg4 = { "war_name", abslocation };
   		argList.add(arg4);
   	}	
   	if ((sTarget.indexOf("expand") >= 0) && (sLocation != null) && (sLocation.length()>0) )
   	{
   		Object[] arg5 = { "expand_location", abslocation };
   		argList.add(arg5);
   	}	
   	// appserver_type is always passed, already normalized by getTasks.
   	Object[] arg6 = { "appserver_type", sAppServerType };
   	argList.add(arg6);

   	if (CnfgLog.isDebugEnabled())
   	{
   		// The empty value still becomes a user property, since CnfgAntMain accepts empty values
   		// for non-target names.
   		Object[] arg7 = { "debug", "" };
   		argList.add(arg7);
   	}
   	
   	String successMsg = null;
   	String failedMsg = null;
   	Object[] arg = { abslocation };
   	// Success and failure texts depend only on whether the target starts with "expand".
   	if ( sTarget.startsWith("expand") )
   	{
   		successMsg = CnfgResource.getMessage("Message.actiongenwar.expand.success", arg);
   		failedMsg = CnfgResource.getMessage("Message.actiongenwar.expand.failed", arg);
   	}
   	else
   	{
   		successMsg = CnfgResource.getMessage("Message.actiongenwar.genwar.success", arg);
   		failedMsg = CnfgResource.getMessage("Message.actiongenwar.genwar.failed", arg);
   	}

   	// The buffer and stream are created once per getTasks call and shared with the task's run.
   	// Their content is shown only in debug mode.
   	final OutputStream oStream = new ByteArrayOutputStream();
   	final PrintStream antOut = new PrintStream(oStream);
   	final String sSuccessMsg = successMsg;
   	final String sFailedMsg = failedMsg;

   	try
   	{
   		tasklist.add(new CnfgTask()
   		{
   			public String getLabel()
   			{
   				return CnfgActionGenWar.this.getLabel();
   			}
   
   			public String getDescription()
   			{
   				String desc = CnfgActionGenWar.this.getDesc();
   				if (desc == null || (desc != null && desc.length() == 0))
   					desc = CnfgActionGenWar.this.getLabel();
   				return desc;
   			}
   
   			public boolean isMandatory()
   			{
   				return true;
   			}
   
   			// On success the task shows the success text, with the Ant log added in debug mode,
   			// and returns true. A BuildException shows the failure text plus either the Ant log
   			// (debug mode) or the exception message. Any other Throwable is logged and shows only
   			// the failure text.
   			public boolean run(Object[] args, ICnfgFeedback feedback) throws Exception
   			{
   				try
   				{
   					new CnfgAntMain(argList, buildFile, antOut);
   					String sInfo = sSuccessMsg;
   					if (CnfgLog.isDebugEnabled())
   					{
   						antOut.flush();
   						sInfo += 
                                     "\n\n" + oStream.toString() + "\n" +
                                     CnfgResource.getMessage("Message.actiongenwar.genwar.ant.success");
   					}
   					feedback.showInformational(sInfo);
   					return true;
   				}
   				catch (BuildException be)
   				{
   					CnfgLog.error("Failed running ant." + be.getLocalizedMessage());
   					String antOutMsg = null;
   					if (CnfgLog.isDebugEnabled())
   					{
   						antOut.flush();
                        antOutMsg = 
                              oStream.toString() + "\n" +
                              CnfgResource.getMessage("Message.actiongenwar.genwar.ant.failed");
                    }
   					else
   						antOutMsg = be.getLocalizedMessage();
   					feedback.showError(sFailedMsg + "\n\n" + antOutMsg);
                    return false;
   				}
   				catch (Throwable t)
   				{
   					CnfgLog.error(t);
   					feedback.showError(sFailedMsg);
   					return false;		   			
   				}
   			}
   		});
   			
   		return;
   	}
   	catch (Throwable t)
   	{
   		CnfgLog.error(t);
   		addErrorTask(tasklist, t.toString());
   		return;
   	}
   }

   public ICnfgTask[] getTasks(final ArrayList paramList, final ICnfgFeedback feedback)
   {
   	ICnfgTask[] tasks;
   	final String sScriptFolder;
      
   	// Case-insensitive mapping: "disp" uses folder p2pd, while "gateway" and "dsnet" use folders
   	// of the same name. Any other value yields no tasks.
   	if (m_sArgument.equalsIgnoreCase("disp"))
   		sScriptFolder = "p2pd";
   	else if ( m_sArgument.equalsIgnoreCase("gateway"))
   		sScriptFolder = "gateway";
   	else if ( m_sArgument.equalsIgnoreCase("dsnet"))
   		sScriptFolder = "dsnet";
   	else
   	{
   		CnfgLog.debug("Invalid argument of genwar action: '" + m_sArgument + "'. No tasks created.");
   		return new ICnfgTask[0];
   	}
   			
   	ArrayList tasklist = new ArrayList();
   	String sFileType = "", sWebcontent = "", sContextRoot = "", sLocation = "";
   	String sAppServerType = "";
        
   	// Every parameter is checked. Names are prefixed with the argument, so "disp" reads
   	// "disp_filetype", "disp_location" and so on, and a later match overrides an earlier one.
   	for (int idx = 0; idx < paramList.size(); idx++)
   	{
   		Parameter param = (Parameter)paramList.get(idx);
   		if (param.getName().equalsIgnoreCase(m_sArgument + "_" + "filetype"))
   		{
   			Object oValue = param.getValue();
   			if (oValue != null)
   				sFileType = oValue.toString();
   		}

   		// The value is cast to Boolean. When webcontent is false, "_without_webcontent" wins over
   		// "_without_docsamples" in either order: the docsamples branch checks for it, and this
   		// branch overwrites.
   		if (m_sArgument.equalsIgnoreCase("disp") && param.getName().equalsIgnoreCase("webcontent"))
   		{
   			Object oValue = param.getValue();
   			if (oValue != null)
   			{
   				boolean bIncWeb = ((Boolean)oValue).booleanValue();
   				if (!bIncWeb)
   					sWebcontent = "_without_webcontent";
   			}
   		}
   		else if (m_sArgument.equalsIgnoreCase("disp") && param.getName().equalsIgnoreCase("docsamples"))
		{
		   Object oValue = param.getValue();
		      if (oValue != null)
		      {
		         boolean bIncDOC = ((Boolean)oValue).booleanValue();
		         if (!bIncDOC && !sWebcontent.equals("_without_webcontent"))
		         sWebcontent = "_without_docsamples";
		      }
		}
		else if (m_sArgument.equalsIgnoreCase("gateway") && param.getName().equalsIgnoreCase("gatdocsamples"))
		{
		   Object oValue = param.getValue();
		   if (oValue != null)
		   {
		      boolean bIncWeb = ((Boolean)oValue).booleanValue();
		      if (!bIncWeb)
		      sWebcontent = "_without_docsamples";
		   }
		}

   		if (param.getName().equalsIgnoreCase(m_sArgument + "_" + "contextroot"))
   		{
   			Object oValue = param.getValue();
   			if (oValue != null)
   				sContextRoot = oValue.toString();
   		}

   		if (param.getName().equalsIgnoreCase(m_sArgument + "_" + "location"))
   		{
   			Object oValue = param.getValue();
   			if (oValue != null)
   				sLocation = oValue.toString();
   		}

   		if (param.getName().equalsIgnoreCase("appservertype"))
   		{
   			Object oValue = param.getValue();
   			if (oValue != null)
   				sAppServerType = oValue.toString();
   		}
   	}

   	// No task is added when either the app-server type or the file type is empty, so an empty
   	// array is returned.
   	if (sAppServerType.length() > 0)
   	{
   		// Call ant build file with <appserver_type>ws51</appserver_type> or <appserver_type>jboss</appserver_type> or <appserver_type>sjsas</appserver_type> or
   		// <appserver_type>other</appserver_type>
   		if (sAppServerType.indexOf("ws51") >= 0)
   			sAppServerType = "ws51";
   		else if (sAppServerType.indexOf("jboss") >= 0)
   			sAppServerType = "jboss";
   		else if (sAppServerType.indexOf("sjsas") >= 0)
   			sAppServerType = "sjsas";
   		else
   			sAppServerType = "other";
	   		
   		// For example, disp with file type "war" and webcontent false gives target
   		// "war_without_webcontent", while gateway with "ear" gives "gateway_ear". An unrecognized
   		// type returns no tasks.
   		if (sFileType.length() > 0)
   		{
   			// Generate target name to use ear or war for disp or dsnet, but gateway_ear and gateway_war for gateway
   			if (sFileType.indexOf("ear") >= 0)
   				sFileType = (m_sArgument.equalsIgnoreCase("gateway") ? "gateway_" : "") + "ear";
   			else if (sFileType.indexOf("war") >= 0)
   				sFileType = (m_sArgument.equalsIgnoreCase("gateway") ? "gateway_" : "") + "war";
   			else if (sFileType.indexOf("expand") >= 0)
   				sFileType = "expand";
   			else
   			{
   				CnfgLog.debug("The file type '" + sFileType + "' is not one of the following: ear, war or expand. No tasks created.");
   				return new ICnfgTask[0];
   			}

   			// Adds exactly one task, either the Ant task or an error task.
   			addGenWarTasks(sScriptFolder, sFileType + sWebcontent, sLocation, sContextRoot, tasklist, paramList, sAppServerType, feedback);
   		}
   	}

   	// Copies the tasks in list order. The list holds at most one task.
   	tasks = new ICnfgTask[tasklist.size()];
   	for (int i = 0; i < tasklist.size(); i++)
   		tasks[i] = (ICnfgTask)tasklist.get(i);

   	return tasks;
   }
   
   public void undo(ArrayList errorList)
   {
   }
}
