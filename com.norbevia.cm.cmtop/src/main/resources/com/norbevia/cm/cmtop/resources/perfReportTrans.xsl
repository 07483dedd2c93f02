<?xml version="1.0" encoding="UTF-8"?>
<!-- PerfReport response (the whole SOAP envelope or its PerfReportResponse) as HTML tables: one
     for the counters (entries without a Type), one for the measures with a row for the reported
     period and a row for the total of each. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/">
    <xsl:variable name="report" select="//*[local-name()='PerfReportResponse']"/>
    <html>
      <head>
        <style>table { border-collapse: collapse; font-size: small; margin-bottom: 1em } th, td { border: 1px solid #999; padding: 1px 4px; text-align: left } td.n { text-align: right }</style>
      </head>
      <body>
        <p><xsl:value-of select="$report/Timestamp"/></p>
        <xsl:for-each select="$report/Message">
          <p><xsl:value-of select="."/></p>
        </xsl:for-each>
        <xsl:if test="$report/entry[not(Type)]">
          <table>
            <caption>Counters</caption>
            <tr>
              <th>Entry</th><th>Description</th>
              <th><xsl:value-of select="local-name($report/entry/*[self::LastPeriod or self::ThisPeriod])"/></th>
              <th>Total</th>
            </tr>
            <xsl:for-each select="$report/entry[not(Type)]">
              <xsl:sort select="@name"/>
              <tr>
                <td><xsl:value-of select="@name"/></td>
                <td><xsl:value-of select="Description"/></td>
                <td class="n"><xsl:value-of select="LastPeriod/Count|ThisPeriod/Count"/></td>
                <td class="n"><xsl:value-of select="Total/Count"/></td>
              </tr>
            </xsl:for-each>
          </table>
        </xsl:if>
        <xsl:if test="$report/entry[Type]">
          <table>
            <caption>Measures</caption>
            <tr>
              <th>Entry</th><th>Description</th><th>Type</th><th>Period</th>
              <th>Count</th><th>Value</th><th>Min</th><th>Max</th><th>Avg</th><th>Std</th><th>Pct</th>
            </tr>
            <xsl:for-each select="$report/entry[Type]">
              <xsl:sort select="@name"/>
              <tr>
                <td rowspan="2"><xsl:value-of select="@name"/></td>
                <td rowspan="2"><xsl:value-of select="Description"/></td>
                <td rowspan="2"><xsl:value-of select="Type"/></td>
                <xsl:apply-templates select="LastPeriod|ThisPeriod"/>
              </tr>
              <tr>
                <xsl:apply-templates select="Total"/>
              </tr>
            </xsl:for-each>
          </table>
        </xsl:if>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="LastPeriod|ThisPeriod|Total">
    <td><xsl:value-of select="local-name()"/></td>
    <td class="n"><xsl:value-of select="Count"/></td>
    <td class="n"><xsl:value-of select="Value"/></td>
    <td class="n"><xsl:value-of select="Min"/></td>
    <td class="n"><xsl:value-of select="Max"/></td>
    <td class="n"><xsl:value-of select="Avg"/></td>
    <td class="n"><xsl:value-of select="Std"/></td>
    <td class="n"><xsl:value-of select="Pct"/></td>
  </xsl:template>
</xsl:stylesheet>
