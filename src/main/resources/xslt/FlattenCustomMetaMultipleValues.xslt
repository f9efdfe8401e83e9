<?xml version="1.0" encoding="UTF-8"?>
<!-- Schema item to a flat list of its fields, read by SAXSchemaReader: one Field per named XSD
     element with its type (xsd:string when none is given); a field that may repeat is typed as a
     list of that type. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" encoding="UTF-8"/>

    <xsl:template match="/">
        <Fields>
            <xsl:for-each select="//*[local-name()='element'][@name]">
                <xsl:variable name="type">
                    <xsl:choose>
                        <xsl:when test="@type"><xsl:value-of select="@type"/></xsl:when>
                        <xsl:otherwise>xsd:string</xsl:otherwise>
                    </xsl:choose>
                </xsl:variable>
                <Field name="{@name}">
                    <xsl:attribute name="type">
                        <xsl:choose>
                            <xsl:when test="@maxOccurs and @maxOccurs != '1'">list:<xsl:value-of select="$type"/></xsl:when>
                            <xsl:otherwise><xsl:value-of select="$type"/></xsl:otherwise>
                        </xsl:choose>
                    </xsl:attribute>
                </Field>
            </xsl:for-each>
        </Fields>
    </xsl:template>
</xsl:stylesheet>
