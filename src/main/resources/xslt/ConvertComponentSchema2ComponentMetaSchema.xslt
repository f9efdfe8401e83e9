<?xml version="1.0" encoding="UTF-8"?>
<!-- Schema item (Schema/Data/NamespaceURI and Schema/Data/XSD) to the component meta schema set on
     deployed items: the XSD of the schema, or an empty schema element when it has none. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" encoding="UTF-8"/>

    <xsl:template match="/">
        <xsl:choose>
            <xsl:when test="/*[local-name()='Schema']/*[local-name()='Data']/*[local-name()='XSD']/*">
                <xsl:copy-of select="/*[local-name()='Schema']/*[local-name()='Data']/*[local-name()='XSD']/*[1]"/>
            </xsl:when>
            <xsl:otherwise>
                <schema xmlns="http://www.w3.org/2001/XMLSchema"/>
            </xsl:otherwise>
        </xsl:choose>
    </xsl:template>
</xsl:stylesheet>
