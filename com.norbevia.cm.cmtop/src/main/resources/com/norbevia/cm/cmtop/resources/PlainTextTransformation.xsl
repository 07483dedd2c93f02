<?xml version="1.0" encoding="UTF-8"?>
<!-- PerfReport response (the whole SOAP envelope or its PerfReportResponse) as plain text for the
     counters log: the timestamp, then per entry its name and description and a line for the
     reported period and for the total, each figure as Name=value. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>

  <xsl:template match="/">
    <xsl:variable name="report" select="//*[local-name()='PerfReportResponse']"/>
    <xsl:value-of select="$report/Timestamp"/>
    <xsl:text>&#10;</xsl:text>
    <xsl:for-each select="$report/Message">
      <xsl:value-of select="."/>
      <xsl:text>&#10;</xsl:text>
    </xsl:for-each>
    <xsl:for-each select="$report/entry">
      <xsl:sort select="@name"/>
      <xsl:value-of select="@name"/>
      <xsl:text>: </xsl:text>
      <xsl:value-of select="Description"/>
      <xsl:if test="Type">
        <xsl:text> (</xsl:text>
        <xsl:value-of select="Type"/>
        <xsl:text>)</xsl:text>
      </xsl:if>
      <xsl:text>&#10;</xsl:text>
      <xsl:apply-templates select="LastPeriod|ThisPeriod"/>
      <xsl:apply-templates select="Total"/>
    </xsl:for-each>
  </xsl:template>

  <xsl:template match="LastPeriod|ThisPeriod|Total">
    <xsl:text>  </xsl:text>
    <xsl:value-of select="local-name()"/>
    <xsl:text>:</xsl:text>
    <xsl:for-each select="*">
      <xsl:text> </xsl:text>
      <xsl:value-of select="local-name()"/>
      <xsl:text>=</xsl:text>
      <xsl:value-of select="."/>
    </xsl:for-each>
    <xsl:text>&#10;</xsl:text>
  </xsl:template>
</xsl:stylesheet>
