<?xml version="1.0" encoding="utf-8"?>
<!-- The search page: the question form and, once posted, the results (page type 1 instructions, 2 no results). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="utf-8"/>
<xsl:template match="/nlspage">
<html><head><title>Search</title>
<link rel="stylesheet" type="text/css" href="{@style}"/>
<script type="text/javascript" src="{@agent}"></script>
</head><body>
<form method="post"><label><xsl:value-of select="@prompt"/>
<input type="text" name="quesn" value="&lt;%=strQuestion%&gt;"/></label>
<input type="hidden" name="oldquesn" value="&lt;%=strQuestion%&gt;"/>
<input type="submit" value="{@goText}" title="{@goHint}"/></form>
<xsl:choose>
<xsl:when test="@type = 1"><p><xsl:value-of select="@instruct"/></p></xsl:when>
<xsl:when test="@type = 2"><p><xsl:value-of select="@empty"/></p></xsl:when>
<xsl:otherwise><p class="synonyms">&lt;%=strSyn%&gt;</p><ol class="results">&lt;%=strResults%&gt;</ol></xsl:otherwise>
</xsl:choose>
</body></html>
</xsl:template>
</xsl:stylesheet>
