package com.norbevia.crconfig.data;

import com.norbevia.crconfig.CnfgUIDocResource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * Base class for data containers that hold folders, parameters and templated parameters
 */
public abstract class Container extends AbstractData
{
	/**
	 * Collects test actions from this container, its folders and its parameters, depth first. A
	 * disabled container contributes nothing, not even from enabled children. Templated parameters
	 * are not visited here, unlike the overload that takes an ID.
	 */
	public final List getTestActions()
	{
		List tests = new ArrayList();
		
		if (getDisabled())
		{
			return tests;
		}
		
		// Add the tests at this level
		tests.addAll(m_testActions);

		// Recurse down into Folders
		for (int i = 0; i < m_lFolders.size(); i ++ )
		{
			Folder f = (Folder) m_lFolders.get(i);
			tests.addAll(f.getTestActions());
		}

		// Add tests from Parameters
		for (int i = 0; i < m_lParms.size(); i ++ )
		{
			Parameter p = (Parameter)m_lParms.get(i);
			tests.addAll(p.getTestActions());
		}
		return tests;
	}


	/**
	 * Unlike the overload without an ID, this one ignores the disabled flag. It also searches
	 * templated parameters. For regular parameters it uses getParamTestActions rather than
	 * getTestActions.
	 */
	public final List getTestActions(String refID)
	{
		List tests = new ArrayList();
		
		// Add the appropriate tests at this level
		Iterator iter = m_testActions.iterator();
		while (iter.hasNext())
		{
			CnfgActionTest element = (CnfgActionTest) iter.next();
			// Throws NullPointerException if a stored test action has a null ID. A null refID
			// simply matches nothing.
			if(element.getID().equals(refID))
			{
				tests.add(element);
			}
		}
		
		// Recurse down into Folders
		for (int i = 0; i < m_lFolders.size(); i ++ )
		{
			Folder f = (Folder) m_lFolders.get(i);
			tests.addAll(f.getTestActions(refID));
		}
		
		// Recurse down into templated parameters
		for (int i = 0; i < m_lTParms.size(); i ++ )
		{
			TemplatedParameter tp = (TemplatedParameter)m_lTParms.get(i);
			tests.addAll(tp.getTestActions(refID));
		}
		
		// Add tests from regular Parameters
		for (int i = 0; i < m_lParms.size(); i ++ )
		{
			Parameter p = (Parameter)m_lParms.get(i);
			tests.addAll(p.getParamTestActions(refID));
		}
		
		return tests;
	}

	@Override
	public boolean load(Folder parentFolder, Element elem)
	{
		// The parent must be set first, because the disabled, visibility and msgBase inheritance
		// below all read it.
		m_parentFolder = parentFolder;
		
		String sDependencies = elem.attributeValue("dependency", "");
		// A container is disabled if its own dependency is not installed or its parent is already
		// disabled. This means parents must be loaded before their children.
		boolean disabled = !DataManager.getInstance().isInstalled(sDependencies) ||
						   (null != m_parentFolder && m_parentFolder.getDisabled());
		setDisabled( disabled );
	
		// Load the actions of this container
		List actionElems = elem.elements("action");
		for (int i = 0; i < actionElems.size(); i++)
		{
			Element actionElem = (Element) actionElems.get(i);
			CnfgActionOld action = null;
			
			// A missing type attribute defaults to an external process.
			String sType = actionElem.attributeValue("type", "externalprocess");
			String sDepends = actionElem.attributeValue("dependency", "");
			if (!DataManager.getInstance().isInstalled(sDepends))
			{
				continue;  // This action's dependencies are not installed
			}
			
			// Any type other than externalprocess or cnfg leaves action null, so the element is
			// silently dropped.
			if (sType.compareToIgnoreCase("externalprocess") == 0)
			{
				action = new CnfgActionExternalProcess();
				action.load(actionElem);
			}
			else if (sType.compareToIgnoreCase("cnfg") == 0) 
			{
				// builtin: special case for "test" action, which is kept as a
				// CnfgActionTest in the list of test actions
				String sName = actionElem.attributeValue("name");
				// A "test" action is stored only in m_testActions, never in m_lActions. A null
				// name falls through to getBuiltinAction.
				if (null != sName && sName.equalsIgnoreCase("test"))
				{
					m_testActions.add(new CnfgActionTest(actionElem));
				}
				else
				{
					action = DataManager.getInstance().getBuiltinAction(sName, actionElem);
				}
			}

			if (action != null)
			{
				m_lActions.add(action);
			}
		}

		// With no parent and no viewList, the container stays visible.
		boolean bIsVisible = true;								// top-level folder is always visible

		String sViewList = elem.attributeValue("viewList","");	// comma separated list of view names
		if (sViewList.length() == 0)							// if viewlist is empty, then inherit visibility from parent folder
		{
			if (m_parentFolder != null)
			{
				bIsVisible = m_parentFolder.getVisibility();	// inherit visibility from parent folder
			}
		}
		else													// otherwise, check viewList
		{
			// A non-empty viewList overrides the parent's visibility entirely, so a child can be
			// visible under an invisible parent.
			bIsVisible = DataManager.getInstance().isInCurrentView(sViewList);
		}

		setVisibility(bIsVisible);

		m_sMsgBase = elem.attributeValue("msgBase", "");
		// An empty msgBase inherits the parent's value. Because each parent has already inherited
		// from its own parent, the nearest non-empty ancestor value wins.
		if ( m_sMsgBase.length() == 0 && 				// msgBase has length zero
			 m_parentFolder != null &&				// and there is a parent,
			 m_parentFolder.m_sMsgBase != null &&	// and the parent has a msgBase,
			 m_parentFolder.m_sMsgBase.length() != 0 )	// and the length of the parent's msgBase is not 0..
		{											// then use the parent's msgBase for this element
			m_sMsgBase = m_parentFolder.m_sMsgBase;
		}

		// Set UIDoc resource bundle to this node's msgBase resource.
		CnfgUIDocResource.setResourceBundle(m_sMsgBase);

		// Internalize the label, description and help strings 
		// (e.g., translate "UID_FILESERVER" to local message)
		m_sLabel = CnfgUIDocResource.getMessage(elem.attributeValue("label",""), m_sMsgBase);
		// These lookups depend on the resource bundle set just above, so that call must come
		// first.
		m_sDesc = CnfgUIDocResource.getMessage(elem.attributeValue("description",""), m_sMsgBase);
		m_sHelp	= CnfgUIDocResource.getMessage(elem.attributeValue("help",""), m_sMsgBase);

		// When restartOnChange is absent, the default service list key "CBS" is used.
		String sRestartOnChange = elem.attributeValue("restartOnChange","CBS");
		setRestartServicesList(DataManager.getInstance().getRestartServicesList(sRestartOnChange));

		return true;
	}

	/**
	 * Child elements named "group" become Groups in m_lParms. Every other child element, of any
	 * name, is offered to createParameter.
	 */
	protected void loadCommon(Folder aFolder, Element elem)
	{		
		// Look for child parameter elements
		List lParamElems = elem.elements(); 
		for( int i = 0; i < lParamElems.size(); i++ )
		{
			Element p_elem = (Element) lParamElems.get(i);
			
			if ( p_elem.getQName().getName().equals("group") )
			{
				Group g = new Group();
				// Groups are loaded against m_parentFolder, while parameters use aFolder. The two
				// can differ.
				if ( g.load(m_parentFolder, p_elem) )
				{
					m_lParms.add(g);
				}
			}
			else
			{
				Parameter p = DataManager.getInstance().createParameter(p_elem, "", "");
				if ( p != null )
				{
					// Promote the Parameter if it is marked "local" (so that it can be seen throughout the
					// Cnfg file).
					if ( p_elem.attributeValue("mode", "").equalsIgnoreCase("local") )
					{
						p.setLocal( true );
						DataManager.getInstance().addToRootFolder( p );
					}
	
					boolean bSuccess = p.load(aFolder, p_elem); // Populates the many fields of the newly allocated parameter
					if ( bSuccess )
					{
						// Only the first "option" child is checked. Its presence alone decides the
						// template branch.
						Element option_elem = p_elem.element("option"); // The presence of <option> implies a templated parameter
						if ( option_elem == null )
						{
							m_lParms.add(p);
						}
						else
						{
							p.setIsTemplate(true);
							// A templated parameter wraps the already-loaded parameter and is then
							// loaded again from the same element. It goes only into m_lTParms,
							// never into m_lParms.
							TemplatedParameter tparam = new TemplatedParameter(p);
							if( tparam.load(aFolder, p_elem) )
							{
								m_lTParms.add(tparam);
							}
						}
					}
				}
			}	
		}	
	}

	public void setDesc(String s)
	{
		m_sDesc = s;
	}

	public void setHelp(String s)
	{
		m_sHelp = s;
	}

	@Override
	public void setLabel(String s)
	{
		m_sLabel = s;
	}
	
	@Override
	public void setName(String s)
	{
		m_sName = s;
	}
	
	/**
	 *  Count the number subfolders this container has. Disabled subfolders are included or excluded from the
	 *  count depending on the value of the excludeDisabledAndInvisible argument.
	 * 
	 * @param excludeDisabledAndInvisible True if the caller is not interested in disabled or invisible folders.
	 * @return The number of enabled, visible folders.
	 */
	public int countFolders(boolean excludeDisabledAndInvisible)
	{
		int result = 0;
		
		if( excludeDisabledAndInvisible )
		{
			for( int i = 0; i < m_lFolders.size(); i++ )
			{
				Folder f = (Folder) m_lFolders.get(i);
				if( null != f && (! f.getDisabled()) && (f.getVisibility()) )
				{
					result++;
				}
			}
		}
		else
		{
			// Without filtering, null entries are counted too.
			result = m_lFolders.size();
		}
				
		return result;
	}
	
	/**
	 *  Count all parameters that this container has. Disabled parameters are included or excluded from the
	 *  count depending on the value of the excludeDisabledAndInvisible argument.
	 * 
	 * @param excludeDisabledAndInvisible Indicate if the caller is only interested in enabled parameters.
	 * @return The number of (enabled) Parameters in the list.
	 */
	public int countParameters(boolean excludeDisabledAndInvisible)
	{
		int result = 0;
		
		if( excludeDisabledAndInvisible )
		{
			for( int i = 0; i < m_lParms.size(); i++ )
			{
				Parameter p = (Parameter) m_lParms.get(i);
				if( null != p )
				{
					if ( ! p.getDisabled() && p.getVisibility() ) // If enabled and visible,
					{
						result++;
					}
				}
			}
		}
		else
		{
			// Without filtering, this is the raw list size, including groups and any null entries.
			result = m_lParms.size();
		}
		
		return result;
	}
	
	public int countTemplatedParameters(boolean excludeDisabledAndInvisible)
	{
		int result = 0;
		
		if( excludeDisabledAndInvisible )
		{
			for( int i = 0; i < m_lTParms.size(); i++ )
			{
				TemplatedParameter tp = (TemplatedParameter) m_lTParms.get(i);
				if( null != tp && (! tp.getDisabled()) && (tp.getVisibility()) )
				{
					result++;
				}
			}
		}
		else
		{
			result = m_lTParms.size();
		}
		
		return result;
	}
	
	/**
	 * Returns the live internal list, not a copy. Changes made by callers alter this container.
	 */
	public ArrayList getFolders()
	{
		return m_lFolders;
	}
	
	public ArrayList getParameters()
	{ 
		return m_lParms;
	}
	
	public ArrayList getTParameters()
	{
		return m_lTParms;
	}
	
	protected List m_testActions = new ArrayList();  		    // A list of test action instances on this item

	protected ArrayList m_lFolders = new ArrayList();			// List of Folders
	protected ArrayList m_lParms = new ArrayList();				// List of Parameters
	protected ArrayList m_lTParms = new ArrayList();			// List of TemplatedParameters
}
