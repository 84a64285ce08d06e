<?xml version="1.0" encoding="utf-8"?>
<!-- The TOC page: the books and topics of the table of contents as links; books whose items lie in a chunk load it. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="utf-8"/>
<xsl:template match="/">
<html><head><title>Contents</title>
<link rel="stylesheet" type="text/css" href="{tocpage/@style}"/>
<script type="text/javascript" src="{tocpage/@message}"></script>
<script type="text/javascript" src="{tocpage/@proxy}"></script>
<script type="text/javascript" src="{tocpage/@agent}"></script>
</head>
<body><ul class="toc"><xsl:apply-templates select="tocpage/toc/ETN"/></ul></body></html>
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
