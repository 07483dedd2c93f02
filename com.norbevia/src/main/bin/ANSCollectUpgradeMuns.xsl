<?xml version="1.0" encoding="UTF-8"?>
<!-- Collects the member unique names (MUNs) of an analysis specification that the MUN conversion
     is asked about (ANSUpgrade, specifications older than schema 0.105): every attribute value or
     text holding a member reference (->:), in document order, as the request
     <upgradeMembers><members><member>MUN</member>...</members></upgradeMembers>. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" encoding="UTF-8" omit-xml-declaration="yes"/>

	<xsl:template match="/">
		<upgradeMembers>
			<members>
				<xsl:for-each select="//@*[contains(., '-&gt;:')] | //text()[contains(., '-&gt;:')]">
					<member><xsl:value-of select="."/></member>
				</xsl:for-each>
			</members>
		</upgradeMembers>
	</xsl:template>
</xsl:stylesheet>
