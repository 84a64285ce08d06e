<?xml version="1.0" encoding="utf-8"?>
<!-- The reports as options of a list, each for the requested areas. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" omit-xml-declaration="yes" encoding="utf-8"/>
<xsl:template match="/reports">
<select><xsl:for-each select="report"><option value="<%=strReportUrl%>{@id}{../area}"><xsl:value-of select="@name"/></option></xsl:for-each></select>
</xsl:template>
</xsl:stylesheet>
