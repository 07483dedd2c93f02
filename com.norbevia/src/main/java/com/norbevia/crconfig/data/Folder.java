package com.norbevia.crconfig.data;

import com.norbevia.crconfig.CnfgResource;
import com.norbevia.crconfig.CnfgUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Comment;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class Folder extends Container
{
	// Instance Variables
	// Icon to display for this folder
	protected String m_icon = null;
	private boolean m_bOpaque;
	private boolean m_bGlobal = false;

	public Folder()
	{
		super();
	}

	public Folder(String sName)
	{
		m_sLabel = sName;
	}
	
	public String getIcon()
	{		
		if (null == m_icon)
		{
			// Computed once and cached: later changes to parameters or opacity do not change the
			// icon.
			if (isInstanceFolder())
			{
				m_icon = "resource";
			}
			else if (getOpaque())
			{
				m_icon = "component";
			}
			else
			{
				m_icon = "group";
			}
		}

		return m_icon;		
	}

	// Loads this folder from the config element, then its child sections
	@Override
	public boolean load(Folder parentFolder, Element elem)
	{
		boolean bSuccess = super.load(parentFolder, elem);
		if (!bSuccess)
		{
			return false;
		}

		m_sName = elem.attributeValue("name", "");

		// if we have a parent, then we should be considered opaque if
		// our parent is opaque
		if( m_parentFolder != null )
		{
			// Inherit opacity first so the "opaque" attribute can only raise it to true. A child
			// of an opaque parent stays opaque even with opaque="false".
			m_bOpaque = m_parentFolder.getOpaque();
		}

		// Get the opaque value for this group from the config data.
		// THIS OVERRIDES ANY VALUE FROM THE PARENT
		String sOpaque = elem.attributeValue("opaque", "false");
		if (sOpaque.equalsIgnoreCase("true"))
		{
			m_bOpaque = true;
		}

		// load the values shared by all containers
		loadCommon(this, elem);

		List lFolderElems = elem.elements("section");

		for (int j = 0; j < lFolderElems.size(); j++)
		{
			Element child_f_elem = (Element) lFolderElems.get(j);
			String sMode = child_f_elem.attributeValue("mode", "");
			String sServiceName = child_f_elem.attributeValue("service", "");
			Folder folder;
			
			if (sServiceName.length() > 0) 
			{
				folder = new ServiceFolder(sServiceName);
			}
			else
			{
				folder = new Folder();
			}

			boolean bOkFolder = folder.load(this, child_f_elem);

			if (bOkFolder)
			{
				// A global section goes to the DataManager instead of this folder's children, so
				// findFolder, serialize and checkMinOccurs on this folder never see it.
				if (sMode.equalsIgnoreCase("global"))
				{
					// The Folder is global. Mark it as such.
					folder.m_bGlobal = true;
					
					// Add this new global folder to a collection in the 
					// DataManager
					DataManager.getInstance().addGlobalConfigFolders(folder);
				}
				else
				{
					m_lFolders.add(folder);
				}

				// Only an exact ServiceFolder class is registered, not subclasses; disabled
				// service folders get no service events. Global folders register too, though they
				// never enter m_lFolders.
				if ((folder.getClass() == ServiceFolder.class) && (!folder.getDisabled()))
				{
					ServiceManager.addListener((ServiceFolder) folder);
				}
			}
		}
		
		// The counts ask for visible items only (assumed from the true argument). A folder whose
		// children are all hidden is itself hidden but still kept.
		if (0 == (countFolders(true)+countParameters(true)+countTemplatedParameters(true)))
		{
			setVisibility(false); //hide the folder from UI
		}

		// The result counts everything loaded, hidden or not, so a folder whose children are all
		// hidden still loads. Global child sections do not count.
		return m_lFolders.size() != 0 || m_lParms.size() != 0
				|| m_lTParms.size() != 0;
	}

	// setParameters
	public void setParameters(ArrayList list)
	{
		// The given list is kept, not copied, and every entry is reparented to this folder, so it
		// must hold only Parameter objects.
		m_lParms = list;
		for (int j = 0; j < m_lParms.size(); j++)
		{
			Parameter parameter = (Parameter) m_lParms.get(j);
			parameter.setParent(this);
		}
	}

	// addParameter - replaces a parameter with the same name and data type,
	// otherwise appends it
	public void addParameter(Parameter toAdd)
	{
		for (int i = 0; i < m_lParms.size(); i++)
		{
			Parameter current = (Parameter) m_lParms.get(i);
			// Names compare ignoring case but data types exactly. A same-named parameter of
			// another type is appended beside the old one, and the replacement keeps the old
			// position.
			if ((current.getName().equalsIgnoreCase(toAdd.getName()))
					&& (current.getDataType().equals(toAdd.getDataType())))
			{
				m_lParms.remove(i);
				m_lParms.add(i, toAdd);
				return;
			}
		}
		m_lParms.add(toAdd);
	}

	// setTParameters
	public void setTParameters(ArrayList list)
	{
		m_lTParms = list;
		for (int j = 0; j < m_lTParms.size(); j++)
		{
			TemplatedParameter tp = (TemplatedParameter) m_lTParms.get(j);
			tp.setParent(this);
		}
	}

	// find a parameter that can be set by the wizard
	public Parameter findWizardParm(String sName)
	{
		for (int j = 0; j < m_lParms.size(); j++)
		{
			Parameter parameter = (Parameter) m_lParms.get(j);
			if (parameter.getName().equals(sName))
			{
				return parameter;
			}
		}
		
		// Check the templated parameters
		TemplatedParameter tp = findTParm(sName);
		if (tp != null)
		{
			return tp;
		}
		// walk this list and check child folders
		for (int k = 0; k < m_lFolders.size(); k++)
		{
			Folder f = (Folder) m_lFolders.get(k);
			Parameter foundParm = f.findWizardParm(sName);
			if (foundParm != null)
			{
				return foundParm;
			}
		}
		return null;
	}

	// find a parameter by name
	public Parameter findParm(String sName)
	{
		for (int j = 0; j < m_lParms.size(); j++)
		{
			Parameter parameter = (Parameter) m_lParms.get(j);
			if (parameter.getName().equals(sName))
			{
				return parameter;
			}
		}

		// walk this list and check child folders
		for (int k = 0; k < m_lFolders.size(); k++)
		{
			Folder f = (Folder) m_lFolders.get(k);
			Parameter foundParm = f.findParm(sName);

			if (foundParm != null)
			{
				// in order for the instance finding to work, the parm we find
				// MUST have the name we are looking for
				if(foundParm.getName().equals(sName))
				{
					return foundParm;
				}
			}
		}
		return null;
	}

	// Find a parameter by the name of the given parameter
	public Parameter findParm( Parameter p )
	{
		if( null != p )
		{
			return findParm(p.getName());
		}
		return null;
	}
	
	// find a templated parameter by name
	public TemplatedParameter findTParm(String sName)
	{
		for (int n = 0; n < m_lTParms.size(); n++)
		{
			TemplatedParameter tp = (TemplatedParameter) m_lTParms.get(n);
			if (tp.getName().equals(sName))
			{
				return tp;
			}
		}
		return null;
	}

	// Find a child folder, optionally searching the entire (top down) tree
	public Folder findFolder(String sName, boolean bRecurse)
	{
		// Breadth first at this level: all direct children are checked before any recursion, so a
		// shallower match wins over a deeper one.
		for (int i = 0; i < m_lFolders.size(); i++)
		{
			Folder f = (Folder) m_lFolders.get(i);
			if (f.getName().equals(sName))
			{
				return f;
			}
		}

		// did not find the requested folder
		// go one level deeper if recurse is specified
		if (bRecurse)
		{
			for (int i = 0; i < m_lFolders.size(); i++)
			{
				Folder f = (Folder) m_lFolders.get(i);
				Folder foundFolder = f.findFolder(sName, bRecurse);
				if (foundFolder != null)
				{
					return foundFolder;
				}
			}
		}
		return null;
	}

	// Collect the child service folders, optionally searching the entire tree
	public List getServiceFolders(boolean bRecurse)
	{
		ArrayList list = new ArrayList();
		for (int i = 0; i < m_lFolders.size(); i++)
		{
			Folder f = (Folder) m_lFolders.get(i);
			if (f.getClass() == ServiceFolder.class)
			{
				list.add(f);
			}
		}

		if (bRecurse)
		{
			for (int i = 0; i < m_lFolders.size(); i++)
			{
				Folder f = (Folder) m_lFolders.get(i);
				List foundFolder = f.getServiceFolders(bRecurse);
				if(foundFolder.size()>0){
					for (int j = 0; j < foundFolder.size(); j++)
					{
						list.add((ServiceFolder) foundFolder.get(j));
					}
				}
			}
		}
		return list;
	}

	// Find an opaque folder, optionally searching the entire (top down) tree
	public Folder findComplexFolder(String sName, boolean bRecurse)
	{
		for (int i = 0; i < m_lFolders.size(); i++)
		{
			Folder f = (Folder) m_lFolders.get(i);
			if (f.getName().equals(sName) && f.getOpaque())
			{
				return f;
			}
		}

		// did not find the requested folder
		// go one level deeper if recurse is specified
		if (bRecurse)
		{
			for (int i = 0; i < m_lFolders.size(); i++)
			{
				Folder f = (Folder) m_lFolders.get(i);
				Folder foundFolder = f.findComplexFolder(sName, bRecurse);
				if (foundFolder != null)
				{
					return foundFolder;
				}
			}
		}
		return null;
	}

	// getOpaque
	public boolean getOpaque()
	{
		return m_bOpaque;
	}

	/**
	 * Ensures that the minimum occurrences of parameters are met.
	 * 
	 * <br>&nbsp;<br>
	 * 
	 * @param errors
	 *            the Collection of errors found when checking minOccurs. If it
	 *            is <code>null</code> then only the first error will be thrown
	 *            and will jump out of checking.
	 * @throws DataManagerException
	 *             if errors is <code>null</code> and a problem is found
	 *             (actually the issue message is thrown).
	 */
	public void checkMinOccurs(List errors) throws DataManagerException
	{
		if (hasTemplates())
		{
			for (int i = 0; i < m_lTParms.size(); i++)
			{
				TemplatedParameter tp = (TemplatedParameter) m_lTParms.get(i);
				if(!tp.getDisabled() && tp.getVisibility())
				{
					Hashtable currentCountByOption = new Hashtable();
					int totalCount = 0;
					for (int j = 0; j < tp.getOptions().size(); j++)
					{
						Option option = (Option) tp.getOptions().get(j);
						// Check for disabled before we want to check for min occurs
						if(!option.getDisabled() && option.getVisibility())
						{
							Integer currentCount = numInstanceFolders(option.getName());
							currentCountByOption.put(option, currentCount);
							totalCount += currentCount.intValue();
						}
					}
					// First check the parameter as a whole and then the individual instances
					Integer parmMnO = tp.getParameter().getMinOccurs();
					// A minOccurs of -1 means no limit. Example: min 2 with counts 1 and 0 across
					// options gives a total of 1 and one error.
					if ((parmMnO.intValue() != MOCCURS_UNB) && (totalCount<parmMnO.intValue()))
					{
						Object[] args = { parmMnO, tp.getLabel(), getLabel() };
						String sMessage = CnfgResource.getMessage(
								"Message.errorOnSave.minOccursParameter.resolution", //$NON-NLS-1$
								args);
						// With no error list the first shortfall throws at once. Otherwise every
						// shortfall is collected and the check goes on into enabled, visible child
						// folders.
						if(errors==null)
						{
							throw new DataManagerException(sMessage);
						}
						errors.add(sMessage);
					}
					// Now check the individual instances
					Set s = currentCountByOption.keySet();
					Iterator it = s.iterator();
					while(it.hasNext()){
						Option opt = (Option)it.next();
						Integer optionMin = opt.getMinOccurs();
						if(optionMin.intValue() == MOCCURS_UNB){
							continue;  // This value isn't being checked
						}
						Integer currCount = (Integer)currentCountByOption.get(opt);
						if(optionMin.intValue() > currCount.intValue()){
							Object[] args = { optionMin, tp.getLabel(), opt.getLabel(), getLabel() };
							String sMessage = CnfgResource.getMessage(
								"Message.errorOnSave.minOccursInstance.resolution", //$NON-NLS-1$
									args);
							if(errors!=null){
								errors.add(sMessage);
							} else {
								throw new DataManagerException(sMessage);								
							}
						}
					} // end while
				}
			} // end "for each templated parameter (i)"
		}

		for (int i = 0; i < m_lFolders.size(); i++)
		{
			Folder f = (Folder) m_lFolders.get(i);
			if(!f.getDisabled() && f.getVisibility())
			{
				f.checkMinOccurs(errors);
			}
		}
	}
	public TemplatedParameter getTemplatedParameter()
	{
		for (int j = 0; j < m_lParms.size(); j++)
		{
			// Only the exact TemplatedParameter class is matched. The first one marks this folder
			// as an instance folder and decides its class.
			if (m_lParms.get(j).getClass() == TemplatedParameter.class)
			{
				return (TemplatedParameter) m_lParms.get(j);
			}
		}
		return null;
	}

	// method to determine if this folder stands
	// for an instance of a templated parameter
	public boolean isInstanceFolder()
	{
		if (getTemplatedParameter() == null)
		{
			return false;
		}
		return true;
	}

	// hasTemplates
	public boolean hasTemplates()
	{
		if (m_lTParms.isEmpty() == false)
		{
			return true;
		}
		return false;
	}

	// getAvailableTemplates
	public ArrayList getAvailableTemplates()
	{
		ArrayList al = new ArrayList();

		for (int i = 0; i < m_lTParms.size(); i++)
		{
			TemplatedParameter tp = (TemplatedParameter) m_lTParms.get(i);
			if(null != tp && (!tp.getDisabled()) && tp.getVisibility())
			{
				ArrayList options = tp.getAvailableOptions(true);
				if (options.isEmpty() == false)
				{
					al.add(tp);
				}
			}
		}
		return al;
	}

	// numInstanceFolders
	public Integer numInstanceFolders(String type)
	{
		int count = 0;
		for (int k = 0; k < m_lFolders.size(); k++)
		{
			Folder f = (Folder) m_lFolders.get(k);
			if( (null != f) && (!f.getDisabled()) && f.getVisibility())
			{
				TemplatedParameter tp = f.getTemplatedParameter();
				// An instance folder counts toward an option only when its templated parameter
				// value, as a string, equals the option name.
				if (tp != null && (!tp.getDisabled()) && tp.getVisibility() && tp.getValue().toString().equals(type))
				{
					count++;
				}
			}
		}
		return new Integer(count);
	}
	
    // remove - this method will remove the passed in folder from the m_lFolders
	public boolean remove(Folder childFolder)
	{
		for (int k = 0; k < m_lFolders.size(); k++)
		{
			Folder f = (Folder)m_lFolders.get(k);
			// Matching is by name but removal is by object identity. If another folder with the
			// same name is passed in, nothing is removed yet true is returned.
			if(f.getName().equals(childFolder.getName()))
			{
				m_lFolders.remove(childFolder);
				return true;
			}
		}
		return false;
	}
	
	public void addFolder(Folder childFolder)
	{
		for (int k = 0; k < m_lFolders.size(); k++)
		{
			Folder f = (Folder)m_lFolders.get(k);
			// Names act as the child key: a second folder with an existing name is silently
			// dropped.
			if(f.getName().equals(childFolder.getName()))
			{
				// It is already there
				return;
			}
		}
		// Otherwise, we'll add it
		m_lFolders.add(childFolder);
	}
	
	public void setToDefault()
	{
		for (int j = 0; j < m_lParms.size(); j++)
		{
			Parameter p = (Parameter) m_lParms.get(j);
			p.setToDefault();
		}
		for (int k = 0; k < m_lFolders.size(); k++)
		{
			Folder f = (Folder) m_lFolders.get(k);
			f.setToDefault();

		}
		// Fire a notification of change	
		CnfgValueChangedEvent vce = new CnfgValueChangedEvent(this);
		DataManager.getInstance().fireValueChanged(vce);
	}

	public Folder addInstanceFolder(
		TemplatedParameter tp,
		String sOptionValue,
		String sInstName,
		String sInstLabel)
	{
		// create a new instance folder for the given option
		Folder newFolder = null;
		Option option = tp.getOption(sOptionValue);
		if (option != null)
		{
			// Service instances are registered for service and rename events before they are
			// filled in.
			if(tp.isServiceFolder())
			{
				newFolder = new ServiceFolder(tp.getServiceName());
				ServiceManager.addListener((ServiceFolder)newFolder);
				DataManager.getInstance().addCnfgNodeRenamedListener((ServiceFolder)newFolder);
			}
			else
			{
				newFolder = new Folder();
			}
			newFolder.setName(sInstName);
			newFolder.setLabel(sInstLabel);
			newFolder.setDesc(option.getDesc());
			newFolder.setHelp(option.getHelp());
			newFolder.setParent(this);

			// Parameters are cloned per instance so instances never share values. Test actions,
			// however, are shared by reference with the option.
			ArrayList parms = tp.cloneParms(sOptionValue);
			newFolder.setParameters(parms);
			ArrayList tplist = option.cloneTParms();
			newFolder.setTParameters(tplist);

			// set the instance level restart service list
			if(tp.getParameter() != null)
			{
				ArrayList tmpList = tp.getParameter().getRestartServicesList();
				if(tmpList != null && tmpList.size() > 0)
				{ // A copy, not just a reference to the same collection
					ArrayList lRestartServices = new ArrayList();
					lRestartServices.addAll(tmpList);
					newFolder.setRestartServicesList(lRestartServices);
				}
			}
			ArrayList lActions = new ArrayList();
			if (option.getActions().size() > 0)
			{
				lActions.addAll(option.getActions());
			}
			// add cardinality actions to option actions
			if(tp.getActions().size() > 0)
			{
				lActions.addAll(tp.getActions());
			}
			newFolder.setActions(lActions);
			// testActions are inherited from the option
			newFolder.m_testActions = option.m_testActions;
			// if this is an instance of a service, see if 
			// it is running
			if (newFolder.getClass() == ServiceFolder.class)
			{
				((ServiceFolder) newFolder).findRunningActions();
			}
		    // instance folder is disabled if its type parameter or the option is disabled,
			// and visible if either of them is visible
			newFolder.setDisabled(tp.getDisabled() || option.getDisabled());
			// A disabled tp or option disables the instance, and a visible tp or option makes it
			// visible.
			newFolder.setVisibility(tp.getVisibility() || option.getVisibility());

			m_lFolders.add(newFolder);
		}
		
		return newFolder;
	}
	@Override
	public void serialize(Element current_element, boolean bEncrypt, List errors, boolean bIncludeDoc,  boolean excludeDisabledAndInvisibleItems) 
	throws DataManagerException{
		// if the folder is disabled, or is hidden, and such items are excluded, then return..
		if(getDisabled() || !getVisibility() ){
			if (excludeDisabledAndInvisibleItems) {
				return;
			}
		}
		
		Element next_element = null;
		TemplatedParameter tp = getTemplatedParameter();
		if(tp == null)
		{
			// not a templated folder: an opaque folder gets a parameter element
			// holding a value element, otherwise the children are written
			// straight into the current element

			if(getOpaque()) // opaque group
			{
				
				Element parameter_elem = DocumentHelper.createElement(DataManager.getInstance().m_qnParam);
				Attribute name_attrib = DocumentHelper.createAttribute(parameter_elem, "name", getName());
				parameter_elem.add(name_attrib);
				Attribute opaque_attrib = DocumentHelper.createAttribute(parameter_elem, "opaque", "true"); 
				parameter_elem.add(opaque_attrib);
				Element value_elem = DocumentHelper.createElement(DataManager.getInstance().m_qnValue);
				parameter_elem.add(value_elem);
				
				// If generating comments, 
				// Add comments to describe what the parameter does
				if(true == bIncludeDoc)
				{
				    if(null != m_sDesc)
				    {
				        // If we modified the comment text, provide a disclaimer
                        // in the XML that the comment is not really the same 
				        // as the resource modeled in the CC.
				        StringBuffer sb = new StringBuffer();
				        // escapeXMLComment returns true when it changed the text, and a localized
				        // note is then appended.
				        if(CnfgUtils.escapeXMLComment(sb.append(m_sName).append(": ").append(m_sDesc)))
				        { // Change was made
				            sb.append(" ").append(CnfgResource.getMessage("Message.saveConfig.modifiedXMLComment"));
				        }
				        
				        Comment comment = DocumentHelper.createComment(sb.toString());
				        current_element.add(comment);
				    }
				    if(null != m_sHelp)
				    {
                        // If we modified the comment text, provide a disclaimer
                        // in the XML that the comment is not really the same 
                        // as the resource modeled in the CC.
                        StringBuffer sb = new StringBuffer();
                        if(CnfgUtils.escapeXMLComment(sb.append(m_sHelp)))
                        { // Change was made
                            sb.append(" ").append(CnfgResource.getMessage("Message.saveConfig.modifiedXMLComment"));
                        }
                        
                        Comment comment = DocumentHelper.createComment(sb.toString());
                        current_element.add(comment);
				    }
				}

				if(getDisabled()){
					Attribute disabledAttr = DocumentHelper.createAttribute(parameter_elem, "disabled", "true");
					parameter_elem.add(disabledAttr);
				}
				current_element.add(parameter_elem);
				next_element = value_elem;
			}else{
				next_element = current_element;
			}
		}
		else
		{
			// All instances of one templated parameter share a single instances element in the
			// parent. It is reused if an earlier sibling already created it, so its doc comments
			// and disabled flag come only from the first writer.
			String sXpathStmt = "*[local-name()='instances' and namespace-uri()='"+ (DataManager.getInstance().m_nsCfg).getURI() + "' and @"+
							 "name" + "='" + tp.getName() + "']"; 
			
			Node foundNode = current_element.selectSingleNode( sXpathStmt );

			Element instances_elem = null;
			if( foundNode == null )
			{
				instances_elem = DocumentHelper.createElement(DataManager.getInstance().m_qnInstances);
				Attribute att_instances_name = DocumentHelper.createAttribute(instances_elem, "name", tp.getName());
				instances_elem.add(att_instances_name);
				
				// If generating comments, 
				// Add comments to describe what the instances does
				if(true == bIncludeDoc)
				{
	                if(null != tp.getDesc())
	                {
	                    // If we modified the comment text, provide a disclaimer
	                    // in the XML that the comment is not really the same 
	                    // as the resource modeled in the CC.
	                    StringBuffer sb = new StringBuffer();
	                    if(CnfgUtils.escapeXMLComment(sb.append(tp.getName()).append(": ").append(tp.getDesc())))
	                    { // Change was made
	                        sb.append(" ").append(CnfgResource.getMessage("Message.saveConfig.modifiedXMLComment"));
	                    }
	                    
	                    Comment comment = DocumentHelper.createComment(sb.toString());
	                    current_element.add(comment);
	                }
	                if(null != tp.getHelp())
	                {
	                    // If we modified the comment text, provide a disclaimer
	                    // in the XML that the comment is not really the same 
	                    // as the resource modeled in the CC.
	                    StringBuffer sb = new StringBuffer();
	                    if(CnfgUtils.escapeXMLComment(sb.append(tp.getHelp())))
	                    { // Change was made
	                        sb.append(" ").append(CnfgResource.getMessage("Message.saveConfig.modifiedXMLComment"));
	                    }
	                    
	                    Comment comment = DocumentHelper.createComment(sb.toString());
	                    current_element.add(comment);
	                }
				}
				
				if(tp.getDisabled()){
					Attribute disabledAttr = DocumentHelper.createAttribute(instances_elem, "disabled", "true");
					instances_elem.add(disabledAttr);
				}
				current_element.add(instances_elem);
			}
			else
			{
				instances_elem = (Element) foundNode;
			}
			Element instance_elem = DocumentHelper.createElement(DataManager.getInstance().m_qnInstance);
			Attribute att_label = DocumentHelper.createAttribute(instance_elem, "name", getName());
			instance_elem.add(att_label);
			
			Attribute att_class = DocumentHelper.createAttribute(instance_elem, "class", tp.getValue().toString());
			instance_elem.add(att_class);

			// If generating comments, 
			// Add comments to describe what the instance does
			if(true == bIncludeDoc)
			{
                if(null != m_sDesc)
                {
                    // If we modified the comment text, provide a disclaimer
                    // in the XML that the comment is not really the same 
                    // as the resource modeled in the CC.
                    StringBuffer sb = new StringBuffer();
                    if(CnfgUtils.escapeXMLComment(sb.append(m_sName).append(": ").append(m_sDesc)))
                    { // Change was made
                        sb.append(" ").append(CnfgResource.getMessage("Message.saveConfig.modifiedXMLComment"));
                    }
                    
                    Comment comment = DocumentHelper.createComment(sb.toString());
                    // Instance doc comments go inside the shared instances element, ahead of the
                    // instance itself.
                    instances_elem.add(comment);                    
                }
                if(null != m_sHelp)
                {
                    // If we modified the comment text, provide a disclaimer
                    // in the XML that the comment is not really the same 
                    // as the resource modeled in the CC.
                    StringBuffer sb = new StringBuffer();
                    if(CnfgUtils.escapeXMLComment(sb.append(m_sHelp)))
                    { // Change was made
                        sb.append(" ").append(CnfgResource.getMessage("Message.saveConfig.modifiedXMLComment"));
                    }
                    
                    Comment comment = DocumentHelper.createComment(sb.toString());
                    instances_elem.add(comment);
                }
			}

			if(getDisabled()){
				Attribute disabledAttr = DocumentHelper.createAttribute(instance_elem, "disabled", "true");
				instance_elem.add(disabledAttr);
			}
			
			instances_elem.add(instance_elem);
			next_element = instance_elem;
		}
		
		// Parameters are written before child folders, so in the output each folder's own values
		// come first.
		for (int j = 0; j < m_lParms.size(); j++)
		{
			Parameter parameter = (Parameter) m_lParms.get(j);
			parameter.serialize(next_element, bEncrypt, errors, bIncludeDoc, excludeDisabledAndInvisibleItems);
		}
		for (int k = 0; k < m_lFolders.size(); k++)
		{
			Folder childFolder = (Folder) m_lFolders.get(k);
			childFolder.serialize(next_element, bEncrypt, errors, bIncludeDoc, excludeDisabledAndInvisibleItems);
		}	
	}

	// If this folder is part of a global group in the configuration data
	// Then this value will be true. 
	public boolean isGlobal()
	{
		return this.m_bGlobal;
	}
	
}
