/*
 * Opens a TransportPackage over the directory where the package was unzipped, resolved from the
 * processing context and step data, and pairs it with the step's binary storage. Each call builds
 * a new instance, and a ProcessingException from resolving the location reaches the caller.
 */
package com.jaldeza.delivery.deployer.steps.providers;

import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ProcessingContext;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StepDataProvider;
import com.jaldeza.delivery.deployer.steps.util.TelmerexStepUtil;
import com.telmerex.transport.transportpackage.TransportPackage;

import java.io.File;

import org.springframework.stereotype.Component;

@Component
public class TransportPackageProvider {

    public TransportPackage getTransportPackage(ProcessingContext processingContext, StepDataProvider stepDataProvider)
            throws ProcessingException {
        File location = TelmerexStepUtil.getPackageUnzipLocation(processingContext, stepDataProvider);

        return new TransportPackage(location, stepDataProvider.getBinaryStorage());
    }
}
