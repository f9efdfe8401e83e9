<?xml version="1.0" encoding="UTF-8"?>
<!-- Converts a legacy cd_deployer_conf.xml into deployer-conf.xml. The legacy file is expected in the
     form of deployer-conf.xml already, so it is copied through as it is. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="CD_STORAGE_CONF_URI"/>
    <xsl:template match="@*|node()">
        <xsl:copy>
            <xsl:apply-templates select="@*|node()"/>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
