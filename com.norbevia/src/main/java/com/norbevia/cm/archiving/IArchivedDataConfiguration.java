/*
 * Looks up configured root archived object classes by store class name.
 */
package com.norbevia.cm.archiving;

public interface IArchivedDataConfiguration {

	void addRootObjectClass(IArchivedObjectClass archivedObjectClass);

	IArchivedObjectClass getRootObjectClass(String objectClassName);

}
