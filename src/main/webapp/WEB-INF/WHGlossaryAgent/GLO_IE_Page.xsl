<?xml version="1.0" encoding="utf-8"?>
<!-- The glossary page: the terms, each with its definition. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="utf-8"/>
<xsl:template match="/glopage">
<html><head><title>Glossary</title>
<link rel="stylesheet" type="text/css" href="{@style}"/>
<script type="text/javascript" src="{@agent}"></script>
</head>
<body><dl class="glossary">
<xsl:for-each select="entries/entry"><dt><xsl:value-of select="@name"/></dt><dd><xsl:value-of select="@value"/></dd></xsl:for-each>
</dl></body></html>
</xsl:template>
</xsl:stylesheet>
