/*
 * Spring prototype bean of the base activator: each request from the context yields a new
 * activator instance.
 */
package com.jaldeza.delivery.deployer.configuration;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class DeployerPluginActivator extends BaseDeployerPluginActivator {
}
