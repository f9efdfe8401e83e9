package com.jaldeza.web.client.cache;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/**
 * Stand-in for the web-client library's availability check of a service: a TCP connect to the
 * service's host and port.
 */
public class ServiceAvailabilityChecker {

    private static final int TIMEOUT_MILLIS = 2000;

    private final String uri;

    public ServiceAvailabilityChecker(String uri) {
        this.uri = uri;
    }

    public boolean isHostAvailable() {
        if (uri == null) {
            return false;
        }
        try (Socket socket = new Socket()) {
            URI target = URI.create(uri);
            int port = target.getPort() != -1 ? target.getPort() : ("https".equals(target.getScheme()) ? 443 : 80);
            socket.connect(new InetSocketAddress(target.getHost(), port), TIMEOUT_MILLIS);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }
}
