/*
 * Removes the structure groups named in the package's processor arguments. Each StructureGroupKey
 * with a non-null id whose TCMURI item type is 4 is undeployed through DeploymentHandler. The
 * first storage failure stops the loop and is rethrown as ProcessingException.
 */
package com.telmerex.deployer.modules;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.DeploymentHandler;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.Processor;
import com.telmerex.transport.transportpackage.ProcessorInstructions;
import com.telmerex.transport.transportpackage.StructureGroupKey;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.TCDURI;
import com.telmerex.util.TCMURI;

import java.util.Iterator;

public class StructureGroupUndeploy extends com.telmerex.deployer.Module {
  public StructureGroupUndeploy(Configuration config) throws ConfigurationException {
    super(config);
  }

  /**
   * The processor argument is ignored; this delegates to the single-argument constructor.
   */
  @Deprecated
  public StructureGroupUndeploy(Configuration config, Processor processor) throws ConfigurationException {
    this(config);
  }

  public void process(TransportPackage data) throws ProcessingException {
    ProcessorInstructions instructions = data.getProcessorInstructions();

    try {
      Iterator iterator = instructions.getArguments();
      while (iterator.hasNext()) {
        Object argument = iterator.next();
        if (argument instanceof StructureGroupKey && ((StructureGroupKey)argument).getId() != null) {
          TCMURI itemURI = ((StructureGroupKey)argument).getId();
          // Keys with any other item type are passed over without a log.
          if (4 == itemURI.getItemType()) {
            DeploymentHandler.undeploy(new TCDURI(itemURI));
          }
        }
      }
    } catch (StorageException e) {
      throw new ProcessingException("Could not undeploy structure group", e);
    }
  }
}
