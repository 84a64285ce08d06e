<?xml version="1.0" encoding="utf-8"?>
<!-- The index page: a keyword box and the list that the agent script fills with chunks of keywords. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="utf-8"/>
<xsl:template match="/ndxpage">
<html><head><title>Index</title>
<link rel="stylesheet" type="text/css" href="{@style}"/>
<script type="text/javascript" src="{@lang}"></script>
<script type="text/javascript" src="{@message}"></script>
<script type="text/javascript" src="{@proxy}"></script>
<script type="text/javascript" src="{@agent}"></script>
</head>
<body data-request="{@request}" data-pickup="{@pickup}" data-chunksize="{@chunkSize}" data-total="{@total}" data-frame="{@frame}">
<label><xsl:value-of select="@prompt"/> <input type="text" id="ndxinput"/></label>
<div id="ndxlist"><xsl:value-of select="@loading"/></div>
</body></html>
</xsl:template>
</xsl:stylesheet>
