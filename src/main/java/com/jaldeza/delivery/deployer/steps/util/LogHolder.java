/*
 * Holds a shared static logger that is registered under the IndexDeploy class name.
 */
package com.jaldeza.delivery.deployer.steps.util;

import com.telmerex.deployer.modules.index.IndexDeploy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogHolder {
    public static final Logger LOGGER = LoggerFactory.getLogger(IndexDeploy.class);
}
