package com.norbevia.cm.properties;

import java.util.ArrayList;

/**
 * A class that manages the collection of all the CMObjectClass objects
 * 
 * 
 */

public abstract class CMObjectClasses implements ICMObjectClasses {
	
		
	// the archivable object classes 
	private ArrayList<CMObjectClass> archivableClasses;
	
	// the archivable version object classes
	private ArrayList<CMObjectClass> archivableVersionClasses;
	
	// the system class for property owernership
	protected CMObjectClass sysPropsClass_;

	
	/**
	 * returns the CMObjectClass instance that matches a given object classname
	 * @param sObjectClassName CMObjectClass name
	 * @return a CMObjectClass instance
	 */
	public abstract CMObjectClass getClassByName( String sObjectClassName);

	/**
	 * returns the CMObjectClass instance of an object class
	 * @param sClassName CMObjectClass name
	 * @param isIncludeHidden true if hidden classes are included
	 * @return a CMObjectClass instance
	 */
	public abstract CMObjectClass getClassByName(String sClassName, boolean isIncludeHidden);
	
	/**
	 * returns the CMObjectClass instance that matches a given id value
	 * @param nID object class's unique numeric identifier
	 * @return a CMObjectClass instance
	 */
	public abstract CMObjectClass getClassByID( int nID);
	
	/**
	 * returns all the CMObjectClass instance
	 * @return all the CMObjectClass instance
	 */
	public abstract CMObjectClass[] getAllClasses();
	
	/**
	 * set the archivable object classes
	 */
	protected void setArchivableObjectClasses() {
		// Rebuilds the list from scratch on each call, so it reflects the flags at that time.
		archivableClasses = new ArrayList<CMObjectClass>();
		// Must run before getArchivableClasses or getArchivableChildObjectClasses, which otherwise
		// return or iterate null.
		CMObjectClass[] allObjectClasses = getAllClasses();
		for (int i = 0; i < allObjectClasses.length; i++) {
			if (allObjectClasses[i].isArchivable()) {
				archivableClasses.add(allObjectClasses[i]);
			}
		}
	}
	
	/**
	 * set the archivable version object classes
	 */
	protected void setArchivableVersionObjectClasses() {
		// Must run before the version getters, which otherwise return or iterate null.
		archivableVersionClasses = new ArrayList<CMObjectClass>();
		CMObjectClass[] allObjectClasses = getAllClasses();
		for (int i = 0; i < allObjectClasses.length; i++) {
			if (allObjectClasses[i].isArchivableVersion()) {
				archivableVersionClasses.add(allObjectClasses[i]);
			}
		}
	}
	
	/**
	 * returns the list of archivable object classes
	 * @return the list of archivable object classes
	 */
	public ArrayList<CMObjectClass> getArchivableClasses() {
		// Returns the internal list itself; changes by a caller alter later results.
		return archivableClasses;
	}
	
	/**
	 * returns the list of archivable version object classes
	 * @return the list of archivable version object classes
	 */
	public ArrayList<CMObjectClass> getArchivableVersionClasses() {
		return archivableVersionClasses;
	}
	
	/**
	 * returns the list of archivable object classes that can be
	 * child of a given object class
	 * @param parentClass the given object class
	 * @return the list of archivable object class
	 */
	public ArrayList<CMObjectClass> getArchivableChildObjectClasses(CMObjectClass parentClass) {
		// Keeps the order of the archivable list and includes classes allowed through any
		// base-class child entry.
		ArrayList<CMObjectClass> archivableChildClasses = new ArrayList<CMObjectClass>();
		for (int i = 0; i < archivableClasses.size(); i++) {
			CMObjectClass archivableClass = archivableClasses.get(i);
			if (parentClass.isValidChildClass(archivableClass)) {
				archivableChildClasses.add(archivableClass);
			}
		}
		return archivableChildClasses;
	}

	/**
	 * returns the list of archivable version object classes that can be
	 * child of a given object class
	 * @param parentClass the given object class
	 * @return the list of archivable version object class
	 */
	public ArrayList<CMObjectClass> getArchivableVersionChildObjectClasses(CMObjectClass parentClass) {
		// Same filtering as for archivable classes, applied to the version list.
		ArrayList<CMObjectClass> archivableVersionChildClasses = new ArrayList<CMObjectClass>();
		for (int i = 0; i < archivableVersionClasses.size(); i++) {
			CMObjectClass archivableVersionClass = archivableVersionClasses.get(i);
			if (parentClass.isValidChildClass(archivableVersionClass)) {
				archivableVersionChildClasses.add(archivableVersionClass);
			}
		}
		return archivableVersionChildClasses;
	}
}
