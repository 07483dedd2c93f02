<?xml version="1.0" encoding="UTF-8"?>
<!-- Upgrade template of analysis specifications (ANSUpgrade, named by cLibName in
     WEB-INF/cm/plugins/config/ans.xml): the general migration carries the specification over as
     it is, without an XML declaration. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" encoding="UTF-8" omit-xml-declaration="yes"/>

	<xsl:template match="@*|node()">
		<xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
	</xsl:template>
</xsl:stylesheet>
