/*
 * Declares lookups of object classes by name or numeric ID, plus queries for all classes or
 * archivable subsets, some narrowed to the children of a given parent class.
 */
package com.norbevia.cm.properties;

import java.util.ArrayList;

public interface ICMObjectClasses
{
	CMObjectClass					getClassByName(String internalName);
	CMObjectClass					getClassByName(String internalName, boolean reportIfUnknown);

	CMObjectClass					getClassByID(int nObjectClassID);

	CMObjectClass[]					getAllClasses();

	ArrayList<CMObjectClass>		getArchivableClasses();

	ArrayList<CMObjectClass>		getArchivableVersionClasses();

	ArrayList<CMObjectClass>		getArchivableChildObjectClasses(CMObjectClass parentObjectClass);

	ArrayList<CMObjectClass>		getArchivableVersionChildObjectClasses(CMObjectClass parentObjectClass);
}
