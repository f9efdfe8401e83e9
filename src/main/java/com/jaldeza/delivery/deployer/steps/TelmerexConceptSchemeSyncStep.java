/*
 * Pipeline step that reads the ExternalTaxonomies section of the unpacked package's processor
 * instructions and turns the taxonomy ids into a set of connector namespace ids. When a
 * ConceptSchemeSyncFacade has been injected, it asks the facade to sync and reindex those
 * namespaces. The result then holds one key per namespace, each mapped to true. Without the facade
 * the result is empty, and a warning is logged if there was anything to sync.
 */
package com.jaldeza.delivery.deployer.steps;

import com.jaldeza.delivery.common.utils.TaxonomyParser;
import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.deployer.api.processing.annotations.Step;
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStep;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStepResult;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ProcessingContext;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StepDataProvider;
import com.jaldeza.delivery.deployer.facade.ConceptSchemeSyncFacade;
import com.jaldeza.delivery.deployer.impl.model.step.BasicExecutableStepResult;
import com.jaldeza.delivery.deployer.steps.util.TelmerexStepUtil;
import com.telmerex.transport.transportpackage.Section;
import com.telmerex.transport.transportpackage.TransportPackage;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Triggers the reindexing of external category concept scheme if in scope after deployment operation is done.
 */
@Step("TelmerexConceptSchemeSyncStep")
public class TelmerexConceptSchemeSyncStep implements ExecutableStep {
    private static final Logger LOG = LoggerFactory.getLogger(TelmerexConceptSchemeSyncStep.class);
    static final String EXTERNAL_TAXONOMIES_NAME = "ExternalTaxonomies";

    private ConceptSchemeSyncFacade conceptSchemeSyncFacade;

    /**
     * The injection is optional: when no ConceptSchemeSyncFacade bean exists, the field stays null
     * and process skips the sync.
     */
    @Autowired(required = false)
    public void setConceptSchemeSyncFacade(ConceptSchemeSyncFacade conceptSchemeSyncFacade) {
        this.conceptSchemeSyncFacade = conceptSchemeSyncFacade;
    }

    @Override
    public void configure(final Configuration configuration) throws ConfigurationException {
        // Nothing to do here
    }

    /**
     * Triggers concept scheme reindexing.
     */
    @Override
    public ExecutableStepResult process(final ProcessingContext context, final StepDataProvider stepDataProvider) throws ProcessingException {
        // The package is read whatever the context action is.
        final TransportPackage transportPackage = getTransportPackage(context, stepDataProvider);

        Set<String> connectorNamespacesToSync = getConnectorNamespacesToSync(transportPackage);
        // The default is an immutable empty map, returned when there is no facade.
        Map<String, Object> stepResults = Collections.emptyMap();

        LOG.debug("Found next connector namespaces to sync from Sites ExternalTaxonomies package instructions: {}", connectorNamespacesToSync);
        if (conceptSchemeSyncFacade != null) {
            conceptSchemeSyncFacade.syncConceptSchemeAndReindex(connectorNamespacesToSync);
            // Example: namespaces a and b give the keys connector-namespace-id-synced:a and
            // connector-namespace-id-synced:b, both mapped to TRUE. The map is built only after
            // the sync call returns, and the merge function would only run on duplicate keys,
            // which a Set cannot supply.
            stepResults = connectorNamespacesToSync.stream()
                    .collect(Collectors.toMap(n -> String.format("connector-namespace-id-synced:%s", n),
                            n -> Boolean.TRUE, (a, b) -> b, () -> new HashMap<>(connectorNamespacesToSync.size())));
        } else if (!connectorNamespacesToSync.isEmpty()) {
            LOG.warn("Spring '{}' profile is not enabled but we have external categories to sync: {}. " +
                    "Skip processing concept scheme sync for execution id: {}", "connector", connectorNamespacesToSync, context.getExecutionId());
        }

        return new BasicExecutableStepResult(stepResults);
    }

    /**
     * Builds a new TransportPackage from the execution's unzip location; a ProcessingException
     * raised while locating it propagates out of process.
     */
    TransportPackage getTransportPackage(final ProcessingContext context, final StepDataProvider stepDataProvider) throws ProcessingException {
        final File location = TelmerexStepUtil.getPackageUnzipLocation(context, stepDataProvider);
        return new TransportPackage(location, stepDataProvider.getBinaryStorage());
    }

    private Set<String> getConnectorNamespacesToSync(final TransportPackage transportPackage) {
        Section externalTaxonomiesSection = transportPackage.getProcessorInstructions().getSection(EXTERNAL_TAXONOMIES_NAME);
        // A package without the section yields an empty set, so nothing is synced and no warning
        // is logged.
        if (externalTaxonomiesSection == null) {
            return Collections.emptySet();
        }
        // Each taxonomy id is decoded as an ECL URI and only its connector namespace is kept.
        // Collecting into a set merges taxonomies that share a namespace.
        return externalTaxonomiesSection
                .getExternalTaxonomies()
                .stream()
                .map(et -> TaxonomyParser.decodeECLUri(et.getId()).getConnectorNamespaceId())
                .collect(Collectors.toSet());
    }
}
