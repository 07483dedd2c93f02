package com.norbevia.crconfig.data;

import com.norbevia.crconfig.CnfgResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

//
// IW complex Parameter class.
//
public class TemplatedParameter extends Parameter implements Cloneable
{	
	// Wrap the given parameter.
	public TemplatedParameter( Parameter p )
	{	
		// The wrapped parameter supplies label, value, name and validation; this class adds the
		// options, actions and service name read from the element.
		m_parameter = p;
	}

	// Load the parameter.
	public boolean load( Folder parentFolder, Element elem )
	{
		// The parent folder is kept because getAvailableOptions counts existing instance folders
		// through getParent().
		m_parentFolder = parentFolder;
		
		// Step 1. read the service name
		m_sServiceName = elem.attributeValue( "service", "");	// keep track if this is a service folder
		
		// Step 2. build the actions if any
		List actionElems = elem.elements( "action" );	
		// Actions whose dependency is not installed, or whose type is neither "externalprocess"
		// nor "cnfg", are skipped, so m_lActions may hold fewer entries than the element has.
		for( int i = 0; i < actionElems.size(); i++ )
		{
			Element actionElem = (Element)actionElems.get( i );
			CnfgActionOld action = null;
			
			// Only create the action if the dependent feature is installed.
			String sType = actionElem.attributeValue( "type", "externalprocess" );
			String sDepends = actionElem.attributeValue( "dependency", "" );
			// An action with no "dependency" attribute is checked with an empty name, so whether
			// it is built rests on isInstalled for that value.
			if( DataManager.getInstance().isInstalled( sDepends ) )
			{
				// The type match ignores case, so "ExternalProcess" and "CNFG" are accepted too.
				if( sType.compareToIgnoreCase( "externalprocess" )==0 )
				{
					action = new CnfgActionExternalProcess();
					action.load( actionElem );
				}
				else if( sType.compareToIgnoreCase( "cnfg" )==0 )
				{
					String sName = actionElem.attributeValue( "name" );
					action = DataManager.getInstance().getBuiltinAction( sName, actionElem );
				}
			}
			
			// A null action means it was skipped or the builtin lookup found nothing; nulls never
			// enter m_lActions.
			if( action!=null )
				m_lActions.add( action );
		}
		
		// Step 3. Build the options.
		List lOptionElems = elem.elements( "option" );
		for( int i = 0; i < lOptionElems.size(); i++ )
		{
			Element option_elem = (Element)lOptionElems.get( i );
			Option option = new Option();
			// Options that fail to load are dropped rather than failing the whole parameter, so
			// load always returns true.
			if( option.load( m_parentFolder, option_elem ) )
				m_lOptions.add( option );
		}
		
		return true;
	}
	
	public String getLabel()
	{
		return m_parameter.getLabel();
	}
	
	/**
	 * Every templated parameter shows the same fixed resource label, whatever the wrapped
	 * parameter's label is.
	 */
	public String getFormattedLabel()
	{
		return CnfgResource.getMessage( "Label.Type" );
	}
	
	/**
	 * The display value is the label of the option whose name equals the current value; null when
	 * there is no value or no matching option.
	 */
	public String getDisplayValue()
	{
		String sDisplayValue = null;
		Object oValue = m_parameter.getValue();
		if( oValue != null )
		{
			Option option = getOption( oValue.toString() );
			if( option != null )
				sDisplayValue = option.getLabel();
		}
		return sDisplayValue;
	}
	
	public Parameter getParameter()
	{
		return m_parameter;
	}

	public Object getValue() { return m_parameter.getValue(); }

	/**
	 * A templated parameter never reports a default, so resetting it to default does nothing.
	 */
	public boolean hasDefault() { return false; }

	public boolean isDefault() { return false; }

	public void setToDefault() {}

	public boolean setValue( Object value )
	{
		return m_parameter.setValue( value );
	}

	public boolean validate( String value ) 
	{
		return m_parameter.validate( value );
	}
	
	public String getDesc()	{ return m_parameter.m_sDesc; }
	public String getHelp()	{ return m_parameter.m_sHelp; }
	public String getName()	{ return m_parameter.getName(); }
		
	public boolean isEncrypted() { return m_parameter.isEncrypted(); }
	public boolean isEqual( Object value ) 
	{
		return false;
	}
	
	public boolean isMandatory() { return m_parameter.isMandatory(); }

	public void setDisabled( boolean disabled )
	{
		if( null != m_parameter )
			m_parameter.setDisabled( disabled );
	}
	public boolean getDisabled()
	{
		boolean disabled = false;
		if( null != m_parameter )
			disabled = m_parameter.getDisabled();
		return disabled;
	}
	public void setVisibility( boolean visibility )
	{
		if( null != m_parameter )
			m_parameter.setVisibility( visibility );
	}
	public boolean getVisibility()
	{
		boolean visibility = true;
		if( null != m_parameter )
			visibility = m_parameter.getVisibility();
		return visibility;
	}
	
	public String toString()
	{
		return m_parameter.getLabel();
	}
	
	public Object clone()
	{
		Object obj = super.clone();

		// make sure to make the parameter ref unique
		((TemplatedParameter)obj).m_parameter = (Parameter)m_parameter.clone();
		
		return obj;
	}
	
	// 
	// this function will return a unique set of parms for a given option in the Templated Type.
	//
	public ArrayList cloneParms( String sOptionValue )
	{
		ArrayList al = new ArrayList();
		
		// if there is an option.
		if ( sOptionValue != null)
		{
			// add the unique copy of the parent parm, aka Type
			TemplatedParameter me = (TemplatedParameter)this.clone();
			me.setReadOnly( true );
			me.setValue( sOptionValue );
			al.add( me );	

			// add all of the unique copies (names are same, but maybe not values).
			// step 1. get my option for this parm
			for( int i = 0; i < m_lOptions.size(); i++ )
			{
				Option opt = (Option)m_lOptions.get( i );
				// Every option whose name matches contributes its parameters, so duplicate option
				// names add parameters more than once.
				if( opt.getName().equals( sOptionValue ) )
				{
					// step 2. for each param in the option, add to the al.
					ArrayList optParms = opt.getParameters();					
					for( int j = 0; j < optParms.size(); j++ )
					{
						Parameter p = (Parameter) optParms.get( j );
						Parameter newP = (Parameter) p.clone();
						al.add( newP );
					}
				}
			}
		}
		return al;
	}
	
	/**
	 * Returns the first option whose name equals the value, or null.
	 */
	public Option getOption( String sOptionValue ) {
		if ( sOptionValue != null) {
			for( int i = 0; i < m_lOptions.size(); i++ ) {
				Option opt = (Option)m_lOptions.get( i );
				if( opt.getName().equals( sOptionValue ) )
					return opt;
			}
		}
		return null;
	}
	
	//
	// return true if the instance type Templated Type can have another of that type
	public boolean hasRoom( String sInstanceType )
	{
		// A null instance type is never given room.
		if ( sInstanceType != null )
		{
			// Disabled and hidden options still count here, because false is passed for
			// excludeDisabled.
			ArrayList al = getAvailableOptions( false );
			for( int i = 0; i < al.size(); i++ )
			{
				Option option = (Option)al.get( i );
				if ( option.getName().equals( sInstanceType ) )
					return true;
			}
		}
		return false;
	}
	
	// 
	// this function will calculate the number of options that are available for this type
	// based on the parent's current tree relationship and up to the max occurance of that type per parent.
	//
	public ArrayList getAvailableOptions( boolean excludeDisabled )
	{
		ArrayList al = new ArrayList();
		
		Folder parentFolder = getParent();
		
		HashMap currentCountByOption = new HashMap(); // Option to counts
		
		int totalCount = 0;
		// count the current instances of each option
		for( int i = 0; i < m_lOptions.size(); i++ )
		{
			Option option = (Option)m_lOptions.get( i );
			// With excludeDisabled set, disabled or hidden options are left out of both the result
			// and the total count.
			if(null != option && (!excludeDisabled || (!option.getDisabled() && option.getVisibility())))
			{
				Integer currentCount = parentFolder.numInstanceFolders( option.getName() );
				currentCountByOption.put( option, currentCount );
				
				totalCount += currentCount.intValue();
			}
		}
		// Check Type
		Integer parmMxO = m_parameter.getMaxOccurs();
		if( parmMxO.intValue() != MOCCURS_UNB && totalCount >= parmMxO.intValue() )
		{
			// we are full, cannot add anything,
			return al;
		}
		
		// The result follows HashMap key order, not the order the options were declared in.
		Set s = currentCountByOption.keySet();
		Iterator it = s.iterator();
		while( it.hasNext() )
		{
			Option opt = (Option) it.next();
			Integer optionMax = opt.getMaxOccurs();
			if( optionMax.intValue() == MOCCURS_UNB )
			{
				al.add( opt );
				continue;
			}
			else
			{
				Integer currCount = (Integer) currentCountByOption.get( opt );
				if ( optionMax.intValue() > currCount.intValue() )
					al.add( opt );
			}
		}
		return al;
	}
	
	public ArrayList getOptions()
	{
		return m_lOptions;
	
	}
	
	public final List getTestActions( String refID ) {
		List tests = new ArrayList();
		
		Iterator iter = m_lOptions.iterator();
		while ( iter.hasNext() ) {
			Option element = (Option) iter.next();
			tests.addAll( element.getTestActions( refID ) );
		}
		
		return tests;
	}
	
	public boolean isServiceFolder() { return (m_sServiceName!=null&&m_sServiceName.length()>0); }
	public String getServiceName() { return m_sServiceName; }
	
	private ArrayList m_lOptions = new ArrayList();
	Parameter m_parameter;
	String m_sServiceName;
	
}
