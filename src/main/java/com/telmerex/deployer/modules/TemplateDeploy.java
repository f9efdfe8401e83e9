/*
 * Deploys templates from the package's "Templates" section through the SectionVisitor base class,
 * which calls processItem for each item in the section. When the package's "Templates" metadata
 * file has an entry for a template key, a new key is built from that entry and deployed in place
 * of the bare key; otherwise the bare key is used. processTemplate is protected so a subclass can
 * change how the chosen key and file are stored.
 */
package com.telmerex.deployer.modules;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.DeploymentHandler;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.Processor;
import com.telmerex.deployer.SectionVisitor;
import com.telmerex.transport.transportpackage.MetaData;
import com.telmerex.transport.transportpackage.MetaDataFile;
import com.telmerex.transport.transportpackage.Section;
import com.telmerex.transport.transportpackage.Template;
import com.telmerex.transport.transportpackage.TemplateKey;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.TCDURI;

import java.io.File;

public class TemplateDeploy extends SectionVisitor {
    public TemplateDeploy(Configuration config) throws ConfigurationException {
        super(config);
    }

    @Deprecated
    public TemplateDeploy(Configuration config, Processor processor) throws ConfigurationException {
        this(config);
    }

    @Override
    protected String getRootSectionName() {
        return "Templates";
    }

    @Override
    protected boolean setup() {
        return true;
    }

    @Override
    protected void processItem(Object item, Section currentSection) throws ProcessingException {
        if (item instanceof TemplateKey) {
            TransportPackage currentPackage = this.getCurrentTransportPackage();

            TemplateKey realTemplateKey;
            TemplateKey templateKey = (TemplateKey)item;
            // The path parts are joined as plain strings, so the location and relative path must
            // already end with a separator.
            File templateFile = new File(currentPackage.getLocationPath() + currentSection.getRelativePath() + templateKey.getName());
            MetaData templateMetaData = currentPackage.getProcessorInstructions().getMetaData("Templates");
            MetaDataFile<TemplateKey, Template> templateMetaFile = currentPackage.getMetaData("Templates", templateMetaData.getName());
            if (templateMetaFile != null) {
                Template tpTemplate = templateMetaFile.getMetaData(templateKey);
                if (tpTemplate != null) {
                    // The name and dynamic flag come from the section's key, while the other
                    // details come from the metadata entry.
                    realTemplateKey = new TemplateKey(tpTemplate, templateKey.getName(), templateKey.isDynamic());
                } else {
                    realTemplateKey = templateKey;
                }
            } else {
                realTemplateKey = templateKey;
            }

            this.processTemplate(realTemplateKey, templateFile);
        }

    }

    protected void processTemplate(TemplateKey templateKey, File templateFile) throws ProcessingException {
        try {
            // Keeps the publication and item ids of the key's URI but uses a fixed type value for
            // templates, unlike the fixed value used for taxonomies.
            TCDURI templateURI = new TCDURI(templateKey.getId().getPublicationId(), 160L, templateKey.getId().getItemId());
            DeploymentHandler.deploy(templateURI, templateKey, templateFile, this.getBinaryStorage().fileReader(), this.getBinaryStorage().fileWriter());
        } catch (StorageException e) {
            throw new ProcessingException("Could not deploy template " + templateKey, e);
        }
    }
}
