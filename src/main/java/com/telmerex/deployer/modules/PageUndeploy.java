package com.telmerex.deployer.modules;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.DeploymentHandler;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.Processor;
import com.telmerex.transport.transportpackage.PageKey;
import com.telmerex.transport.transportpackage.ProcessorInstructions;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.TCDURI;

import java.util.Iterator;

/**
 * A page undeployer module, this class will deal with undeploying pages.
 * <p/>
 * Processor Instructions to register for:
 * <ul>
 * <li>{@link PageKey}
 * </ul>
 *
 * @see com.telmerex.transport.transportpackage.MetaData
 * @see com.telmerex.deployer.Module#process
 */
public class PageUndeploy extends com.telmerex.deployer.Module {
    /**
     * Removes every page whose PageKey appears in the processor instructions; other arguments are
     * ignored.
     */
    public PageUndeploy(Configuration config) throws ConfigurationException {
        super(config);
    }

    /**
     * Constructs the PageUndeploy module.
     *
     * @param config    the configuration
     * @param processor the processor
     */
    @Deprecated
    public PageUndeploy(Configuration config, Processor processor) throws ConfigurationException {
        this(config);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void process(TransportPackage data) throws ProcessingException {
        ProcessorInstructions instructions = data.getProcessorInstructions();
        try {
            // The first StorageException ends the loop, so keys after a failing one are not
            // undeployed.
            for (Iterator iter = instructions.getArguments(); iter.hasNext();) {
                Object argument = iter.next();
                if (argument instanceof PageKey key) {
                    // Uses the same type value as PageDeploy, so the URI matches the one the page
                    // was deployed under.
                    DeploymentHandler
                            .undeploy(new TCDURI(key.getId().getPublicationId(), 1168231104576L, key.getId().getItemId()));
                }
            }
        } catch (StorageException e) {
            throw new ProcessingException("Could not undeploy page", e);
        }
    }
}
