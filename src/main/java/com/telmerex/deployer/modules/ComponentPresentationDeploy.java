/*
 * Deploys every component presentation listed in a transport package's ComponentPresentations
 * section. setup loads the package's presentation metadata file and returns false when there is
 * none. processItem then looks up each key's metadata, builds the presentation's file path, and
 * hands both to processComponentPresentation. That method optionally transforms the file and
 * collects reference URIs for the component metadata, binaries, XML template and schema. It then
 * swaps in the full Template from the Templates metadata and passes everything to
 * DeploymentHandler.deploy. setup must run before processItem, because processItem reads the
 * metadata field that setup assigns.
 */
package com.telmerex.deployer.modules;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.DeploymentHandler;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.Processor;
import com.telmerex.deployer.SectionVisitor;
import com.telmerex.transport.transportpackage.BinaryKey;
import com.telmerex.transport.transportpackage.Component;
import com.telmerex.transport.transportpackage.ComponentKey;
import com.telmerex.transport.transportpackage.ComponentPresentation;
import com.telmerex.transport.transportpackage.ComponentPresentation.ComponentPresentationMetaFacade;
import com.telmerex.transport.transportpackage.ComponentPresentationKey;
import com.telmerex.transport.transportpackage.MetaData;
import com.telmerex.transport.transportpackage.MetaDataFile;
import com.telmerex.transport.transportpackage.ProcessorInstructions;
import com.telmerex.transport.transportpackage.Section;
import com.telmerex.transport.transportpackage.Template;
import com.telmerex.transport.transportpackage.TemplateKey;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.TCDURI;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentPresentationDeploy extends SectionVisitor {
	private static final Logger LOG = LoggerFactory.getLogger(ComponentPresentationDeploy.class);

	/**
	 * Assigned by setup for the current package and read by processItem; it stays null until setup
	 * has run.
	 */
	private MetaDataFile<ComponentPresentationKey, ComponentPresentation> componentPresentationMeta;

	public ComponentPresentationDeploy(Configuration config) throws ConfigurationException {
		super(config);
	}

	/**
	 * The processor argument is ignored; construction is the same as with the config-only
	 * constructor.
	 */
	@Deprecated
	public ComponentPresentationDeploy(Configuration config, Processor processor) throws ConfigurationException {
		this(config);
	}

	@Override
	protected boolean setup() {
		TransportPackage transportPackage = getCurrentTransportPackage();
		ProcessorInstructions instructions = transportPackage.getProcessorInstructions();
		// The instructions entry supplies only the name of the metadata file; the next line uses
		// that name to pick the file out of the package.
		MetaData componentPresentationMetaInfo = instructions.getMetaData("ComponentPresentations");
		componentPresentationMeta = transportPackage.getMetaData("ComponentPresentations", componentPresentationMetaInfo.getName());
		if (componentPresentationMeta == null) {
			return false; // Nothing to process.
		}
		return true;
	}

	@Override
	protected String getRootSectionName() {
		return "ComponentPresentations";
	}

	@Override
	protected void processItem(Object item, Section currentSection) throws ProcessingException {
		LOG.debug("ComponentPresentationDeploy.processItem called");
		// Items of any other type are skipped without error.
		if (item instanceof ComponentPresentationKey) {
			ComponentPresentationKey cpKey = (ComponentPresentationKey) item;
			ComponentPresentation componentPresentation = componentPresentationMeta.getMetaData(cpKey);
			// The path is built by plain concatenation, so the location and relative path must
			// already end in a separator: "/pkg/" + "cp/" + "a.xml" gives "/pkg/cp/a.xml".
			File cpFile = new File(getCurrentTransportPackage().getLocationPath() + currentSection.getRelativePath() + cpKey.getName());

			processComponentPresentation(componentPresentation, cpFile);
		}
	}

	protected void processComponentPresentation(ComponentPresentation componentPresentation, File compPresFile) throws ProcessingException {
		try {
			// Without a transform processor the original file is deployed unchanged.
			File newCompPresFile = compPresFile;
			if (transformProcessor != null) {
				ComponentPresentationMetaFacade facade = componentPresentation.getComponentPresentationMetaFacade();
				// The content type must be set on the shared transform processor before
				// transformItem, so the transform runs for this presentation's language.
				transformProcessor.setDynamicComponentLanguage(facade.getContentType());
				newCompPresFile = transformProcessor.transformItem(
						componentPresentation.getComponentKey().getId().toString(),
						compPresFile,
						facade.getCharsetName(),
						getTransformerStorage());
			}

			// The order is component item id, then template item id. ComponentPresentationUndeploy
			// builds the same array, so both classes must keep this order or undeploy will address
			// a different URI.
			long[] ids = new long[]{
					componentPresentation.getComponentKey().getId().getItemId(),
					componentPresentation.getTemplateKey().getId().getItemId()
			};
			// This is the same type constant that ComponentPresentationUndeploy uses, so a
			// deployed presentation can be removed by its key alone.
			TCDURI cpURI = new TCDURI(
					componentPresentation.getComponentKey().getId().getPublicationId(),
					73014444080L,
					ids);
			// The fill methods below add into this one set, so the same URI reported twice by
			// different sources is held once.
			Set<TCDURI> references = new HashSet<>();

			// Every presentation references its component's metadata, using the same type constant
			// that ComponentProcessor and ComponentUndeploy use for components.
			TCDURI componentMeta = new TCDURI(
					componentPresentation.getComponentKey().getId().getPublicationId(),
					206158430224L,
					componentPresentation.getComponentKey().getId().getItemId());
			references.add(componentMeta);

			fillBinaryReferences(componentPresentation, references);
			fillTemplateReferences(componentPresentation, references);
			fillSchemaReferences(componentPresentation, references);

			// Get the real Template
			TransportPackage currentPackage = getCurrentTransportPackage();
			MetaData templateMetaData = currentPackage.getProcessorInstructions().getMetaData("Templates");
			MetaDataFile<TemplateKey, Template> templateMetaFile = currentPackage.getMetaData("Templates", templateMetaData.getName());
			// If the package has no Templates metadata, or the template is not in it, the
			// presentation keeps its original template key.
			if (templateMetaFile != null) {
				Template realTemplate = templateMetaFile.getMetaData(componentPresentation.getTemplateKey());
				if (realTemplate != null) {
					// The new key keeps the old name and dynamic flag, and only the template
					// behind it changes; this happens before deploy so the stored presentation
					// carries the full template.
					componentPresentation.setTemplateKey(new TemplateKey(
							realTemplate,
							componentPresentation.getTemplateKey().getName(),
							componentPresentation.getTemplateKey().isDynamic()
					));
				}
			}
			// The deploy reads and writes files through the binary storage's reader and writer.
			DeploymentHandler.deploy(cpURI, componentPresentation, newCompPresFile, references, getBinaryStorage().fileReader(), getBinaryStorage().fileWriter());

		} catch (StorageException e) {
			// Only storage failures are wrapped here, with the presentation in the message.
			throw new ProcessingException("Could not deploy component presentation " + componentPresentation, e);
		}
	}

	// A template reference is only added when the template type is an XML template.
	private void fillTemplateReferences(ComponentPresentation componentPresentation, Set<TCDURI> references) {
		if (componentPresentation != null) {
			// The match is a case-insensitive prefix, so types such as "XML" and "xml-something"
			// both add a reference. The reference pairs the component's publication id with the
			// template's item id.
			if (componentPresentation.getTemplateKey().getType().toLowerCase().startsWith("xml")) {
				references.add(new TCDURI(
						componentPresentation.getComponentKey().getId().getPublicationId(),
						160L,
						componentPresentation.getTemplateKey().getId().getItemId())
				);
			}
		}
	}

	private void fillSchemaReferences(ComponentPresentation componentPresentation, Set<TCDURI> references) {
		// Only presentations explicitly marked as not rendered get a schema reference
		if (componentPresentation.isRendered() == null || componentPresentation.isRendered()) {
			return;
		}

		TransportPackage currentPackage = getCurrentTransportPackage();
		MetaData componentMetaInfo = currentPackage.getProcessorInstructions().getMetaData("Components");
		// The Components metadata file is looked up again on every call; it is not cached.
		MetaDataFile<ComponentKey, Component> componentMeta = currentPackage.getMetaData("Components", componentMetaInfo.getName());

		Component component = componentMeta.getMetaData(componentPresentation.getComponentKey());
		LOG.debug("Filling in schema references {} {}", component, componentPresentation.getComponentKey());
		// This loop only writes every component to the debug log and does not affect the
		// references.
		Iterator iterator = componentMeta.iterator();
		if (LOG.isDebugEnabled()) {
			while (iterator.hasNext()) {
				LOG.debug("Component:" + iterator.next());
			}
		}

		// Unlike the template reference, this one uses the schema's own publication id.
		references.add(
				new TCDURI(
						component.getSchemaId().getPublicationId(),
						8L,
						component.getSchemaId().getItemId()
				)
		);
	}

	private void fillBinaryReferences(ComponentPresentation componentPresentation, Set<TCDURI> references) {
		// One reference per binary key, carrying the variant id, so two variants of the same
		// binary give two distinct URIs.
		Iterator<BinaryKey> iterator = componentPresentation.getBinaryKeys();
		while (iterator.hasNext()) {
			BinaryKey key = iterator.next();
			references.add(new TCDURI(
					key.getId().getPublicationId(),
					481036337168L,
					key.getId().getItemId(),
					key.getVariantId())
			);
		}
	}

}
