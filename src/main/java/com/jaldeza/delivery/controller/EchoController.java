/*
 * Answers requests to the root path with a fixed status text. Its main method can also start this
 * controller on its own as a minimal standalone web server.
 */
package com.jaldeza.delivery.controller;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.web.DispatcherServletAutoConfiguration;
import org.springframework.boot.autoconfigure.web.EmbeddedServletContainerAutoConfiguration;
import org.springframework.boot.autoconfigure.web.ServerPropertiesAutoConfiguration;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class EchoController {
    @RequestMapping("/")
    @ResponseBody
    String home() {
        // Because of ResponseBody, this string is written as the response body itself and is not
        // resolved as a view name.
        return "CD Service Container up and running";
    }

    public static void main(String[] args) {
        // Only the web server parts: the class is also scanned by the container, so it brings no auto-configuration.
        SpringApplication.run(new Object[]{EchoController.class, EmbeddedServletContainerAutoConfiguration.class,
                ServerPropertiesAutoConfiguration.class, DispatcherServletAutoConfiguration.class}, args);
    }
}
