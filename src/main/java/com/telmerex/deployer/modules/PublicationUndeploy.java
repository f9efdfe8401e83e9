package com.telmerex.deployer.modules;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.DeploymentHandler;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.transport.transportpackage.Publication;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.TCDURI;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A publication undeployer module, this class will deal with undeploying publications.
 * <p/>
 * Processor Instructions to register for:
 * <ul>
 * <li>{@link Publication}
 * </ul>
 *
 * @see com.telmerex.transport.transportpackage.MetaData
 * @see com.telmerex.deployer.Module#process
 */
public class PublicationUndeploy extends com.telmerex.deployer.Module {
    public PublicationUndeploy(Configuration config) throws ConfigurationException {
        super(config);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void process(TransportPackage data) throws ProcessingException {
        // Every URI is built before any undeploy runs, so a bad argument fails before anything is
        // removed.
        List<TCDURI> publications = data.getProcessorInstructions()
                .getArgumentsCollection()
                .getArguments()
                .stream()
                .filter(arg -> arg instanceof Publication)
                .map(arg -> (Publication)arg)
                .map(publication -> {
                    int itemId = publication.getPublicationId().getItemId();
                    // Publications are stored under publication id 0 with the publication's item id;
                    // for item id 5 the URI is (0, 1L, 5).
                    return new TCDURI(0, 1L, itemId);
                }).collect(Collectors.toList());
        for (TCDURI uri : publications) {
            try {
                // A StorageException stops the loop, so later publications are not undeployed.
                DeploymentHandler.undeploy(uri);
            } catch (StorageException e) {
                throw new ProcessingException("Could not deploy publication", e);
            }
        }
    }
}
