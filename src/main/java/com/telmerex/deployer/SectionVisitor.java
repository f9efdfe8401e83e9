package com.telmerex.deployer;

import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorageBase;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.transport.transportpackage.MetaKey;
import com.telmerex.transport.transportpackage.Section;
import com.telmerex.transport.transportpackage.TransportPackage;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class that can be used to "visit" each section and item in a transport package and
 * perform some action. 
 *
 */

public abstract class SectionVisitor extends com.telmerex.deployer.Module {
    private static final Logger LOG = LoggerFactory.getLogger(SectionVisitor.class);

    private TransportPackage currentTransportPackage = null;

    private BinaryStorageBase binaryStorage;

    private TransformerStorage transformerStorage;

    /**
     * SectionVisitor Constructor
     * @param config
     * @throws ConfigurationException
     */
    public SectionVisitor(Configuration config) throws ConfigurationException {
        super(config);
    }
    
    /**
     * Visits each section and item below the root section.
     * @param transportPackage
     */
    @Override
    public void process(TransportPackage transportPackage) throws ProcessingException {
        // These fields are replaced on every call, so the getters always reflect the package
        // passed to the latest process().
        currentTransportPackage = transportPackage;
        this.binaryStorage = transportPackage.getBinaryStorage();
        // A fresh TransformerStorage per package, wrapping that package's binary storage.
        this.transformerStorage = new TransformerStorage(this.binaryStorage);
        // Look up the root section of the processor instructions
        Section rootSection = transportPackage.getProcessorInstructions().getSection(getRootSectionName());
        // setup() is called even when the root section is missing. If it returns false, nothing is
        // visited, but the fields above are already set.
        if (!setup() || rootSection == null) {
            return;
        }
        processSection(rootSection);
    }

    /**
     * @return The "root" section name to begin visiting at.  This name
     * indicates the section where processing should begin.
     */
    abstract protected String getRootSectionName();
    
    /**
     * Setup instructions to perform before any items are processed.
     * @return true if setup was successful and processing
     * should continue.
     */
    abstract protected boolean setup();

    /**
     * Recursive method used to visit each Section.
     * @param section
     */
    protected void processSection(Section section) throws ProcessingException {
        LOG.debug("Processing section {}", section.getName());
        // Depth-first: a section's file items are all processed before any of its subsections.
        // Recursion depth equals section nesting depth.
        for (java.util.Iterator<MetaKey> iterator = section.getFileItems(); iterator.hasNext(); ) {
            MetaKey item = iterator.next();
            // Each item is a MetaKey, though processItem declares it as Object.
            processItem(item, section);
        }

        for(Section subsection : section.getSubSections()) {
            processSection(subsection);
        }
    }

    /**
     * Process a item in a section.
     * @param item
     * @param section
     */
    abstract protected void processItem(Object item, Section section) throws ProcessingException;
    
    /**
     * @return The Current Transport Package
     */
    public TransportPackage getCurrentTransportPackage() {
        return currentTransportPackage;
    }

    public BinaryStorageBase getBinaryStorage() {
        return binaryStorage;
    }

    public TransformerStorage getTransformerStorage() {
        return this.transformerStorage;
    }
}
