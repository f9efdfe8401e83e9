<?xml version="1.0" encoding="UTF-8"?>
<!-- Schema item (Schema/Data with its NamespaceURI and Fields) to the component meta schema set on
     deployed items: its Data element, named MetaSchema, with the schema id. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" encoding="UTF-8"/>

    <xsl:template match="/Schema">
        <MetaSchema SchemaId="{@Id}">
            <xsl:copy-of select="Data/node()"/>
        </MetaSchema>
    </xsl:template>
</xsl:stylesheet>
