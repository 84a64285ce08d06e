<?xml version="1.0" encoding="utf-8"?>
<!-- One search result of the search page: the topic link with its rank and summary. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="utf-8"/>
<xsl:template match="/nlsitem">
<li><img src="&lt;%=strItemImg%&gt;" alt="&lt;%=strItemType%&gt;"/><a href="&lt;%=strItemURL%&gt;" target="&lt;%=strItemFrame%&gt;">&lt;%=strItemTitle%&gt;</a>
<span class="rank">&lt;%=strItemRank%&gt;</span><span class="summary">&lt;%=strItemSummary%&gt;</span></li>
</xsl:template>
</xsl:stylesheet>
