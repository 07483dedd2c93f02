package com.norbevia.cm.server;

import com.norbevia.CAM.AAAException;
import com.norbevia.cm.cam.azn.AznUtil;
import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.dbstore.properties.CMDbStoreRepositoryRule;
import com.norbevia.cm.dbstore.properties.CMDbStoreRepositoryRuleArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreRetentionRule;
import com.norbevia.cm.dbstore.properties.CMDbStoreRetentionRuleArray;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMBaseClassArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectClasses;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyMeaning;
import com.norbevia.cm.properties.CMPropertySet;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.properties.CMRetentionRule;
import com.norbevia.cm.properties.CMRetentionRuleArray;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMIDBasedReferencesUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class RequestHandler implements iRequestHandler
{
	public ArrayList<ICMStorePath>	lockedPaths_	= null;

	protected CMStore	store_;

	protected CMPropertySet	propSet_;

	public static class ValidateOptions
	{
		public boolean	failInvalidReferences;
		public boolean	remove3dPartyReferences;
		public boolean	postponeSecurityReferences;
		public boolean	postponeIdBasedReferences;
		public boolean	fromImport;
		public HashMap<String, String>	storeIDSubstitutes;
	}

	protected CMProperty findProperty( CMPropertyMeaning meaning, CMObjectClass objectClass )
	{
		return propSet_.getProperty( meaning, objectClass );
	}

	protected static void validateRetentionsForClass( CMRetentionRuleArray retentions, CMObjectClass objectClass ) throws CMException
	{
		for ( int i = 0; i < retentions.getSize(); ++i )
		{
			CMRetentionRule rule = ( CMRetentionRule ) retentions.getItem( i );
			CMObjectClass retainableClass = ( ( CMRetentionRule ) rule ).getObjectClass();
			// Each rule's class must be one that objectClass gives a retention rule for; an empty
			// array passes.
			if ( objectClass.getRetentionRule( retainableClass ) == null )
			{
				throw new CMException( "cmBadRetentionClass", new CMException.Parm( "class", objectClass.getName() ), new CMException.Parm( "retentionClass", retainableClass.getName() ) );
			}
		}
	}

	public static CMDbStoreRetentionRuleArray parseRetentionRuleArray( CMObjectClasses objectClasses, XMLElement xmlElValue, String currentPropertyName ) throws CMException
	{
		List<XMLElement> retentionRules = xmlElValue.getChildren();
		CMDbStoreRetentionRuleArray rules = new CMDbStoreRetentionRuleArray();
		for ( int ruleIdx = 0, ruleCount = retentionRules.size(); ruleIdx != ruleCount; ++ruleIdx )
		{
			XMLElement elRetentionRule = retentionRules.get( ruleIdx );
			XMLElement elObjectClass = elRetentionRule.getChildWithName( "objectClass" );
			XMLElement elProperty = elRetentionRule.getChildWithName( "prop" );
			XMLElement elMaxObjects = elRetentionRule.getOptionalChildWithName( "maxObjects" );
			XMLElement elMaxDuration = elRetentionRule.getOptionalChildWithName( "maxDuration" );

			String maxObjectsValue = null;
			int maxObjects = 0;
			if ( elMaxObjects != null )
			{
				maxObjectsValue = elMaxObjects.value_;
			}

			// A missing or blank maxObjects leaves the limit at 0; a negative or non-numeric one
			// is rejected as bad data for the property being parsed.
			if ( maxObjectsValue != null && maxObjectsValue.trim().length() > 0 )
			{
				try
				{
					maxObjects = Integer.parseInt( maxObjectsValue );
					if ( maxObjects < 0 )
					{
						throw new CMException( "cmBadPropertyData", new CMException.Parm( "Property", currentPropertyName ) );
					}
				}
				catch ( NumberFormatException ex )
				{
					throw new CMException( ex, "cmBadPropertyData",
							new CMException.Parm[] { new CMException.Parm( "Property", currentPropertyName ) } );
				}
			}

			CMObjectClass objClass = objectClasses.getClassByName( elObjectClass.value_, CMExecutionContext.get().executingStaticRequest() );
			if ( objClass == null )
			{
				throw new CMException( "cmBadRetentionClass", new CMException.Parm( "class", elObjectClass.value_ ), new CMException.Parm( "retentionClass",
						elObjectClass.value_ ) );
			}

			CMProperty prop = objClass.getProperty( elProperty.value_ );
			if ( prop == null )
			{
				throw new CMException( "cmBadPropertyData", new CMException.Parm( "Property", elProperty.value_ ) );
			}

			if ( !( objClass.hasProperty( prop ) ) )
			{
				throw new CMException( "cmInvalidProperty", new CMException.Parm( "Property", currentPropertyName ), new CMException.Parm( "Class",
						objClass.getName() ) );
			}

			// maxDuration is passed on as read with no check, and null when the element is absent.
			rules.add( new CMDbStoreRetentionRule( objClass, prop, maxObjects, ( elMaxDuration != null ) ? elMaxDuration.value_ : null ) );
		}

		return rules;
	}

	public static CMDbStoreRepositoryRuleArray parseRepositoryRuleArray( CMObjectClasses objectClasses, XMLElement xmlElValue ) throws CMException
	{
		List<XMLElement> repositoryRules = xmlElValue.getChildren();
		CMDbStoreRepositoryRuleArray rules = new CMDbStoreRepositoryRuleArray();
		for ( int ruleIdx = 0, ruleCount = repositoryRules.size(); ruleIdx != ruleCount; ++ruleIdx )
		{
			XMLElement elRepositoryRule = repositoryRules.get( ruleIdx );
			XMLElement elObjectClass = elRepositoryRule.getChildWithName( "objectClass" );
			XMLElement elDataSource = elRepositoryRule.getChildWithName( "dataSourceName" );
			CMObjectClass objClass = objectClasses.getClassByName( elObjectClass.value_, CMExecutionContext.get().executingStaticRequest() );
			if ( objClass == null )
			{
				throw new CMException( "cmBadRepositoryClass", new CMException.Parm( "class", elObjectClass.value_ ) );
			}

			// A dataSourceName element with no value becomes an empty name, while a missing
			// element fails in getChildWithName.
			String dataSourceName = "";
			if ( elDataSource.value_ != null )
			{
				dataSourceName = elDataSource.value_;
			}

			rules.add( new CMDbStoreRepositoryRule( objClass, dataSourceName ) );
		}

		return rules;
	}

	private void checkDefaultProperty( AddDef addDef, CMProperty prop ) throws CMException
	{
		// A property clashes with its default multilingual partner, or with its multilingual one
		// when it has none, if both are in the same add.
		CMProperty otherProp = prop.getDefaultMultilingualProperty();
		if ( otherProp == null )
			otherProp = prop.getMultilingualProperty();

		if ( otherProp != null && addDef.contains( otherProp ) )
			throw new CMException( "cmDuplicateProperty", new CMException.Parm( "Property", prop.getName() ) );
	}

	protected void validateObjectProperties( AddDef addDef, ValidateOptions options ) throws CMException
	{
		if ( addDef == null )
			return;

		for ( AddDef.Entry entry = addDef.firstEntry(); entry != null; entry = entry.next() )
		{
			Object value = entry.getValue();
			if ( value == null )
				continue;

			CMProperty property = entry.getProperty();
			CMPropertyTypes.Type propType = property.getType();

			// Policies are turned into policy data by validatePolicies unless security references
			// are left for a later import update, and they never reach the base class array
			// checks.
			if ( property == CMProperty.POLICIES || property == CMProperty.USERCAPABILITYPOLICIES )
			{
				if ( options.postponeSecurityReferences )
					addPropForImportUpdate( addDef, entry );
				else
					validatePolicies( addDef, entry, options );
				continue;
			}

			if ( propType == CMPropertyTypes.BIBUS_OPTIONARRAY )
			{
				if ( options.postponeIdBasedReferences )
					addPropForImportUpdate( addDef, entry );
				else
					validateOptions( addDef, entry, options );
				continue;
			}

			if ( propType == CMPropertyTypes.BIBUS_PARAMETERVALUEARRAY )
			{
				// Parameter arrays are checked here and then still go through the reference and
				// type handling below.
				validateParameters( addDef, entry, options );
			}

			// Security references win over store-ID checks, so a property with both is postponed
			// only under postponeSecurityReferences.
			if ( property.isRefsSecurity() )
			{
				// otherwise the security references are resolved by validateBaseClassArrayProperty
				if ( options.postponeSecurityReferences )
				{
					addPropForImportUpdate( addDef, entry );
					continue;
				}
			}
			else if ( property.isStoreIDBased() || property.hasStoreIDBasedSubproperty() )
			{
				if ( options.postponeIdBasedReferences )
				{
					addPropForImportUpdate( addDef, entry );
					continue;
				}
			}

			if ( property.getType() == CMPropertyTypes.BIBUS_BASECLASSARRAY )
			{
				if ( value instanceof XMLElement )
					entry.setValue( readBaseClassArrayFromList( property, ( XMLElement ) value ) );
			}
			else if ( property.getType() == CMPropertyTypes.BIBUS_NAVIGATIONPATHARRAY )
			{
				if ( value instanceof XMLElement )
				{
					entry.setValue( readNavigationPathArray( ( XMLElement ) value, property, options.fromImport ) );
				}
			}
			else if ( property.getType() == CMPropertyTypes.BIBUS_DEPLOYMENTREFERENCEARRAY )
			{
				if ( value instanceof XMLElement )
				{
					entry.setValue( readDeploymentReferenceArray( ( XMLElement ) value, property, options.fromImport ) );
				}
			}
			else
			{
				// Only base class, navigation path and deployment reference arrays have references
				// to check; other types are left as they are.
				continue;
			}

			validateBaseClassArrayProperty( addDef, entry, options );
		}
	}

	protected void validateParameters( AddDef addDef, AddDef.Entry entry, ValidateOptions options ) throws CMException
	{
	}

	/**
	 * Test if a reference is 3rd Party based on the first step of the path
	 */
	public static boolean isThirdPartyReference( ICMStorePath path )
	{
		// An empty path or a first step with no CAMID literal counts as local; only a CAMID not
		// starting with ":" is third-party.
		if ( path.size() > 0 )
		{
			String camid = path.stepAt( 0 ).getCAMIDLiteral();
			if ( camid != null && !camid.startsWith( ":" ) )
			{
				return true;
			}
		}
		return false;
	}

	private void validateBaseClassArrayProperty( AddDef addDef, AddDef.Entry entry, ValidateOptions options ) throws CMException
	{
		CMProperty property = entry.getProperty();
		Object propValue = entry.getValue();
		boolean isComplexProp = property.isComplexType();

		ArrayList<? extends CMProperty> subpropertiesAndSelf = property.getSubpropertiesAndSelf();
		for ( int idx = 0; idx < subpropertiesAndSelf.size(); ++idx )
		{
			CMProperty subprop = subpropertiesAndSelf.get( idx );

			if ( subprop.getType() != CMPropertyTypes.BIBUS_BASECLASSARRAY )
			{
				continue;
			}

			Object value = propValue;
			if ( isComplexProp )
			{
				value = CMIDBasedReferencesUtils.getComplexTypeSubpropertyValue( value );
			}
			CMBaseClassArray oldValue = ( CMBaseClassArray ) value;
			if ( oldValue == null || oldValue.getSize() <= 0 )
			{
				continue;
			}

			CMBaseClassArray newValue = new CMDbStoreBaseClassArray();

			for ( int j = 0; j < oldValue.getSize(); ++j )
			{
				CMDbStoreObjectReference objRef = ( CMDbStoreObjectReference ) oldValue.getItem( j );

				// Null items are kept in complex values so the positions still line up when the
				// subproperty is merged back; plain arrays just lose them.
				if ( objRef == null )
				{
					if ( isComplexProp )
					{
						newValue.add( null );
					}
					continue;
				}

				try
				{
					// Only store-ID-based subproperties keep "current user" steps unresolved,
					// since they are matched by ID rather than by path.
					CMStoreXPath xpath = new CMStoreXPath( objRef.getSearchPath(), 10 );
					if ( !subprop.isStoreIDBased() )
					{
						xpath.ResolveCurrentUserSteps( true, false );
					}

					// Remove the 3rd Party Reference
					if ( options.remove3dPartyReferences )
					{
						boolean doRemove = true;
						// Schedule credentials and owners may name third-party identities, so they
						// keep those references even when removal is asked for.
						if ( addDef.objectClass == CMObjectClass.SCHEDULE && property == CMProperty.CREDENTIAL )
						{
							//Schedule.credential can reference 3rd party
							//We do not check it here
							doRemove = false;
						}
						else if ( property == CMProperty.OWNER )
						{
							//Owner can be 3rd party
							doRemove = false;
						}

						if ( doRemove && isThirdPartyReference( xpath ) )
						{
							if ( isComplexProp )
							{
								newValue.add( null );
							}
							continue;
						}
					}

					if ( subprop.isRefsSecurity() )
					{
						// A resolved security reference replaces the search path, so later steps
						// and the stored value use the resolved form.
						CMObjectReference tempRef = validateSecurityReference( xpath, true, addDef.isImport );
						if ( tempRef != null )
						{
							objRef.setSearchPath( tempRef.getSearchPath() );
							xpath = new CMStoreXPath( tempRef.getSearchPath() );
						}
						else if ( isThirdPartyReference( xpath ) )
						{
							// reference does not exist in the system yet
							if ( options.failInvalidReferences )
							{
								throw new CMException( "cmInvalidReference2",
										new CMException.Parm( "property", property.getName() ),
										new CMException.Parm( "path", objRef.getSearchPath() ) );
							}

							if ( isComplexProp )
							{
								newValue.add( null );
							}
							continue;
						}
					}

					if ( subprop.isStoreIDBased() )
					{
						if ( options.storeIDSubstitutes != null )
						{
							String storeID = objRef.getStoreID();
							if ( storeID != null )
							{
								String newStoreID = options.storeIDSubstitutes.get( storeID );
								// A store ID missing from the substitute map becomes null, and the
								// path then stays the search path already resolved.
								objRef.setStoreID( newStoreID );
								if ( newStoreID != null )
								{
									// update path
									xpath = CMStoreXPath.fromStoreID( newStoreID );
								}
							}
						}
						else
						{
							// With no substitute map every store ID is cleared, so the reference
							// is left to be found again by its path.
							objRef.setStoreID( null );
						}

						// lockedPaths_ must be set before validation reaches an ID-based
						// reference, or this add fails.
						lockedPaths_.add( xpath );
						addDef.hasIDBasedReferences = true;
					}
				}
				catch ( CMException cmex )
				{
					throw new CMException( cmex, "cmFailReadProp", new CMException.Parm[] {
							new CMException.Parm( "Class", addDef.objectClass.getLocalizedName() ),
							new CMException.Parm( "Property", property.getName() ) } );
				}

				newValue.add( objRef );
			}

			if ( isComplexProp )
			{
				entry.setValue( CMIDBasedReferencesUtils.mergeComplexType( propValue, newValue ) );
			}
			else
			{
				// A plain array left empty is stored as null; recipients may only end up empty
				// when third-party removal was asked for.
				if ( newValue.getSize() == 0 )
				{
					if ( property == CMProperty.RECIPIENTS && !options.remove3dPartyReferences )
					{
						// must have a recipient
						throw new CMException( "cmAllRecipientsRemoved" );
					}
					newValue = null;

				}
				entry.setValue( newValue );
			}
		}

		// This check reads the value as it was on entry and takes only its first reference, so the
		// owner must be given as a base class array with at least one item.
		if ( property == CMProperty.OWNER ) // not import
		{
			if ( !options.fromImport && CMExecutionContext.get().requireAccessCheck() )
			{
				String sCAMID = ( ( CMBaseClassArray ) propValue ).getReference( 0 ).getSearchPath();
				if ( !CMExecutionContext.get().isCurrentUserIdentityIncludePath( sCAMID ) )
				{
					throw new CMException( "cmNotGiveOwner" );
				}
			}
		}
	}

	/**
	 * Test if a namespace specified by camid exists
	 * by retrieving search path /directory/namespace[@id = camid]
	 * @param map Hashmap to cache already retrieved namespace existence test
	 */
	public static boolean isNamespaceValid( HashMap<String, Boolean> map, CMStoreXPath path, CMStore store ) throws CMException
	{
		String camid = path.getCAMIDFromFirstStep();
		String namespaceID = CMCAMIDHelper.getNamespaceIDFromCAMID( camid );
		// The map caches results per namespace ID, negative ones included, so each namespace is
		// queried at most once per map.
		Boolean isValid = map.get( namespaceID );
		if ( isValid != null )
		{
			return isValid;
		}

		if ( store == null )
		{
			store = CMExecutionContext.get().getStore();
		}

		CMStoreQueryResults qresults = null;
		isValid = Boolean.FALSE;
		// The namespace ID is put into the path without escaping, so a quote in it changes the
		// query.
		CMStorePath pathNamespace = new CMStoreXPath( "/directory/namespace[@id='" + namespaceID + "']" );
		try
		{
			qresults = store.executeQuery( pathNamespace, null, null, 0, 512, null );
			if ( qresults != null && qresults.next() )
			{
				isValid = Boolean.TRUE;
			}
		}
		finally
		{
			// The results are released even when the query or next() throws.
			if ( qresults != null )
			{
				qresults.release();
			}
		}
		map.put( namespaceID, isValid );
		return isValid;
	}

	/**
	 * Validate the policies
	 */
	protected void validatePolicies( AddDef addDef, AddDef.Entry entry, ValidateOptions options ) throws CMException
	{
		String policyXML = null;
		CMProperty property = entry.getProperty();

		XMLElement xmlElValue = ( XMLElement ) entry.getValue();
		HashMap< String, Boolean > map = new HashMap<String, Boolean>();

		try
		{
			XMLElement el;
			XMLElement elItem;
			List<XMLElement> valChildren = xmlElValue.getChildren();

			if ( valChildren != null )
			{
				for ( int childIndex = 0; childIndex < valChildren.size(); childIndex++ )
				{
					elItem = ( XMLElement ) valChildren.get( childIndex );
					if ( elItem == null ) //clean up invalid entries
					{
						// Removing shifts later children down one place, so the index is stepped
						// back to visit the element that moved into this slot.
						valChildren.remove( childIndex );
						childIndex--;
					}
					else
					{
						el = ( XMLElement ) elItem.getChildWithName( "securityObject" );
						// The securityObject, searchPath and value children are each expected
						// here, since their results are used without a null check.
						el = ( XMLElement ) el.getChildWithName( "searchPath" );
						el = ( XMLElement ) el.getChildWithName( "value" );
						if ( el.value_ == null )
						{
							throw new CMException( "cmNoSelection" );
						}

						if ( addDef.isImport )
						{
							String remappedPath = upgradeMigratedRoleNames( addDef, el.value_ );
							if ( remappedPath != null )
							{
								el.value_ = remappedPath;
							}
						}

						CMStoreXPath path = new CMStoreXPath( el.value_ );
						// A third-party path whose namespace is not found is always dropped, even
						// without remove3dPartyReferences and even when failInvalidReferences is
						// set.
						if ( isThirdPartyReference( path ) && !isNamespaceValid( map, path, store_ ) )
						{
							//namespace not found so remove the reference
							valChildren.remove( childIndex );
							childIndex--;
						}
						else if ( options.remove3dPartyReferences && isThirdPartyReference( path ) )
						{
							valChildren.remove( childIndex );
							childIndex--;
						}
						else
						{
							CMObjectReference ref = validateSecurityReference( path, false, addDef.isImport );
							if ( ref == null )
							{
								// An unresolved local reference fails only under
								// failInvalidReferences, otherwise its policy is dropped; an
								// unresolved third-party reference is kept with its path
								// rewritten.
								if ( !isThirdPartyReference( path ) )
								{
									if ( options.failInvalidReferences )
									{
										throw new CMException( "cmBadSecurityReferenceDoesNotExist",
												new CMException.Parm( "Reference", path.getOriginalPath() ) );
									}

									// remove the policy if it was invalid reference
									valChildren.remove( childIndex );
									childIndex--;
									continue;
								}
								else
								{
									el.value_ = path.toString();
								}
							}

							if ( ref != null )
							{
								CMObjectClass cls = ref.getObjectClass();
								if ( cls != null && !cls.isPolicyValid() )
								{
									CMException badSecurityReferenceException = new CMException( "cmBadSecurityReferencePolicy",
											new CMException.Parm( "Type", cls.getName() ),
											new CMException.Parm( "Reference", path.getOriginalPath() ) );

									// On import a policy on a class that does not accept policies
									// is logged and dropped so the import goes on; otherwise the
									// request fails.
									if (addDef.isImport)
									{
										CMIndications.logException( new CMException( badSecurityReferenceException, "cmBadSecurityReferenceFromArchive",
												new CMException.Parm[] {
														new CMException.Parm( "Property", CMProperty.POLICIES.getName() ),
														new CMException.Parm( "Class", addDef.objectClass.getName() ) } ) );
										valChildren.remove( childIndex );
										childIndex--;
									}
									else
										throw badSecurityReferenceException;
								}
								else
								{
									el.value_ = ref.getSecurityReference();
								}
							}
						}
					}
				}

				xmlElValue.normalize();

				StringBuffer policyBuf = new StringBuffer( "<" ).append( property.getName() );
				policyBuf.append( " " ).append( "xsi" ).append( ":" )
						.append( "type" ).append( "=\"" ).append( "cm" ).append( ":" )
						.append( property.getType().getName() ).append( "\"" );
				policyBuf.append( XMLElement.getCMPrefixes() ).append( " >" )
						.append( xmlElValue.makeXML( null, true, false ) ).append( "</" )
						.append( property.getName() ).append( ">" );
				policyXML = policyBuf.toString();
			}

			try
			{
				byte[] arrPolicy = null;

				// policyXML stays null only when the value had no child list, and then the entry
				// is set to a null policy instead of an empty one.
				if ( policyXML != null )
				{
					CMExecutionContext context = CMExecutionContext.get();
					AznUtil azn = new AznUtil( CMServlet.AAA, context.getAccManPassportID(),
							context.getCAMAdditionalInfo() );

					arrPolicy = azn.createPolicy( property.getName(), policyXML );
				}

				entry.setValue( arrPolicy );
			}
			catch ( AAAException e )
			{
				throw new CMException( e, "cmBadPropertyData", new CMException.Parm[] { new CMException.Parm(
						"Property", property.getName() ) } );
			}
		}
		catch ( Exception ex )
		{
			throw new CMException( ex, "cmFailReadProp", new CMException.Parm[] {
					new CMException.Parm( "Class", addDef.objectClass.getLocalizedName() ),
					new CMException.Parm( "Property", property.getName() ) } );
		}
	}

	protected String upgradeMigratedRoleNames( AddDef adef, String searchPath )
	{
		return null;
	}
}
