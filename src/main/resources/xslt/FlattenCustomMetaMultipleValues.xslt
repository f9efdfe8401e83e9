<?xml version="1.0" encoding="UTF-8"?>
<!-- Schema item to the flat list of its fields that SAXSchemaReader reads: one Field per
     Schema/Data/Fields/Field (nested fields included) with its type; a field that may hold several
     values (Multiple="true") is typed as a list of that type. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" encoding="UTF-8"/>

    <xsl:template match="/">
        <Fields>
            <xsl:for-each select="/Schema/Data/Fields//Field[@Name]">
                <Field name="{@Name}">
                    <xsl:attribute name="type">
                        <xsl:if test="@Multiple = 'true'">list:</xsl:if>
                        <xsl:value-of select="@Type"/>
                    </xsl:attribute>
                </Field>
            </xsl:for-each>
        </Fields>
    </xsl:template>
</xsl:stylesheet>
