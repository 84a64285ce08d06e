<?xml version="1.0" encoding="utf-8"?>
<!-- The default reports page: each report, linked once for each area the user may see reports of. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" omit-xml-declaration="yes" encoding="utf-8"/>
<xsl:template match="/reports">
<div class="reports"><xsl:for-each select="area"><xsl:variable name="area" select="link"/>
<h2><xsl:value-of select="name"/></h2>
<ul><xsl:for-each select="../report"><li><a href="<%=strReportUrl%>{@id}&amp;area={$area}"><xsl:value-of select="@name"/></a></li></xsl:for-each></ul>
</xsl:for-each></div>
</xsl:template>
</xsl:stylesheet>
