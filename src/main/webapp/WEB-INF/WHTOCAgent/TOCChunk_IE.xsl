<?xml version="1.0" encoding="utf-8"?>
<!-- A TOC chunk: the books and topics below one book, as a list. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="utf-8"/>
<xsl:template match="/">
<ul class="toc"><xsl:apply-templates select="*/toc/ETN"/></ul>
</xsl:template>
<xsl:template match="ETN[@nodeType='leaf']">
<li><a href="{@url}" target="{@frame}" title="{@comment}"><img src="{/*/images/@page}" alt=""/><xsl:value-of select="@title"/></a></li>
</xsl:template>
<xsl:template match="ETN">
<li class="book" data-tocpath="{@tocPath}" data-chunk="{@nodeType='coll'}"><img src="{/*/images/@closedBook}" alt=""/>
<xsl:choose><xsl:when test="@url != ''"><a href="{@url}" target="{@frame}"><xsl:value-of select="@title"/></a></xsl:when>
<xsl:otherwise><xsl:value-of select="@title"/></xsl:otherwise></xsl:choose>
<ul><xsl:apply-templates select="ETN"/></ul></li>
</xsl:template>
</xsl:stylesheet>
