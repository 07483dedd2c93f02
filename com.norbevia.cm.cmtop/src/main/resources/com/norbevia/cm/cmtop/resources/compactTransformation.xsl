<?xml version="1.0" encoding="UTF-8"?>
<!-- PerfReport response (the whole SOAP envelope or its PerfReportResponse) as one compact HTML
     table: a row per entry with the figures of the reported period and of the total. Counters
     only have a Count; measures also have Value, Min, Max, Avg, Std and Pct. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/">
    <xsl:variable name="report" select="//*[local-name()='PerfReportResponse']"/>
    <html>
      <head>
        <style>table { border-collapse: collapse; font-size: small } th, td { border: 1px solid #999; padding: 1px 4px } td { text-align: right } td.name { text-align: left }</style>
      </head>
      <body>
        <p><xsl:value-of select="$report/Timestamp"/></p>
        <xsl:for-each select="$report/Message">
          <p><xsl:value-of select="."/></p>
        </xsl:for-each>
        <table>
          <tr>
            <th rowspan="2">Entry</th>
            <th colspan="7"><xsl:value-of select="local-name($report/entry/*[self::LastPeriod or self::ThisPeriod])"/></th>
            <th colspan="7">Total</th>
          </tr>
          <tr>
            <xsl:call-template name="figureHeaders"/>
            <xsl:call-template name="figureHeaders"/>
          </tr>
          <xsl:for-each select="$report/entry">
            <xsl:sort select="@name"/>
            <tr>
              <td class="name" title="{Description}"><xsl:value-of select="@name"/></td>
              <xsl:apply-templates select="LastPeriod|ThisPeriod"/>
              <xsl:apply-templates select="Total"/>
            </tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>

  <xsl:template name="figureHeaders">
    <th>Count</th><th>Value</th><th>Min</th><th>Max</th><th>Avg</th><th>Std</th><th>Pct</th>
  </xsl:template>

  <!-- the figures of one period; a counter leaves all but Count empty -->
  <xsl:template match="LastPeriod|ThisPeriod|Total">
    <td><xsl:value-of select="Count"/></td>
    <td><xsl:value-of select="Value"/></td>
    <td><xsl:value-of select="Min"/></td>
    <td><xsl:value-of select="Max"/></td>
    <td><xsl:value-of select="Avg"/></td>
    <td><xsl:value-of select="Std"/></td>
    <td><xsl:value-of select="Pct"/></td>
  </xsl:template>
</xsl:stylesheet>
