/*
 * Stand-in for the maker's RMI channel socket factory (not available). It installs, once, an RMI socket
 * factory that binds anonymously exported RMI objects (port 0) to the configured listener port.
 */
package com.telmerex.util;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TelmerexRMISocketFactory extends RMISocketFactory {
    private static final Logger LOG = LoggerFactory.getLogger(TelmerexRMISocketFactory.class);

    private final int listenerPort;

    private TelmerexRMISocketFactory(int listenerPort) {
        this.listenerPort = listenerPort;
    }

    /**
     * @param port the port RMI objects exported without a port listen on
     * @throws IllegalArgumentException when the port is not a number in 0..65535
     */
    public static synchronized void setRMIChannelListener(String port) {
        int listenerPort;
        try {
            listenerPort = Integer.parseInt(port.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("RMI listener port is not a number: " + port, e);
        }
        if (listenerPort < 0 || listenerPort > 65535) {
            throw new IllegalArgumentException("RMI listener port is out of range: " + port);
        }
        if (RMISocketFactory.getSocketFactory() != null) {
            LOG.warn("An RMI socket factory is already installed; the listener port {} is not applied.", listenerPort);
            return;
        }
        try {
            RMISocketFactory.setSocketFactory(new TelmerexRMISocketFactory(listenerPort));
        } catch (IOException e) {
            throw new IllegalStateException("Could not install the RMI socket factory.", e);
        }
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return new Socket(host, port);
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        return new ServerSocket(port == 0 ? listenerPort : port);
    }
}
