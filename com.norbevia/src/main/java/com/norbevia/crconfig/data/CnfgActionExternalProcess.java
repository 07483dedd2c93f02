/*
 * Runs one external program, configured per platform, as the action's single task. load reads
 * platform paths, indexed arguments with optional from/to value maps, and an output file from an
 * XML element; setArguments can instead set path, arguments, output file and success message
 * directly. getTasks stores the caller's parameter list and returns one mandatory task whose run
 * calls execute, which resolves the program path and arguments, starts the process and returns its
 * exit code. On a nonzero code the task shows the output file's content, or the process's error
 * message when no output file is set, and fails; on zero it shows the success message if one is
 * set.
 */
package com.norbevia.crconfig.data;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.crconfig.CnfgLog;
import com.norbevia.crconfig.CnfgResource;
import com.norbevia.crconfig.CnfgUtils;
import com.norbevia.crconfig.ICnfgFeedback;
import com.norbevia.crconfig.ICnfgTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;

public class CnfgActionExternalProcess extends CnfgActionOld {
	/**
	 * Platform key to program path; a path element without a platform attribute counts as "win".
	 */
	private HashMap m_path = new HashMap();
	/**
	 * Argument index to a two-element array of value and reference.
	 */
	private HashMap m_arguments = new HashMap();
	/**
	 * Argument index to its from-to value map, or to null when the argument has no map elements.
	 */
	private HashMap m_valueMap = new HashMap();
	private String m_sOutputFile;
	private ArrayList m_lAvailableParams = new ArrayList();
	/**
	 * Set by execute from the process after a nonzero exit.
	 */
	private String m_sOutputErrorMsg;
	/**
	 * Only setArguments sets this; load never does.
	 */
	private String m_sOutputMsg;
	
	public CnfgActionExternalProcess() {
	}
	
	/**
	 * Copies only the common fields and fixes the type; path, arguments and output settings start
	 * empty.
	 */
	public CnfgActionExternalProcess(CnfgActionOld action) {
		m_sName = action.getName();
		m_sType = "externalprocess";
		m_bMandatory = action.isMandatory();
		m_bSilent = action.isSilent();
		m_sMsgBase = action.getMsgBase();
		m_sLabel = action.getLabel();
		m_sDesc = action.getDesc();
		m_sHelp = action.getHelp();
		m_sErrorMessage = action.getErrorMessage();
	}
	
	public void load(Element elem) {
		loadCommon(elem);
		List pathElems = elem.elements("path");
		Element pathElem;
		for (int i = 0; i < pathElems.size(); i++) {
			pathElem = (Element) pathElems.get(i);
			String sPlatform = pathElem.attributeValue("platform", "win");
			String sValue = pathElem.attributeValue("value", "");
			// A repeated platform overwrites the earlier path.
			m_path.put(sPlatform, sValue);
		}
		Element argumentsElem = elem.element("arguments");
		if (argumentsElem != null) {
			List argumentElems = argumentsElem.elements("argument");
			Element argElem;
			for (int j = 0; j < argumentElems.size(); j++) {
				argElem = (Element) argumentElems.get(j);
				// The index must parse as an integer; a missing attribute yields "", which new
				// Integer rejects with NumberFormatException.
				Integer iIndex = new Integer(argElem.attributeValue("index", ""));
				Object arg[] = new Object[2];
				arg[0] = argElem.attributeValue("value", "");
				arg[1] = argElem.attributeValue("reference", "");
				m_arguments.put(iIndex, arg);
				// mapping of parameter values
				HashMap tempMap = null;
				List mapElems = argElem.elements("map");
				Element mapElem;
				for(int k = 0; k < mapElems.size(); k++) {
					mapElem = (Element) mapElems.get(k);
					if(tempMap == null) {
						tempMap = new HashMap(); 
					}
					tempMap.put(mapElem.attributeValue("from", ""), mapElem.attributeValue("to", ""));
				}
				// Stored even when null, so every argument index has an entry here.
				m_valueMap.put(iIndex, tempMap);
			}
		}
		Element outputElem = elem.element("output");
		if (outputElem != null) {
			m_sOutputFile = outputElem.attributeValue("value", "");
		}
	}

	/**
	 * Replaces the maps wholesale; the value map and parameter list are left as they are.
	 */
	public void setArguments(HashMap path, HashMap arguments, String outputFile, String outputMsg) {
		m_path = path;
		m_arguments = arguments;
		m_sOutputFile = outputFile;
		m_sOutputMsg = outputMsg;
	}
	
	public void undo(ArrayList errorList) {
	}		
	
	/**
	 * A null list becomes empty, so argument resolution always receives a list.
	 */
	public void setAvailableParams(ArrayList paramList) {
		if(paramList == null) {
			// supports calling getTasks with null parameters
			m_lAvailableParams = new ArrayList();
		} else {
			m_lAvailableParams = paramList;
		}
	}
	
	public ICnfgTask[] getTasks(ArrayList paramList, ICnfgFeedback feedback) {
		this.setAvailableParams(paramList);
		ICnfgTask[] tasks = new ICnfgTask[1];
		tasks[0] = new CnfgTask() {
			public String getLabel() {
				return CnfgActionExternalProcess.this.getLabel();
			}

			public String getDescription() {
				String desc = CnfgActionExternalProcess.this.getDesc();
				// A null or empty description falls back to the label.
				if (null == desc || (null != desc && 0 == desc.length())) {
					desc = CnfgActionExternalProcess.this.getLabel();
				}
				return desc;
			}

			public boolean run(Object[] args, ICnfgFeedback feedback) throws Exception {
				int retVal = execute();
				if(retVal != 0) {
					if (m_sOutputFile != null) {
						int BUFFERSIZE = 4096;
						StringWriter writer = new StringWriter(BUFFERSIZE);
						// The file path is resolved before opening; a missing file makes
						// FileInputStream throw, and the exception leaves run.
						File output = new File(CCLConfigurationFactory.getInstance().resolveEffectivePath(m_sOutputFile));
						InputStream is = new FileInputStream(output);
						BufferedReader in = new BufferedReader(new InputStreamReader(is));
						if(in == null)
						{
							String[] messageArgs = {m_sOutputFile};
							String sMessage = CnfgResource.getMessage("Message.actionextps.nullIStream.notification", messageArgs);
							CnfgLog.error("CnfgActionExternalProcess::run() - error is " + sMessage);
							throw new DataManagerException(sMessage);
						}
						char[] cbuf = new char[BUFFERSIZE];
						int size = 0;
						// Reads in 4096-char chunks with the platform's default charset until end
						// of file, then shows the whole text as one error.
						while ((size = in.read(cbuf, 0, BUFFERSIZE)) != -1) {
							writer.write(cbuf, 0, size);
						}
						in.close();
						writer.flush();
						feedback.showError(writer.toString());
					}
					else
						feedback.showError(m_sOutputErrorMsg);
				}
				else if (m_sOutputMsg != null)
					feedback.showInformational(m_sOutputMsg);
				// Only exit code 0 counts as success.
				return retVal == 0;
			}

			public boolean isMandatory() {
				return true;
			}

		};
		return tasks;
	}
	
	/**
	 * Resolves the folder part of a process path and joins it with the process name.
	 */
	private String resolveProcessName(String sOrigPath) {
		// Example: "bin\\tools/run.exe" has '/' after '\\', so the name is "run.exe" and the
		// folder "bin\\tools"; the resolved folder is joined to the name with "/".
		if (null == sOrigPath || 0 == sOrigPath.length()) {
			return "";
		}
		String sOrigProcessName = "";
		String sExeFolderPath = "";
		// split at the last separator, either '/' or '\'
	    int idxOrig1 = sOrigPath.lastIndexOf('/');
	    int idxOrig2 = sOrigPath.lastIndexOf('\\');
	    // no separator
	    if (-1 == idxOrig1 && -1 == idxOrig2) {
	    	sOrigProcessName = sOrigPath;
	    } else {
	    	// Taking the later separator handles paths that mix both kinds.
	    	int idxOrig = (idxOrig1>idxOrig2)?idxOrig1:idxOrig2;
		    sOrigProcessName = sOrigPath.substring(idxOrig + 1, sOrigPath.length());
		    sExeFolderPath = sOrigPath.substring(0, idxOrig);
	    }
		
		if (CnfgLog.isDebugEnabled()) {
			CnfgLog.debug("The original path is '" + sOrigPath + "'.");
			CnfgLog.debug("The original process name is '" + sOrigProcessName + "'.");
			CnfgLog.debug("The original folder path is '" + sExeFolderPath + "'.");
		}
		// resolve the folder path
	    String sResolvedPath = CCLConfigurationFactory.getInstance().resolveEffectivePath(sExeFolderPath);
	    String sExePath = "";
	    // combine the folder and its process name
	    if (null != sResolvedPath && sResolvedPath.length() > 0) {
	    	sExePath = sResolvedPath + "/" + sOrigProcessName;
	    } else {
	    	sExePath = sOrigProcessName;
	    }
		if (CnfgLog.isDebugEnabled()) {
			CnfgLog.debug("The resloved folder path is '" + sResolvedPath + "'.");
			CnfgLog.debug("The resolved executable path is '" + sExePath + "'.");
		}
		return sExePath;
	}

	
	// Run the external process for the current platform with the resolved arguments
	private int execute () throws Exception {
		try {
			// A platform missing from m_path gives null, which resolveProcessName turns into "".
			String sProcessName = resolveProcessName((String) m_path.get(CnfgUtils.getPlatform()));
			ExternalProcess ep = new ExternalProcess(sProcessName, ExternalProcess.resolveArguments(m_arguments, m_lAvailableParams, m_valueMap));
			int retVal = ep.executeExternalProcess();
			if (retVal != 0)
				m_sOutputErrorMsg = ep.getErrorMsg();
			
			if ( CnfgLog.isDebugEnabled() )
				CnfgLog.debug("Process output: " + ep.getErrorMsg());

			return retVal;
		} catch ( InterruptedException e ) {
			if ( CnfgLog.isDebugEnabled() )
				CnfgLog.debug(e);
		}
		return -1;
	}
}
