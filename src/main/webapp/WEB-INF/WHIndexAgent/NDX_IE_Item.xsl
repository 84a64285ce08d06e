<?xml version="1.0" encoding="utf-8"?>
<!-- One index keyword (DIV K=key L=level N0/H0, N1/H1 ... = topic names and URLs) as a list item with its topic links. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="xml" omit-xml-declaration="yes" encoding="utf-8"/>
<xsl:template match="DIV">
<li class="ndxkey" data-level="{@L}"><span class="key"><xsl:value-of select="."/></span>
<xsl:for-each select="@*[starts-with(name(), 'N')]">
<xsl:variable name="n" select="substring(name(), 2)"/>
<a class="topic" href="{../@*[name() = concat('H', $n)]}"><xsl:value-of select="."/></a>
</xsl:for-each></li>
</xsl:template>
</xsl:stylesheet>
