/*
 * Opens the transport package unpacked for the current execution and hands back an iterator over
 * the arguments of its processor instructions.
 */
package com.jaldeza.delivery.deployer.steps;

import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ProcessingContext;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StepDataProvider;
import com.jaldeza.delivery.deployer.steps.util.TelmerexStepUtil;
import com.telmerex.transport.transportpackage.TransportPackage;

import java.io.File;
import java.util.Iterator;

import org.springframework.stereotype.Component;

@Component
public class ProcessorInstructionsProvider {
    /**
     * Each call builds a new TransportPackage from the unzip location and the step's binary
     * storage, so nothing is kept between calls. A ProcessingException raised while locating the
     * unzip folder reaches the caller unchanged.
     */
    public Iterator getIterator(ProcessingContext processingContext, StepDataProvider stepDataProvider) throws ProcessingException {
        File location = TelmerexStepUtil.getPackageUnzipLocation(processingContext,stepDataProvider);
        TransportPackage transportPackage = new TransportPackage(location, stepDataProvider.getBinaryStorage());
        return transportPackage.getProcessorInstructions().getArguments();
    }
}
