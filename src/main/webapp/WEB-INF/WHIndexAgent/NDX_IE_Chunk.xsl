<?xml version="1.0" encoding="utf-8"?>
<!-- A chunk of index keywords with their topics. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="utf-8"/>
<xsl:template match="/ndxchunk">
<ul class="ndx" data-chunk="{@index}"><xsl:copy-of select="*"/></ul>
</xsl:template>
</xsl:stylesheet>
