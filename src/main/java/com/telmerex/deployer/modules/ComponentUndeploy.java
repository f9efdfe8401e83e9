/*
 * Undeploys the components named in the package instructions. It keeps only items of component
 * type and collects their CMURIs, dropping any that are absent. It then loads each one's stored
 * metadata through an item DAO for the package's publication. For a multimedia component it first
 * removes the binary URI, then the component URI; components not found in storage are skipped.
 * Missing package instructions mean nothing is done, and any exception is logged and rethrown as a
 * ProcessingException.
 */
package com.telmerex.deployer.modules;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.DeploymentHandler;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.storage.ComponentMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.ItemTypeSelector;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.transport.transportpackage.json.Component;
import com.telmerex.transport.transportpackage.json.JsonType;
import com.telmerex.util.CMURI;
import com.telmerex.util.TCDURI;

import java.text.ParseException;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentUndeploy extends com.telmerex.deployer.Module {
	private static final Logger LOG = LoggerFactory.getLogger(ComponentDeploy.class);

	public ComponentUndeploy(Configuration configuration) throws ConfigurationException {
		super(configuration);
	}

	@Override
	public void process(TransportPackage data) throws ProcessingException {
		try {
			com.telmerex.transport.transportpackage.json.Package packageInstructions = data.getPackageInstructions();
			if (packageInstructions == null) {
				return;
			}
			List<CMURI> urisForUndeploy = packageInstructions.getAllItems()
					.filter(item -> {
						try {
							// ParseException cannot leave a lambda, so it is rethrown unchecked
							// and caught by the outer catch.
							return JsonType.COMPONENT.getName().equals(item.getItemType());
						} catch (ParseException e) {
							throw new RuntimeException("Failed to parse item type " + item, e);
						}
					})
					.map(item -> {
						try {
							// The cast relies on every item of component type being a Component
							// instance.
							return ((Component) item).getCMURI().orElse(null);
						} catch (ParseException e) {
							throw new RuntimeException("Failed to parse CMURI " + item, e);
						}
					})
					.filter(Objects::nonNull)
					.toList();

			// The DAO is chosen by the publication in the processor instructions, while each
			// lookup uses the URI's own publication id.
			int publicationId = data.getProcessorInstructions().getPublicationId().getItemId();
			ItemDAO itemMetaDao = (ItemDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.BINARY_META, LocalThreadTransaction.getTransactionId());
			for (CMURI uri : urisForUndeploy) {
				ComponentMeta component = (ComponentMeta) itemMetaDao.findByPrimaryKey(uri.getPublicationId(), uri.getItemId(), ItemTypeSelector.COMPONENT);
				if (component != null) {
					if (component.isMultimedia()) {
						// This uses the same binary type constant as ComponentPresentationDeploy's
						// binary references, but without a variant id.
						DeploymentHandler.undeploy(new TCDURI(uri.getPublicationId(), 481036337168L, uri.getItemId()));
					}
					DeploymentHandler.undeploy(new TCDURI(uri.getPublicationId(), 206158430224L, uri.getItemId()), false);
				}
			}
		} catch (Exception e) {
			LOG.error("Could not undeploy component", e);
			throw new ProcessingException("Could not undeploy component", e);
		}
	}
}
