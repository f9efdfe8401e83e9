/*
 * Undeploys each component presentation named by a ComponentPresentationKey argument in the
 * package's processor instructions; other arguments are ignored. For each key it rebuilds the
 * presentation URI from the component item id, the template item id and the same type constant
 * that deploy uses, then calls DeploymentHandler.undeploy. The first storage failure stops the
 * loop and is wrapped in a ProcessingException.
 */
package com.telmerex.deployer.modules;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.DeploymentHandler;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.Processor;
import com.telmerex.transport.transportpackage.ComponentPresentationKey;
import com.telmerex.transport.transportpackage.ProcessorInstructions;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.TCDURI;

import java.util.Iterator;

public class ComponentPresentationUndeploy extends com.telmerex.deployer.Module {

	public ComponentPresentationUndeploy(Configuration config) throws ConfigurationException {
		super(config);
	}

	/**
	 * The processor argument is ignored.
	 */
	@Deprecated
	public ComponentPresentationUndeploy(Configuration config, Processor processor) throws ConfigurationException {
		this(config);
	}

	@Override
	public void process(TransportPackage data) throws ProcessingException {
		ProcessorInstructions instructions = data.getProcessorInstructions();
		try {
			Iterator iterator = instructions.getArguments();
			while (iterator.hasNext()) {
				Object argument = iterator.next();
				if (argument instanceof ComponentPresentationKey) {
					ComponentPresentationKey key = (ComponentPresentationKey) argument;
					// This must match the id order in ComponentPresentationDeploy: component
					// first, then template.
					long[] ids = new long[]{
							key.getComponentKey().getId().getItemId(),
							key.getTemplateKey().getId().getItemId()
					};
					DeploymentHandler.undeploy(
							new TCDURI(
									key.getComponentKey().getId().getPublicationId(),
									73014444080L,
									ids
							)
					);
				}
			}
		} catch (StorageException e) {
			throw new ProcessingException("Could not undeploy component presentation", e);
		}

	}
}
