/*
 * Lists every binary instruction of a transport package. A ProcessingException is logged together
 * with the package's absolute location, and an empty list is returned, so callers see no binaries
 * instead of a failure.
 */
package com.jaldeza.delivery.deployer.steps.providers;

import com.jaldeza.delivery.deployer.steps.util.LogHolder;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.transport.transportpackage.json.Binary;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class TransportPackageBinariesProvider {

    public List<Binary> getAllBinaries(TransportPackage transportPackage) {
        try {
            // The raw List cast turns the collected items into List<Binary> without any check on
            // each element.
            return (List) transportPackage.getBinaryInstructions().getAllItems().collect(Collectors.toList());
        } catch (ProcessingException e) {
            LogHolder.LOGGER.error("Error while fetching binaries for " + transportPackage.getLocation().getAbsolutePath(), e);
            return Collections.emptyList();
        }
    }
}
