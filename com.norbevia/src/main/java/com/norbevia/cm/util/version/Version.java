package com.norbevia.cm.util.version;

/**
 * Version information from the manifest of the jar a class was loaded from (the Implementation-*
 * and Specification-Version attributes). Values the manifest does not give are null.
 */
public class Version {
	private final String version;
	private final String specificationVersion;
	private final String implementationTitle;

	/**
	 * Any value may be null; they are stored as given.
	 */
	protected Version(String version, String specificationVersion, String implementationTitle) {
		this.version = version;
		this.specificationVersion = specificationVersion;
		this.implementationTitle = implementationTitle;
	}

	public static Version getVersion(Class<?> cls) {
		Package pkg = cls.getPackage();
		// getPackage can return null, and then all three values are null.
		if (pkg == null) {
			return new Version(null, null, null);
		}
		return new Version(pkg.getImplementationVersion(), pkg.getSpecificationVersion(),
				pkg.getImplementationTitle());
	}

	/**
	 * The Implementation-Version.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * The Implementation-Version followed by the Specification-Version in brackets, for example
	 * "1.2.3 (1.2)"; either alone when the other is missing.
	 */
	public String getExtendedVersion() {
		// Returns null only when both values are missing.
		if (version == null) {
			return specificationVersion;
		}
		if (specificationVersion == null) {
			return version;
		}
		return version + " (" + specificationVersion + ")";
	}

	public String getImplementationTitle() {
		return implementationTitle;
	}
}
