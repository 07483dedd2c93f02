/*
 * Checks that XmlPluginConfigurationBuilder loads a query property that names no repository type.
 * A stub loader serves the XML, and the built configuration exposes the property under its
 * metadata name.
 */
package com.norbevia.cm.repository.plugin.configuration.xml;

import static org.junit.Assert.assertEquals;

import com.norbevia.cm.repository.plugin.configuration.IRepositoryConnectionConfiguration;
import com.norbevia.cm.repositoryPluginFramework.IPluginResourceLoader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class XmlPluginConfigurationBuilderTest
{
	@Test
	public void aQueryPropertyWithoutRepositoryTypeIsLoaded() throws Exception
	{
		final String xml = "<configuration><queryConfiguration><query name=\"byName\"><properties>"
				+ "<property repositoryName=\"name\" metadataPropertyName=\"defaultName\"/>"
				+ "</properties></query></queryConfiguration></configuration>";
		IPluginResourceLoader loader = new IPluginResourceLoader()
		{
			public InputStream getResourceInputStream(String name)
			{
				// The only resource served is the one the builder requests for "CM" and "TEST";
				// any other name gets null, and no folder lists any names.
				return "config/CM_TEST.xml".equals(name) ? new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)) : null;
			}

			public String[] listResourceNames(String folderName)
			{
				return new String[0];
			}
		};

		IRepositoryConnectionConfiguration configuration = new XmlPluginConfigurationBuilder(loader).createConfiguration("CM", "TEST");

		// Properties are keyed by metadataPropertyName, and the property's name comes from
		// repositoryName.
		assertEquals("name", configuration.getQueryConfiguration().getQuery("byName").getProperties().get("defaultName").getPropertyName());
	}
}
