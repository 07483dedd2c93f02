/*
 * Loads every object class from the CMCLASSES table and keeps them indexed by ID and by name. load
 * runs its steps in a set order: the property set first, then classes read and parsed from their
 * XML definitions in ID order, the lookup arrays, binding of the special static class fields,
 * loadProperties on each class, the property set's finishLoading, finishLoading on each class, and
 * the archivable lists. getClassByID tries a direct array slot first and falls back to a binary
 * search over the dense array.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectClasses;
import com.norbevia.cm.properties.CMPropertySet;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMXMLUtils;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class CMDbObjectClasses extends CMObjectClasses implements ICMDbObjectClasses {
	/**
	 * Dense array in ascending class ID order, as the query sorts by CLASSID; the binary search in
	 * getClassIndexByID depends on that order.
	 */
	protected CMDbObjectClass[]  allClassesByID_;
	/**
	 * Indexed directly by class ID, sized to the highest ID plus one, with null at unused IDs.
	 */
	protected CMDbObjectClass[]  allClassesByID_Sparse_;
	protected HashMap<String, CMDbObjectClass> allClassesByName_;
	private CMDbPropertySet propSet_;

	public CMDbObjectClasses( CMDbPropertySet propSet ) {
		propSet_ = propSet;
	}

	public CMObjectClass getClassByName(String name){
		return (CMObjectClass)allClassesByName_.get( name );
	}
	
	public CMObjectClass getClassByName( String name, boolean obsoleteOK ) {
		CMObjectClass objClass = getClassByName( name );
		if ( ! obsoleteOK && (objClass != null) && objClass.isObsolete() ) {
			objClass = null;
		}
		return objClass;
	}

	/**
	 * Example: for id 7 slot 7 is tried; a negative or too large id throws inside the try and
	 * leaves ret null, the binary search then returns -1 and null is returned.
	 */
	public CMObjectClass getClassByID( int id ) {
		CMObjectClass ret = null;    
		try{
			ret = allClassesByID_Sparse_[id];
        } catch(Exception e) {}

        if( ret == null || ret.getID() != id  ){
        	int index = getClassIndexByID(id);
        	if( index >=0 ){
        		ret = allClassesByID_[index];
        	}
        }
        
        return ret;
	}

	/**
	 * Returns the index of the class with this ID or -1. For IDs 1, 4, 9 and id 9: mid 1 holds 4
	 * so lo becomes 2, then mid 2 holds 9 and 2 is returned.
	 */
	int getClassIndexByID( int id )	{      
		int hi  = allClassesByID_.length - 1;
		int lo  = 0;
		int mid;
		int cmpID;

		while( hi >= lo ) {
			mid   = (hi + lo) / 2;
			cmpID = allClassesByID_[ mid ].getID();             
			if (cmpID == id) return mid;
			
			if ( cmpID < id ) lo = mid+1;
			else hi = mid-1;
		}
		return -1;
    }

	public CMDbObjectClass get( int index ) {
		return allClassesByID_[ index ];
	}

	public int size( ) {
		return allClassesByID_.length;
	}

	/**
	 * A class's loadProperties may load its base first, and its finishLoading may finish
	 * referenced classes first; both are guarded, so these loops skip classes already done.
	 */
	void load( CMDbConnection con ) throws Exception {
		propSet_.load( con, this );
		ArrayList<CMDbObjectClass> classes = loadClassesFromDB( con );

		initializeMemberArrays(classes);
		sysPropsClass_ = getClassByName( "CMSystemProperties" );
		verifySpecialClassesAreResolved();

		for (int cIdx = 0; cIdx < allClassesByID_.length; cIdx++) {
			allClassesByID_[cIdx].loadProperties( con, propSet_ );
		}
		propSet_.finishLoading( con );
		
		for (int cIdx = 0; cIdx < allClassesByID_.length; cIdx++) {
			allClassesByID_[ cIdx ].finishLoading();
		}
		
		setArchivableObjectClasses();
		setArchivableVersionObjectClasses();
	}

	/**
	 * Each public static field of type CMObjectClass on CMObjectClass gets the loaded class whose
	 * upper-cased name equals the field name; a class named "Folder" would fill a field FOLDER.
	 * Any field left unmatched stops loading, naming the first one found.
	 */
	private void verifySpecialClassesAreResolved() throws IllegalAccessException {
		HashMap<String, Field> specialClasses = new HashMap<String, Field>();
		Field[] fields = CMObjectClass.class.getFields();
		for ( int i = 0; i < fields.length; i++ ) {
			if ( fields[i].getType() == CMObjectClass.class ) {
				int modifiers = fields[i].getModifiers();
				if ( Modifier.isPublic( modifiers ) && Modifier.isStatic( modifiers ) ) {
					specialClasses.put( fields[i].getName(), fields[i] );
				}
			}
		}

		for (int cIdx = 0; cIdx < allClassesByID_.length; cIdx++) {
			CMObjectClass oc = allClassesByID_[ cIdx ];
			// Locale.US keeps the upper-casing the same whatever the default locale is.
			Field field = specialClasses.remove( oc.getName().toUpperCase( Locale.US ) );
			if ( field != null ) {
				field.set( null, oc );
			}
		}
		if ( specialClasses.size() != 0 ) {
			String name = specialClasses.keySet().iterator().next();
			throw new IllegalStateException( "CMObjectClass." + name + " can't be resolved" );
		}
	}

	protected void initializeMemberArrays(ArrayList<CMDbObjectClass> classes){
		// A capacity of about size times 4/3 keeps the map under the default 0.75 load factor.
		allClassesByName_ = new HashMap<String, CMDbObjectClass>( 
									(classes.size() * 4 + 1)/3 );
		allClassesByID_   = new CMDbObjectClass[ classes.size() ];
		classes.toArray( allClassesByID_ );
		// The highest ID is read from the last element, relying on ID order; at least one class is
		// needed here.
		CMDbObjectClass oc               = allClassesByID_[allClassesByID_.length-1];
		int             nHighClassID     = oc.getID();
		allClassesByID_Sparse_           = new CMDbObjectClass[ nHighClassID + 1 ];
		for (int cIdx = 0; cIdx < allClassesByID_.length; cIdx++) {
			oc = allClassesByID_[ cIdx ];
			allClassesByID_Sparse_[ oc.getID() ] = oc;
			allClassesByName_.put( oc.getName(), oc );
		}		
	}
	
	private ArrayList<CMDbObjectClass> loadClassesFromDB( CMDbConnection con ) 
	throws SQLException, CMConfigurationException  {
		// Reads CLASSID, NAME, USAGE and DEF, ordered by CLASSID; DEF holds the class's XML
		// definition.
		ArrayList<CMDbObjectClass> classes = new ArrayList<CMDbObjectClass>( 256 );
		Statement           stmt        = null;
		try {
			if (CMDbConnection.getDbmsInfo().readLOBinTransaction()) {
			    // LOB streams can only be read inside a transaction on this database
			    con.beginTransaction();
			}
	        stmt = con.createStatement();
			ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();

            StringBuffer buffer = new StringBuffer();
            buffer.append(sqlGenerator.createSelectSql());
            sqlGenerator.appendColumnNames(new String[] {"CLASSID", "NAME", "USAGE", "DEF"}, buffer);
            buffer.append(sqlGenerator.createFromSql());
            buffer.append("CMCLASSES");
            buffer.append(sqlGenerator.createOrderBySql()).append("CLASSID");
			ResultSet rs = stmt.executeQuery( buffer.toString() );
			while ( rs.next() ) {
				int    classID = rs.getInt( 1 );
				String className = rs.getString( 2 );
				int    usage     = rs.getInt( 3 );

				InputStream classDefInput = null;
				
	            // SQL Server and Sybase read the column as a stream directly; other databases go
	            // through a Blob, and a null Blob leaves the input null.
	            if (CMDbConnection.dbms_ == CMDbConnection.DBMS_MSSQLSERVER || CMDbConnection.dbms_ == CMDbConnection.DBMS_SYBASE) {
	            	classDefInput = rs.getBinaryStream(4);
	            }
	            else {
					Blob classBlob = rs.getBlob( 4 );
					if ( classBlob != null ) classDefInput = classBlob.getBinaryStream();
	            }			
				// Any failure, including a missing definition, is rethrown wrapped with the class
				// name.
				try {
					if ( classDefInput == null ) {
						throw new CMConfigurationException("cmErrorMissingClassDef");
					}
					Document doc = CMXMLUtils.parse( new InputSource( classDefInput ) );
					Element el = doc.getDocumentElement();
					CMDbClassDef classDef = new CMDbClassDefXMLImpl( el );

					CMDbObjectClass newClass = new CMDbObjectClass(this, classID, className, usage, classDef);
					classes.add(newClass);
				} catch( Exception ex ) {
					throw new CMConfigurationException(ex,
			                "cmUnexpectedErrorReadingClass",
			                new CMException.Parm("Class", className));
				}
			}

		} finally {
			// The statement is closed and any open transaction committed on every exit; errors
			// from either are ignored.
			if ( stmt != null ) {
				try {
					stmt.close();
				} catch ( SQLException ignore ) {}
			}
            if (con.inTransaction()) {
            	try {
            		con.commitTransaction();
            	} catch (SQLException ignore) {}
            }
		}
		return classes;
	}

	public CMPropertySet propertySet( ) {
		return propSet_;
	}
	
	public CMObjectClass[] getAllClasses() {
		return allClassesByID_;
	}

}
