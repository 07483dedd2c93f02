<?xml version="1.0" encoding="UTF-8"?>
<!-- Merges the answer of the MUN conversion into an analysis specification (ANSUpgrade): the
     answer, appended by the upgrade as the last child of the specification's root, lists
     <member mun="old MUN" replacement="new MUN"/>; each attribute value or text equal to an old
     MUN becomes its replacement, and the answer itself is left out. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" encoding="UTF-8" omit-xml-declaration="yes"/>

	<xsl:key name="member" match="/*/*/members/member" use="@mun"/>

	<xsl:template match="/*/*[members/member/@mun]"/>

	<xsl:template match="@*">
		<xsl:variable name="member" select="key('member', .)"/>
		<xsl:choose>
			<xsl:when test="$member">
				<xsl:attribute name="{name()}" namespace="{namespace-uri()}"><xsl:value-of select="$member/@replacement"/></xsl:attribute>
			</xsl:when>
			<xsl:otherwise><xsl:copy/></xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<xsl:template match="text()">
		<xsl:variable name="member" select="key('member', .)"/>
		<xsl:choose>
			<xsl:when test="$member"><xsl:value-of select="$member/@replacement"/></xsl:when>
			<xsl:otherwise><xsl:copy/></xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<xsl:template match="*|comment()|processing-instruction()">
		<xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
	</xsl:template>
</xsl:stylesheet>
