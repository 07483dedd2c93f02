package com.norbevia.cm.util.factory;

/**
 * Takes the class name from a system property.
 */
public class CMFactorySystemPropLocator implements CMFactory.Locator {
	private final String property;

	public CMFactorySystemPropLocator(String property) {
		this.property = property;
	}

	@Override
	public String locate() {
		// An unset property gives null, and CMFactory then asks the next locator.
		return System.getProperty(property);
	}
}
