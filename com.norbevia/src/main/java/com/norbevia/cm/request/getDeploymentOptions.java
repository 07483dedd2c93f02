package com.norbevia.cm.request;

import com.norbevia.cm.deployment.DeploymentExecutionContext;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.XMLDoc;
import com.norbevia.cm.server.XMLDocParser;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMBuildVersion;
import com.norbevia.cm.util.CMDeploymentArchive;

import java.io.InputStream;

/**
 * Reads the options stored in a deployment archive and emits them, adjusted for the build version
 * that produced the archive.
 */
public class getDeploymentOptions extends Deployment
{
	public
	getDeploymentOptions(CMStore store)
	{
		super(store);
		// Set before any other method runs so shared Deployment code can tell this request apart.
		isGetDeploymentOptions_ = true;
	}

	// prepare for a request coming in to the CM dispatcher
	public void prepareRequest(IConfiguration c, Request rq) throws CMException {
		
		if(!parseForFirstDataElement()) {
			return;
		}
		// get parms to cache up here and mark as such
		getParams(didGetParmUsingXMLEl_);
		
		// When getDeploymentOptions is called we do not have to write a deploySuccess record but
		// do do some parameter serialization into the context so we put in a part of the
		// handle() code here.
		setDeploymentIPF(false);
		// Depends on getParams above having set archive_; when no data element was found it is
		// still null here.
		CMExecutionContext.get().addLevel3Parm(new CMException.Parm("Options", archive_));
	}

	// retrieve parms from the request
	public void
	getParams(XMLElement requestElement)
			throws CMException
	{
		// Check to see if this version of the abstract getParams was called as 
		// part of the prepareRequest. If so just clear the flag and return.
		// Otherwise extract the parms of the request.
		if(didGetParmUsingXMLEl_ == requestElement &&
		   archive_ != null)
		{
			didGetParmUsingXMLEl_ = null;
			return;	
		}
		
		archive_ = requestElement.getChildValueWithName("archive");
		XMLElement xmlElm = requestElement.getOptionalChildWithName("options");
		// The options element takes priority; without it the root element is read for optional
		// parameters.
		if(xmlElm != null)
		{
			// the request carries its deployment options in an options element
			getDeploymentOptions(xmlElm, false);
		}
		else
		{
			// This will pick up any optional parms from the Request root element
			getDeploymentOptions(requestElement, false);
		}
	}

	public boolean
	doAction(XMLElement requestElement, String tabPrefix)
			throws CMException
	{
		// ****************************************************************
		CMExecutionContext currContext = CMExecutionContext.get();
		// Security checkpoint: Check for proper capability.
		if(!(currContext.hasCapability("canUseContentStoreTool")))
		{
			throw new CMException("cmInsufficientPermissionsForRequest");
		}		
		// ****************************************************************
		getParams(requestElement);

		try
		{
			// open archive (throws CMException)
			CMDeploymentArchive deploymentArchive = new CMDeploymentArchive(archive_, archiveEncryptPassword_);

			// The export record contains the options parm
			String nameContent = "exportRecord.xml";
			InputStream inReader = deploymentArchive.getInputStream(nameContent);

			XMLDocParser parser = new XMLDocParser(true);
			XMLDoc xmlDoc = null;
			xmlDoc = parser.readXML(inReader);
			XMLElement rootEl = null;
			if(xmlDoc != null)
			{
				rootEl = xmlDoc.getRootXMLElement();
			}

			// There is more to this file but we don't read it
			XMLElement optionsEL = null;
			if(rootEl != null)
			{
				optionsEL = rootEl.getOptionalChildWithName("options");
			}
			
			// An archive whose export record has no options element cannot be used, so it is
			// rejected.
			if(optionsEL == null)
			{
				// This means we don't have a proper archive and the zip is useless for us
				throw new CMException("cmArchiveBad", new CMException.Parm("Archive", archive_));
			}

			// Get the content related parms
			inReader = deploymentArchive.getInputStream("content.xml");
	
			parser = new XMLDocParser(true);
			xmlDoc = parser.readXML(inReader);
	
			getDeploymentOptions(optionsEL, xmlDoc, false, archive_);

			// The archive's build version decides which upgrade adjustments
			// are applied to the emitted options.
			CMBuildVersion archiveBuildVersion = new CMBuildVersion(0,0,0,0);
			String cmBuildVersionStr = rootEl.getChildValueWithName("cmBuildNumber");
					
			try
			{
				// A missing or unparsable build number becomes 999999.0.0.0, which fails every
				// older-than check below.
				archiveBuildVersion.setTo(cmBuildVersionStr);
			}
			catch(Exception e)
			{
				// just give it an invalid value so that we try to pick up
				// one of the nodes during import
				archiveBuildVersion.setTo(999999,0,0,0);
			}
		
			// Archives older than 8.2 include the upgrade classes
			boolean includeUpgradeClasses = false;
			if(archiveBuildVersion.compareTo("8.2.0.0") < 0)
			{
				includeUpgradeClasses = true;
			}
	
			// If this is a multi tenant archive created by 10.2 older than 10.2.5000 then the public
			// tenant was exported, so include it.
			boolean includePublicTenant = false;
			// Only a 10.2 release below 10.2.5000.0, such as 10.2.4000.0, includes the public
			// tenant, and only for a multi-tenant deployment.
			if(DeploymentExecutionContext.get().isMultiTenantDeployment() &&
					(archiveBuildVersion.getReleaseVersion().compareTo("10.2") == 0) && 
					  archiveBuildVersion.compareTo("10.2.5000.0") < 0)
			{
				includePublicTenant = true;
			}

			// if the build version of the archive is 11.0.3,
			// set the packageDatasetOutputs flag
			if(DeploymentExecutionContext.get().isIncludeReportOutputVersions() &&
					(archiveBuildVersion.compareTo("11.0.3.0") >= 0) && 
					  (archiveBuildVersion.compareTo("11.0.4.0") < 0))
			{
				packageDatasetOutputs_ = true;
			}

			emitDeploymentOptions(tabPrefix, "cm", includeUpgradeClasses, includePublicTenant);
			
			// The archive is closed only on success; on failure the exception is thrown without
			// closing it.
			deploymentArchive.close();  // if no exceptions, just close this down
		}
		catch(CMException cmex)
		{
			throw cmex;
		}
		catch(Exception e)
		{
			// Every other failure, for example a missing entry in the archive, is reported as a
			// bad archive naming archive_.
			throw new CMException("cmArchiveBad", new CMException.Parm("Archive", archive_));
		}

		return(true);
	}

	protected void
	setNamespace()
	{
		out.print(" xmlns:");
		out.print("cm");
		out.print("=\"");
		out.print(getBiBusNamespace());
		if(getCMS_V1Namespace() != null)
		{
			out.print("\"");
			out.print(" xmlns:");
			out.print("cm1");
			out.print("=\"");
			out.print(getCMS_V1Namespace());
		}
		out.print("\">\r\n");
	}

	protected void
	setResponseHeader()
	{
		out.print("\t<");
		out.print(getCMPrefixString());
		out.print(":");
		out.print("getDeploymentOptionsResponse");
	}

	protected void
	setResponseTrailer()
	{
		out.print("\t</");
		out.print(getCMPrefixString());
		out.print(":");
		out.print("getDeploymentOptionsResponse");
		out.print(">");
	}

	public void validate(IConfiguration c, Request r)
			throws CMException 
	{
	}

	String archive_;
}
