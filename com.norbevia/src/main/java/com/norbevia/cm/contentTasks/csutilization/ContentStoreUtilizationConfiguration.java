/*
 * Holds the settings for a utilization run and builds them from XML. The settings are one file or
 * one file per tenant, an optional filter of integer tenant ids, and the report granularity. parse
 * reads the first child of the document root, which may hold a filePerTenant boolean, a
 * tenantFilter element whose children name tenants, and a granularity name. Absent entries give
 * false, no filter and classesPerTenant.
 */
package com.norbevia.cm.contentTasks.csutilization;

import com.norbevia.cm.multitenancy.TenantRegistry;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContentStoreUtilizationConfiguration {

	/**
	 * These names must match the granularity text in the XML exactly, because parseGranularity
	 * uses valueOf.
	 */
	enum Granularity {
		classesPerTenant,
		perObject;
	}
	
	private boolean filePerTenant;
	/**
	 * null means no filtering. An empty array means the filter named no known tenant.
	 */
	private int[] tenantFilter = null;
	private Granularity granularity = Granularity.classesPerTenant;
	
	public ContentStoreUtilizationConfiguration(boolean filePerTenant, int[] tenantFilter, Granularity granularity) {
		this.filePerTenant = filePerTenant;
		this.tenantFilter = tenantFilter;
		this.granularity = granularity;
	}
	
	public ContentStoreUtilizationConfiguration() {
	}

	public boolean isFilePerTenant() {
		return filePerTenant;
	}

	public void setFilePerTenant(boolean filePerTenant) {
		this.filePerTenant = filePerTenant;
	}

	public int[] getTenantFilter() {
		return tenantFilter;
	}
	
	public boolean hasTenantFilter() {
		return tenantFilter != null;
	}
	
	/**
	 * True only for a non-null, empty filter. In that case the task writes no report.
	 */
	public boolean hasFilterAllFilter() {
		return hasTenantFilter() && tenantFilter.length == 0;
	}
	
	public Set<Integer> getTenantFilterAsSet() {
		if (!hasTenantFilter()) {
			// Returns null rather than an empty set when there is no filter, so callers check
			// hasTenantFilter first.
			return null;
		}
		Set<Integer> tenantIds = new HashSet<>(tenantFilter.length);
		for(int i:tenantFilter) {
			tenantIds.add(i);
		}
		return tenantIds;
	}

	public void setTenantFilter(int[] tenantFilter) {
		this.tenantFilter = tenantFilter;
	}

	public Granularity getGranularity() {
		return granularity;
	}

	public void setGranularity(Granularity granularity) {
		this.granularity = granularity;
	}
	
	public static ContentStoreUtilizationConfiguration parse(TenantRegistry registry, String xml) throws CMException {
		ContentStoreUtilizationConfiguration config = new ContentStoreUtilizationConfiguration();
		XMLElement root = CMXMLUtils.convertXMLString2XMLElement(xml).getChild(0);
		config.setFilePerTenant(root.getOptionalChildBooleanValueWithName("filePerTenant", false));
		parseTenantFilter(registry, config, root);
		parseGranularity(config, root);
		return config;
	}

	private static void parseGranularity(ContentStoreUtilizationConfiguration config, XMLElement root) throws CMException {
		Granularity granularity = Granularity.classesPerTenant;
		String granularityString = root.getOptionalChildValueWithName("granularity");
		// A missing or empty value keeps classesPerTenant.
		if (granularityString != null && !granularityString.isEmpty()) {
			try {
				granularity = Granularity.valueOf(granularityString);
			} catch(IllegalArgumentException e) {
				// An unknown granularity name raises cmBadPropValue with the offending text.
				throw new CMException("cmBadPropValue", new CMException.Parm("Value", granularityString));
			}
		}
		config.setGranularity(granularity);
	}

	private static void parseTenantFilter(TenantRegistry registry, ContentStoreUtilizationConfiguration config, XMLElement root) throws CMException {
		int[] result = null;
		XMLElement tenantFilters = root.getOptionalChildWithName("tenantFilter");
		if (tenantFilters != null) {
			Set<String> allTenantIds = new HashSet<>(registry.getTenantIdStrings());
			List<XMLElement> tenantElements = tenantFilters.getChildren();
			if (tenantElements != null && !tenantElements.isEmpty()) {
				Set<String> tenantSet = new HashSet<>();
				for (XMLElement tenantEle:tenantElements) {
					String tenant = tenantEle.value_ == null ? "" : tenantEle.value_;
					// Removing the name from the set of known ids both checks that the tenant
					// exists and ignores repeats. Unknown names are dropped.
					if (allTenantIds.remove(tenant)) {
						tenantSet.add(tenant);
					}
				}
				// If every known tenant was named, the filter stays null, meaning no filtering.
				// For example, with known tenants {a, b}: a filter of {a, b} gives null, {a} gives
				// a's id, and {x} gives an empty array.
				if (!allTenantIds.isEmpty()) {
					result = new int[tenantSet.size()];
					int i = 0;
					for(String tenant:tenantSet) {
						result[i++] = registry.getTenantIdIntFromString(tenant, false);
					}
				}
			}
		}
		config.setTenantFilter(result);
	}	
}
