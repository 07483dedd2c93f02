package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Utility that makes queries for 
 * 
 * - classes - with CMIDs
 * - tables - with CMIDs
 * 
 * from the object classes known to the CMDbStoreFactory
 *
 */
public class CMDbStoreMetadataUtil {
		
	private static TreeMap<String, SortedSet<String>> classesMap_;
	private static TreeMap<String, SortedSet<String>> tablesMap_;
	private static List<String> propertyTables_;
	
    private static boolean initialized = false; 
	/**
	 * The maps are built from the factory's object classes on first use; callers must not modify
	 * the maps they receive, since all share the same instances.
	 */
	private static synchronized void init(){
		classesMap_ = createClassesMap();
		tablesMap_ = createTablesMap(classesMap_);
		propertyTables_ = createPropertyTablesList(tablesMap_);
		initialized = true;
	}
	
	
	private static TreeMap<String, SortedSet<String>> createClassesMap(){
		TreeMap<String, SortedSet<String>> classesMap = new TreeMap<String, SortedSet<String>>();
		for(CMObjectClass cls : CMDbStoreFactory.getObjectClasses().getAllClasses()){
			// Class IDs are used as string keys, so TreeMap orders them as text: "10" sorts before
			// "9".
			classesMap.put(String.valueOf(cls.getID()), ((CMDbObjectClass)cls).getTables());
		}
		return classesMap;
	}
	
	/**
	 * Inverts the class-to-tables map, so each table maps to the sorted IDs of the classes that
	 * use it.
	 */
	private static TreeMap<String, SortedSet<String>> createTablesMap(TreeMap<String, SortedSet<String>> classes) {
		TreeMap<String, SortedSet<String>> result = new TreeMap<String, SortedSet<String>>();
		for (Map.Entry<String, SortedSet<String>> entry : classes.entrySet()) {
			String classId = entry.getKey();
			for (String tableName : entry.getValue()) {
				SortedSet<String> classesSet = result.get(tableName);
				if (classesSet == null) {
					classesSet = new TreeSet<String>();
					result.put(tableName, classesSet);
				}
				classesSet.add(classId);
			}
		}
		return result;
	}
	
	private static ArrayList<String> createPropertyTablesList(TreeMap<String, SortedSet<String>> tables) {
		ArrayList<String> result = new ArrayList<String>(tables.size());
		for (String tableName : tables.keySet()) {
			if (containsCMIDColumn(tableName)) {
				// CMOBJECTS is left out of the property table list even though it has a CMID
				// column.
				if (!tableName.equals("CMOBJECTS")) {
					result.add(tableName);
				}
			}
		}
		return result;
	}
	
	public static boolean containsCMIDColumn(String sTableName) {
		boolean returnValue = true;

		// CMCLASSES is the only table treated as having no CMID column; every other name returns
		// true.
		if (sTableName.equals("CMCLASSES")) {
			returnValue = false;
		}

		return returnValue;
	}
	
    /**
     * @return Mapping of ALL classes in the datastore to the corresponding associated table
     */
	public static Map<String, SortedSet<String>> getClassesMap() throws CMConfigurationException{
	    // The initialized flag is read without synchronization, so two threads may both call init;
	    // each call rebuilds the same content.
	    if (!initialized)
            init();
        return classesMap_;
	}
	
    /**
     * @return Mapping of ALL tables in the datastore to the corresponding associated classes
     */
	public static Map<String, SortedSet<String>> getTablesMap() throws CMConfigurationException{
	    if (!initialized)
            init();
	    return tablesMap_;
	}
	
    /**
     * @return List of all PROPERTY tables
     */
	public static List<String> getPropertyTablesList() throws CMConfigurationException{
	    if (!initialized)
            init();
		return propertyTables_;
	}
	
	/**
	 * @param store - the CMStore instance
	 * @param propertyDef - the string representation of the property (do CMStore.getPropertyString() on the property. 
	 * @return the parsed property
	 * @throws CMException
	 */
	public final static CMDbProperty parseProperty(CMStore store, String propertyDef) throws CMException
	{
	    if ( store instanceof CMDbStore )
	    {
		    CMDbConnection con = ((CMDbStore) store).getConnection();
		    try {
		        return new CMDbProperty(con.getConnection(), propertyDef);	
		    } 
		    catch (Exception ex) {
		        // Any parse failure is replaced by this exception, and the original cause is not
		        // attached.
		        throw new IllegalStateException("Failed to parse property" );			 
		    } 
	    }
	    else
	    {
	        throw new IllegalStateException("Failed to get database connection" );         
	    }
				
	}
}
