/*
 * Builds one database-backed object class from its class definition, then completes it through
 * calls that must come in a set order. The constructor reads flags from the definition.
 * loadProperties merges the base class's properties before adding this class's own. finishLoading
 * runs loadClassRefs, walks every property and subproperty to gather table names, table bit masks
 * and the properties to copy, then drops the definition. getAddDefs turns the gathered table lists
 * into one insert definition per table. derivedClasses_ holds the class itself and its subclasses,
 * and is how child references and reference-table bits reach subclasses.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreRetentionRule;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.util.CMStringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class CMDbObjectClass extends CMObjectClass implements ICMDbObjectClass {
	
	private static final String USAGE_FOLDER	  = "folder";       //$NON-NLS-1$
	private static final String USAGE_OBJECT      = "object";       //$NON-NLS-1$
	private static final String USAGE_SUBOBJECT   = "subObject";    //$NON-NLS-1$
	private static final String USAGE_BASECLASS   = "baseclass";    //$NON-NLS-1$
	
	/**
	 * The index in this array is the usage id stored with each class, so the constructor maps id 2
	 * to "subObject"; reordering it changes what stored ids mean.
	 */
	private static final String[] USAGES = { USAGE_FOLDER, USAGE_OBJECT, USAGE_SUBOBJECT, USAGE_BASECLASS };

	/**
	 * Matching is exact and case-sensitive, so "Folder" or any unlisted string gives -1.
	 */
	static final int getUsageID( String usage ) {
		// USAGES is ordered by usage id, not alphabetically, so search it linearly
		return Arrays.asList( USAGES ).indexOf( usage );
	}
		
	/**
	 * Ordinary property tables this class writes to, without CMCLASSES, CMOBJECTS or array tables;
	 * set by finishLoading, which therefore must run before getAddDefs or getTables.
	 */
	private String[] tables_;
	/**
	 * Stays null, not empty, when no property is stored as an array, which is why its readers
	 * check for null.
	 */
	private String[] arrayTables_;
	/**
	 * One bit per table index in the shared property sets for tables this class's properties use;
	 * being non-null also marks finishLoading as done.
	 */
	private BitSet   tableSet_;
	/**
	 * Bits for tables holding ID-based references that can point at this class, because it is the
	 * referenced class or derives from it; other classes' finishLoading sets these bits.
	 */
	BitSet           referenceToThisTables_;
	/**
	 * Updateable, column-backed properties other than default multilingual ones, OWNER and
	 * _OTHERRECIPIENTS; null when none qualify.
	 */
	private CMDbProperty[] propsForCopy_;
	/**
	 * Cleared at the end of finishLoading, so loadProperties, loadClassRefs and
	 * resolveVirtualParent cannot run after it.
	 */
	private CMDbClassDef classDef_;

	/**
	 * Example: with three tables_ and two arrayTables_ the result holds 7 entries: base table at
	 * 0, CMOBJNAMES at 1, the property tables at 2 to 4 and the array tables at 5 and 6.
	 */
	public CMDbStoreAddDef[] getAddDefs (int objectParentID) {
		// One for the base table, one for default multilingual strings and the rest 
		// for other tables we need to write to - property and reference tables.
        int numTables = tables_.length + (arrayTables_ != null ? arrayTables_.length : 0) + 2;
        CMDbStoreAddDef[] addDefs = new CMDbStoreAddDef[numTables];
        
		addDefs[0] = new CMDbStoreBaseTableAddDef (objectParentID, this);
        addDefs[1] = new CMDbStoreDefaultLocalizedStringTablAddDef("CMOBJNAMES");

        int index;
    	
		for (index = 0; index < tables_.length; index++) {
			// Externalizable tables get the external add def only while the external object store
			// is enabled; otherwise they fall through to a plain add def.
			if (CMDbProperty.isMultilingualPropTable(tables_[index])) {
				addDefs[index + 2] = new CMDbStoreDefaultLocalizedStringTablAddDef(tables_[index]);
			}
			else if (CMDbProperty.isExternalizablePropTable(tables_[index]) && 
					ConfigurationFactory.getConfig().isExternalObjectStoreEnabled()) {
				addDefs[index + 2] = new CMDbStoreExternalDataAddDef(tables_[index], objectParentID);
			}
			else {
				addDefs[index + 2] = new CMDbStoreAddDef (tables_[index]);
			}		
		}
        // After the loop index equals tables_.length, and adding 2 skips past the two fixed
        // leading slots.
        index = index + 2;

        // handle array tables at the end
        if (arrayTables_ != null) {
        	for (int i = 0; i < arrayTables_.length; i++) {
                addDefs[index+i] = new CMDbStoreAddArrayDef(arrayTables_[i]);
        	}
        }
        return addDefs;
	}

	/**
	 * Most flags count as set when the attribute is non-empty, so isInternal="false" still sets
	 * isInternal_; isIndexable is true unless the value is "false" in any case, and
	 * isSynchromeshable is true only for "true" in any case.
	 */
	public CMDbObjectClass( CMDbObjectClasses classes, int id, String name, int usage, CMDbClassDef classDef ){
		objectClasses_ = classes;
        setClassID(id );
		// For id 42 the cache literal is ":42:".
		sCacheLiteral_ = ":" + id + ":"; //$NON-NLS-1$ //$NON-NLS-2$
		name_          = name;
		baName_        = CMStringUtils.getUTF8BytesFromString( name_ );
		classDef_      = classDef;
		isInternal_    = classDef.getAttribute( "isInternal" ).length() > 0;
		isObsolete_    = classDef.getAttribute( "isObsolete" ).length() > 0;
		// An obsolete class is always treated as internal as well.
		if (isObsolete_) isInternal_ = true;
		hasNorbeviaNSID_ = classDef.getAttribute( "hasNorbeviaNSID" ).length() > 0;
		isArchivable_  = classDef.getAttribute( "isArchivable" ).length() > 0;
		isArchivableVersion_ = classDef.getAttribute( "isArchivableVersion" ).length() > 0;
        isIndexable_ = !classDef.getAttribute( "isIndexable" ).equalsIgnoreCase("false");
        isSynchromeshable_ = Boolean.valueOf(classDef.getAttribute("isSynchromeshable"));
        hasGloballyUniqueName = "global".equals(classDef.getAttribute("scope"));
        
		// Usage must be 0 to 3 to index USAGES; any other value stops construction.
		if ((usage < 0) || (usage >= USAGES.length)) {
			throw new java.lang.IllegalStateException( "Invalid usage id" ); //$NON-NLS-1$
		}
		usage_ = USAGES[ usage ];
	}
	
	/**
	 * The early return makes loading happen once per class, even though a class may be loaded
	 * through a subclass before the caller's loop reaches it.
	 */
	void loadProperties( CMDbConnection con, CMDbPropertySet propSet ) throws Exception {
		if (setProperties_ != null) return;
		initClassData();
		// A class lists itself among its derived classes, so loadClassRefs and finishLoading can
		// treat a class and its subclasses in one loop.
		derivedClasses_.add( this );

		CMDbClassDef elBase = classDef_.getSuperClass( "baseClass" );
		if (elBase != null) {
			String baseName = elBase.getAttribute( "name" );
			CMDbObjectClass base = (CMDbObjectClass)objectClasses_.getClassByName( baseName );
			if ( base == null ) throw new IllegalStateException( "Invalid baseClass: " + baseName ); //$NON-NLS-1$
			
			baseClass_ = base;
			// The base is loaded first, even if it comes later in ID order, so its maps and set
			// are complete before they are copied.
			if ( base.setProperties_ == null ) {
				base.loadProperties( con, propSet );
			}
			propertiesByName_.putAll( base.propertiesByName_ );
			
			propertiesByMeaning_.putAll( base.propertiesByMeaning_ );
			setProperties_.addAll( base.setProperties_ );

			// Registers this class with every ancestor up the chain, not only the direct base.
			for (; base != null; base = (CMDbObjectClass)base.baseClass_) {
				base.derivedClasses_.add( this );
			}
		}

		Iterator<CMDbPropertyDef> it = classDef_.getPropertyIterator();
		while( it.hasNext() ) {
			CMDbPropertyDef propDef = it.next();
			CMDbProperty    prop    = propSet.loadProperty( con.getConnection(), 
			                                                this, propDef );
			// Own properties go in after the inherited ones, so an own property with the same name
			// or meaning replaces the base's entry in the maps.
			propertiesByName_.put( prop.getName(), prop );
			if ( prop.getMeaning() != null ) {
				propertiesByMeaning_.put( prop.getMeaning(), prop );
			}
			// The set rejects a property equal to one already in it, inherited or own, and that
			// aborts loading.
			if ( ! setProperties_.add( prop ) ) {
				throw new IllegalStateException( "Duplicate property: " + prop.getName() ); //$NON-NLS-1$
			}
		}

		properties_ = new CMProperty[ setProperties_.size() ];
		setProperties_.toArray( properties_ );
	}

	/**
	 * Copies the base's allowed children first, skipping any already present, then adds each class
	 * reference from the definition to this class and all its derived classes.
	 */
	void loadClassRefs( ) {
		CMDbObjectClass base = (CMDbObjectClass)baseClass_;
		if ( base != null ) {
			if ( base.validChildClasses_ != null ) {
				for (CMObjectClass.ChildClass child : base.validChildClasses_) {
					if ( !validChildClasses_.contains( child ) ) validChildClasses_.add( child );
				}
			}
		}

		Iterator<CMDbPropertyDef> refIt = classDef_.getClassReferencesIterator();
		while( refIt.hasNext() ) {
			CMDbPropertyDef refDef = refIt.next();
			String value = refDef.getAttribute( "name" );
			CMObjectClass refClass = objectClasses_.getClassByName( value );
			if ( refClass == null ) throw new IllegalStateException( "Invalid class reference: " + value ); //$NON-NLS-1$
			value = refDef.getAttribute( "minOccurs" );
			// Missing minOccurs means 0 and missing maxOccurs means unlimited; non-numeric text
			// throws NumberFormatException.
			int min = (value.length() > 0) ? Integer.parseInt( value ) : 0;
			value = refDef.getAttribute( "maxOccurs" );
			int max = (value.length() > 0) ? Integer.parseInt( value ) : MAX_OCCURS_UNLIMITED;			
			boolean isPerTenantOccur = Boolean.parseBoolean(refDef.getAttribute("perTenantOccurs"));
			CMDbStoreRetentionRule rule = null;
			// An optional retentionRule must name a property of the referenced class; maxObjects
			// defaults to 0 and an empty maxDuration is passed as null. A rule marks the
			// referenced class as retainable.
			CMDbPropertyDef ruleDef = refDef.getSubproperty( "retentionRule" );
			if (ruleDef != null) {
				value = ruleDef.getAttribute( "prop" );
				CMProperty prop = refClass.getProperty( value );
				if (prop == null) throw new IllegalStateException( "retentionRule has invalid prop attribute: " + value ); //$NON-NLS-1$
				
				boolean isOptionalRule = ruleDef.getAttribute( "isOptional" ).length() > 0;
				value = ruleDef.getAttribute( "maxObjects" );
				int maxObjects = (value.length() > 0 ) ? Integer.parseInt( value ) : 0; 
				value = ruleDef.getAttribute( "maxDuration" );
				value = (value.length() != 0) ? value : null; 
				rule = new CMDbStoreRetentionRule( refClass, prop, maxObjects, value, isOptionalRule );
				((CMDbObjectClass)refClass).isRetainable_ = true;
			}
			CMObjectClass.ChildClass childClass = new CMObjectClass.ChildClass( refClass, min, max, isPerTenantOccur, rule );			
			
			// One ChildClass object is shared by this class and every class derived from it; a
			// second reference to the same class in any of them, including one copied from a base,
			// is an error.
			for (int i = 0; i < derivedClasses_.size(); i++) {
				ArrayList<CMObjectClass.ChildClass> validChildren = ((CMDbObjectClass)derivedClasses_.get( i )).validChildClasses_;
				for (int j = 0; j < validChildren.size(); j++) {
					if ( validChildren.get( j ).theClass_ == childClass.theClass_) {
						throw new IllegalStateException( "Duplicate class reference: " + childClass.theClass_.getName() ); //$NON-NLS-1$
					}
				}
				validChildren.add( childClass );
			}
		}
	}

	private void addDistinctNameToArrayList(String name, ArrayList<String> list ) {
		if (!list.contains(name))
			list.add( name );
	}

	/**
	 * tableSet_ is assigned before the property loop, so a chain of references that leads back to
	 * this class returns at the guard instead of looping.
	 */
	void finishLoading( ) throws CMConfigurationException {
		if ( tableSet_ != null ) return;

		loadClassRefs();
		ArrayList<String> tables      = new ArrayList<String>( );
		ArrayList<String> arrayTables = new ArrayList<String>( );
		ArrayList<CMDbProperty>   propsForCopy = new ArrayList<CMDbProperty>();

		// Both masks take their size from the shared property sets, one bit per known table.
		CMDbPropertySets propSets = CMDbStoreFactory.propertySets_;
		int tableCount = propSets.getTableCount();
		tableSet_              = new BitSet( tableCount );
		referenceToThisTables_ = new BitSet( tableCount );
		
		for (int i = 0; i < properties_.length; i++) {
			CMDbProperty property = (CMDbProperty)properties_[i];
			
			if (     property.isUpdateable() 
			      && (property.columnCount() > 0) 
			      && !property.isDefaultMultilingualProperty()
			      && (property != CMProperty.OWNER)
			      && (property != CMProperty._OTHERRECIPIENTS) ) {
				propsForCopy.add( property );
			}
			
			Iterator<? extends CMProperty > it;
			// A property with an index property contributes its sub-components; any other
			// contributes its subproperties and itself, and table names come from those parts.
			if (property.getIndexProperty() != null) 
				it = property.getPropertySubComponents().iterator();
			else
				it = property.getSubpropertiesAndSelf().iterator();

			while (it.hasNext()) {
				CMDbProperty prop = (CMDbProperty) it.next();
				int colCount = prop.columnCount();
				if ( colCount > 0 ) {
					// Each part's table is taken from its first column only.
					String tableName = prop.getColumn( 0 ).getTable();
										
					int tabIdx = propSets.getTableIndex( tableName );					
					// A table the property sets don't know gives a negative index and sets no bit,
					// but its name still goes into the lists.
					if (tabIdx >= 0) tableSet_.set( tabIdx );

					// CMCLASSES never enters either list; CMOBJECTS is kept out of tables_, though
					// an array-stored property there still lands in arrayTables.
					if (!tableName.equals("CMCLASSES")) {
						if (prop.isStoredAsArray()) {
							addDistinctNameToArrayList( tableName, arrayTables );
						} else if (!tableName.equals("CMOBJECTS")) {
							addDistinctNameToArrayList( tableName,  tables );						
						}						
					}
					String defValue = prop.getDefaultValue();
					if ( defValue != null ) {
						// Created lazily, sized at twice the property count; stays null when no
						// property has a default value.
						if (propertiesWithDefaultValue_ == null) {
							propertiesWithDefaultValue_ = new HashSet<CMProperty>( properties_.length * 2 );
						}
						propertiesWithDefaultValue_.add( prop );
					}

					CMDbObjectClass[] classRefs = prop.getReferences();
					// For ID-based references, this table is marked in every class the property
					// can point at and in their subclasses, each finished first so its mask
					// exists.
					if ((classRefs != null) && prop.isStoreIDBased()) {
						for (int j = 0; j < classRefs.length; j++) {
							Iterator<CMObjectClass> it2 = classRefs[j].derivedClasses_.iterator();
							while (it2.hasNext()) {
								CMDbObjectClass derivedClass = (CMDbObjectClass)it2.next();
								derivedClass.finishLoading();
								if (tabIdx >= 0) derivedClass.referenceToThisTables_.set( tabIdx );
							}
						}
					}
				}
			}
		}

		tables_ = tables.toArray( new String[ tables.size() ] );
		// Empty lists leave arrayTables_ and propsForCopy_ null, while tables_ becomes an empty
		// array.
		if ( arrayTables.size() > 0 ) {
			arrayTables_ = arrayTables.toArray( new String[ arrayTables.size() ] );
		}
		if ( propsForCopy.size() != 0 ) {
			this.propsForCopy_ = new CMDbProperty[ propsForCopy.size() ];
			propsForCopy.toArray( propsForCopy_ );
		}
		// Reads classDef_, so it has to run before the definition is dropped on the next line.
		resolveVirtualParent();
		classDef_ = null;
	}
	
	@Override
	public BitSet getReferenceToThisClassTables( ) {
		return referenceToThisTables_;
	}

	BitSet getTableMask( ) {
		return tableSet_;
	}
	
	@Override
	public CMProperty[] getPropertiesForCopy(){
		return propsForCopy_;
	}

    /**
     * Merges both lists into one set in natural, case-sensitive string order; a name in both lists
     * appears once.
     */
    public SortedSet<String> getTables( ) {
        SortedSet<String> result = new TreeSet<String>();
        for (String table : tables_) {
            result.add(table);
        }
        if (arrayTables_ != null) {
	        for (String table : arrayTables_) {
	            result.add(table);
	        }
        }
        return result;
    }

    /**
     * Orders classes by name, ignoring case.
     */
    public static final Comparator<CMDbObjectClass> NAME_COMPARATOR =
        new Comparator<CMDbObjectClass>() {      
            public int compare( CMDbObjectClass lhs, CMDbObjectClass rhs) {
                return lhs.name_.compareToIgnoreCase( rhs.name_ );
            }
    };

    /**
     * Orders classes by ascending ID.
     */
    public static final Comparator<CMDbObjectClass> ID_COMPARATOR =
        new Comparator<CMDbObjectClass>() {      
            public int compare( CMDbObjectClass lhs, CMDbObjectClass rhs) {
                return lhs.getID() - rhs.getID();
            }
        };	
        
	/**
	 * Takes a comma-separated list of class names, adding the lookup result for each; a missing or
	 * empty attribute adds nothing.
	 */
	private void resolveVirtualParent(){
		String virtualParentStr = classDef_.getAttribute("virtualParent");
		if( StringUtils.isNotEmpty(virtualParentStr) ){
			String[] vParentList = StringUtils.split(virtualParentStr, ',');
			for( String className : vParentList ){
				virtualParent_.add(objectClasses_.getClassByName(className));
			}
		}
	}
}
