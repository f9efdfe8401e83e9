/*
 * Deploys every Publication found among the processor-instruction arguments and ignores all other
 * arguments. Each one is copied field by field into a storage Publication and tagged with the
 * namespace id from NamespaceService. It is then stored through DeploymentHandler under the URI
 * (0, 1L, item id), using the package's binary storage reader and writer. A StorageException stops
 * the loop, so the arguments after the failing one are not deployed.
 */
package com.telmerex.deployer.modules;

import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorage;
import com.jaldeza.delivery.spring.provider.ApplicationContextBeanProvider;
import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.DeploymentHandler;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.Processor;
import com.telmerex.storage.namespace.NamespaceService;
import com.telmerex.transport.transportpackage.ProcessorInstructions;
import com.telmerex.transport.transportpackage.Publication;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.TCDURI;

import java.util.Iterator;

/**
 * A publication deployer module, this class will deploy all publications which are passed in
 * the processor instructions of the transport package.
 * <p/>
 * Processor Instructions to register for:
 * <ul>
 * <li>{@link Publication}
 * </ul>
 *
 * @see com.telmerex.transport.transportpackage.MetaData
 * @see com.telmerex.deployer.Module#process
 */
public class PublicationDeploy extends com.telmerex.deployer.Module {
    /**
     * Resolved once in the constructor and shared by every publication this instance deploys.
     */
    private NamespaceService namespaceService;

    public PublicationDeploy(Configuration config) throws ConfigurationException {
        super(config);
        namespaceService = ApplicationContextBeanProvider
                .getBean(
                        NamespaceService.class,
                        new NamespaceService()
                );
    }

    /**
     * Constructs the PublicationDeploy module.
     *
     * @param config    the configuration
     * @param processor the processor
     */
    @Deprecated
    public PublicationDeploy(Configuration config, Processor processor) throws ConfigurationException {
        // The processor argument is ignored; only the configuration is used.
        this(config);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void process(TransportPackage data) throws ProcessingException {
        ProcessorInstructions instructions = data.getProcessorInstructions();
        try {
            for (Iterator iter = instructions.getArguments(); iter.hasNext();) {
                Object argument = iter.next();
                if (argument instanceof Publication tpPublication) {
                    com.telmerex.storage.Publication publication = new com.telmerex.storage.Publication();
                    publication.setNamespaceId(namespaceService.getBaseNamespaceIdFromConfiguration());
                    // Both the publication id and the item id take the publication's item id, so
                    // item id 5 gives 5 for each.
                    publication.setPublicationId(tpPublication.getPublicationId().getItemId());
                    publication.setItemId(tpPublication.getPublicationId().getItemId());
                    publication.setKey(tpPublication.getKey());
                    publication.setMultimediaPath(tpPublication.getMultimediaPath());
                    publication.setMultimediaUrl(tpPublication.getMultimediaUrl());
                    publication.setPublicationPath(tpPublication.getPublicationPath());
                    publication.setPublicationUrl(tpPublication.getPublicationUrl());
                    publication.setTitle(tpPublication.getTitle());
                    // The same title fills both the title and the publication title.
                    publication.setPublicationTitle(tpPublication.getTitle());

                    // Matches the URI PublicationUndeploy removes, publication id 0, 1L and the
                    // item id, so deploy and undeploy address the same record.
                    TCDURI uri = new TCDURI(0, 1L, publication.getPublicationId());
                    // The package's binary storage must be a BinaryStorage, or this cast throws
                    // ClassCastException.
                    BinaryStorage storage = (BinaryStorage)data.getBinaryStorage();
                    DeploymentHandler
                            .deploy(uri, publication, storage.fileReader(), storage.fileWriter());
                }
            }
        } catch (StorageException e) {
            // Any storage failure aborts the loop, so later publications in the same package are
            // not deployed.
            throw new ProcessingException("Could not deploy publication", e);
        }
    }
}
