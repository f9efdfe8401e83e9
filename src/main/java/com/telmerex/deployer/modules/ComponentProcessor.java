/*
 * Deploys every JSON component listed in the package instructions. For each one it reads the
 * component file from binary storage and parses it with Jackson. If the package carries the file
 * of that component's schema, it attaches the schema JSON. It then deploys the component under its
 * component URI and registers a component-to-schema reference worker on the thread's current
 * transaction. A failure on one component stops the loop, so the remaining components are not
 * deployed.
 */
package com.telmerex.deployer.modules;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorage;
import com.telmerex.deployer.DeploymentHandler;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.storage.deploy.workers.ReferenceEntryWorker;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.transport.transportpackage.json.Component;
import com.telmerex.transport.transportpackage.json.SchemaItem;
import com.telmerex.util.CMURI;
import com.telmerex.util.TCDURI;
import com.telmerex.util.TCMURI;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class ComponentProcessor {

	/**
	 * A single shared Jackson mapper, which is safe to share once configured.
	 */
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	public void process(BinaryStorage binaryStorage, TransportPackage data, String transactionId) throws ProcessingException {
		for (Component component : data.getPackageInstructions().getComponents()) {
			// The path is location + path + separator + file name, e.g. "/pkg/" + "comps" + "/" +
			// "c1.json" gives "/pkg/comps/c1.json".
			String schemaPath = data.getLocationPath() + component.getPath() + File.separator + component.getFileName();
			try {
				Optional<InputStream> fileStream = binaryStorage.get(new File(schemaPath));
				// A missing file is thrown unchecked, then caught below and wrapped.
				if (!fileStream.isPresent()) {
					throw new RuntimeException("Component FileNotFound: " + schemaPath);
				}

				Component fullComponent = OBJECT_MAPPER.readValue(fileStream.get(), Component.class);
				String componentSchemaPath = getComponentSchemaPath(fullComponent, data);

				if (componentSchemaPath != null) {
					Optional<InputStream> schemaFileStream = binaryStorage.get(new File(componentSchemaPath));
					// A missing schema file is not an error; the component is then deployed
					// without schema content.
					if (schemaFileStream.isPresent()) {
						fullComponent.setSchemaContent(OBJECT_MAPPER.readValue(schemaFileStream.get(), JsonNode.class));
					}
				}

				CMURI componentId = component.getId();
				TCDURI itemURI = new TCDURI(
						componentId.getPublicationId(), 206158430224L, componentId.getItemId());
				// No references are passed to deploy; the schema link is recorded separately as a
				// transaction worker below.
				Set<TCDURI> references = null;
				DeploymentHandler.deploy(itemURI, fullComponent, references, binaryStorage.fileReader(), binaryStorage.fileWriter());

				TransactionLog transaction = LocalThreadTransaction.get();

				// The worker is added after deploy, within the transaction bound to the current
				// thread.
				if (fullComponent.getSchema() != null) {
					TCDURI target = new TCDURI(
							new TCMURI(fullComponent.getSchema().getId())
					);
					transaction.addTransactionWorker(
							new ReferenceEntryWorker(itemURI, Collections.singleton(target), transactionId));
				}
			} catch (Exception e) {
				throw new ProcessingException("Failed to parse schema " + schemaPath, e);
			}
		}
	}

	/**
	 * Returns null when the package lists no schemas, when the component has no schema, or when no
	 * listed schema has a matching id. If several match, the first one wins.
	 */
	private static String getComponentSchemaPath(Component component, TransportPackage data) {
		List<SchemaItem> schemaItems = data.getPackageInstructions().getSchemas();
		if (schemaItems == null || schemaItems.isEmpty() || component.getSchema() == null) {
			return null;
		}
		SchemaItem schemaItem = schemaItems.stream()
				.filter(x -> x.getId().equals(component.getSchema().getId()))
				.findFirst().orElse(null);
		if (schemaItem == null) {
			return null;
		}
		return data.getLocationPath() + schemaItem.getPath() + File.separator + schemaItem.getFileName();
	}

}
