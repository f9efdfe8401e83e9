/*
 * Removes deployed taxonomies: each TaxonomyKey among the package's processor-instruction
 * arguments is turned into the id that TaxonomyDeploy stores taxonomies under and handed to
 * DeploymentHandler.undeploy, while arguments of any other type are ignored.
 */
package com.telmerex.deployer.modules;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.DeploymentHandler;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.Processor;
import com.telmerex.transport.transportpackage.ProcessorInstructions;
import com.telmerex.transport.transportpackage.TaxonomyKey;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.TCDURI;
import com.telmerex.util.TCMURI;

import java.util.Iterator;

public class TaxonomyUndeploy extends com.telmerex.deployer.Module {
    public TaxonomyUndeploy(Configuration config) throws ConfigurationException {
        super(config);
    }

    @Deprecated
    public TaxonomyUndeploy(Configuration config, Processor processor) throws ConfigurationException {
        this(config);
    }

    @Override
    public void process(TransportPackage data) throws ProcessingException {
        ProcessorInstructions instructions = data.getProcessorInstructions();
        Iterator iterator = instructions.getArguments();

        while(iterator.hasNext()) {
            Object argument = iterator.next();
            if (argument instanceof TaxonomyKey) {
                TaxonomyKey transportItem = (TaxonomyKey)argument;
                TCMURI itemURI = transportItem.getId();
                // Must match the id built in TaxonomyDeploy, same publication and item ids and the
                // same fixed type value, or the undeploy would target a different item.
                TCDURI taxonomyURI = new TCDURI(itemURI.getPublicationId(), 281474976710720L, itemURI.getItemId());

                try {
                    DeploymentHandler.undeploy(taxonomyURI);
                } catch (StorageException e) {
                    // The first storage failure stops the loop, so taxonomies earlier in the
                    // argument list stay removed and later ones are left deployed.
                    throw new ProcessingException("Could not undeploy Taxonomy: " + itemURI.toString(), e);
                }
            }
        }

    }
}
