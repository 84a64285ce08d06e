<?xml version="1.0" encoding="utf-8"?>
<!-- The dialog in which a reader picks one of the topics of a keyword. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="utf-8"/>
<xsl:template match="/ndxpickup">
<html><head><title><xsl:value-of select="@title"/></title>
<link rel="stylesheet" type="text/css" href="{@style}"/></head>
<body><p><xsl:value-of select="@label"/></p><select id="topics" size="8"></select>
<p class="error" hidden="hidden"><xsl:value-of select="@error"/></p>
<button id="display"><xsl:value-of select="@display"/></button> <button id="cancel"><xsl:value-of select="@cancel"/></button>
</body></html>
</xsl:template>
</xsl:stylesheet>
