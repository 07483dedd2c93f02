/*
 * Fifteen deployment context constants ending with Unknown; they carry no fields or behaviour.
 */
package com.norbevia.cm.deployment;

public enum DeploymentContext
{
	Content,
	Folder,
	Package,
	NorbeviaNamespace,
	ExternalNamespace,
	Configuration,
	AdminFolder,
	Capability,
	Portal,
	Transient,
	Tenants,
	Catalog,
	HomeFolders,
	Resources,
	Unknown
}
