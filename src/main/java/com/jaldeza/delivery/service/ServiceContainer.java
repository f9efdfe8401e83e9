/*
 * Starts the service container in stages. It builds the class loader exclusion list, installs
 * plugins from the program arguments, creates a ParentLastClassLoader over them and makes it the
 * thread's context loader. Plugins then get a BEFORE_APP_INITIALIZED pass, the Spring Boot
 * application is started by reflection from classes loaded through that loader, and plugins get an
 * AFTER_APP_INITIALIZED pass with the resulting context. Exceptions raised after the loader is
 * created are logged, not rethrown.
 */
package com.jaldeza.delivery.service;

import com.jaldeza.delivery.service.extension.PluginLoaderImpl;
import com.jaldeza.delivery.service.plugin.InstalledPlugin;
import com.jaldeza.delivery.service.plugin.LoadingPhase;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.boot.autoconfigure.web.MultipartAutoConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ImportResource;
import org.springframework.stereotype.Service;

/**
 * Main entry point class for CD service container
 *
 */
@Service
@EnableAutoConfiguration(exclude = {
    HibernateJpaAutoConfiguration.class,
    DataSourceAutoConfiguration.class,
    DataSourceTransactionManagerAutoConfiguration.class,
    MultipartAutoConfiguration.class
})
@ImportResource(value = {"classpath*:/META-INF/*/service-*.xml"})
@ComponentScan(value = {"com.jaldeza.delivery.spring.configuration", "com.jaldeza.web.spring.configuration",
        "com.jaldeza.delivery.configuration.cors", "com.jaldeza.delivery.configuration.ssrf"})
public final class ServiceContainer {
    private static final String LOAD_PLUGIN_METHOD_NAME = "loadPlugin";
    private static final String SPRING_BOOT_RUN_METHOD_NAME = "run";
    private static final String PACKAGE_CLASSLOADER_EXCLUSIONS = "exclusions";
    // These prefixes always load parent-first: platform and XML API packages plus LoadingPhase, so
    // the enum passed across loaders is the same class on both sides and the reflective method
    // lookup below matches.
    private static final List<String> DEFAULT_EXCLUSIONS = new ArrayList<>();

    static {
        DEFAULT_EXCLUSIONS.add("com.sun");
        DEFAULT_EXCLUSIONS.add("sun");
        DEFAULT_EXCLUSIONS.add("java");
        DEFAULT_EXCLUSIONS.add("javax");
        DEFAULT_EXCLUSIONS.add("org.xml");
        DEFAULT_EXCLUSIONS.add("org.w3c");
        DEFAULT_EXCLUSIONS.add(LoadingPhase.class.getName());
    }

    private static final Logger LOG = LoggerFactory.getLogger(ServiceContainer.class);

    private ServiceContainer() {
        // Main class
    }

    public static void main(String[] args) throws IOException {
        List<String> exclusions = new ArrayList<>(DEFAULT_EXCLUSIONS);
        if (System.getProperty(PACKAGE_CLASSLOADER_EXCLUSIONS) != null) {
            // The exclusions system property adds comma-separated prefixes without trimming, so
            // -Dexclusions=org.a,org.b adds org.a and org.b.
            exclusions.addAll(Arrays.asList(System.getProperty(PACKAGE_CLASSLOADER_EXCLUSIONS).split(",")));
            LOG.info("ClassLoader Exclusions: {}", exclusions);
        }

        List<InstalledPlugin> installedPlugins = PluginInstaller.create(args).build();
        ClassLoader classLoader = new ParentLastClassLoader(installedPlugins, exclusions);
        // Library code that resolves classes through the context class loader then sees plugin
        // jars too.
        Thread.currentThread().setContextClassLoader(classLoader);

        try {
            LOG.info("Activating plugins before application creation");
            // The context is null here because no application exists yet.
            pluginInitialize(classLoader, LoadingPhase.BEFORE_APP_INITIALIZED, null, installedPlugins);

            LOG.info("Starting CD service container with parameters {}", Arrays.toString(args));

            // Load the ServiceContainer class itself through this class loader to bootstrap the spring context
            Class<?> serviceContainerClass = classLoader.loadClass(ServiceContainer.class.getName());
            // Load SpringApplication through this class loader to bootstrap the application
            Class<?> springApplicationClass = classLoader.loadClass(SpringApplication.class.getName());
            // Reflection is needed because SpringApplication is not excluded, so this is a
            // separate copy defined by the new loader and cannot be referenced statically.
            Constructor constructor = springApplicationClass.getConstructor(Object[].class);
            // We use a reference to the ServiceContainer itself in this specific class loader to start
            Object app = constructor.newInstance(new Object[]{new Object[]{serviceContainerClass}});
            Method runMethod = springApplicationClass.getMethod(SPRING_BOOT_RUN_METHOD_NAME, String[].class);
            // Wrapping args keeps invoke from spreading the String array into separate arguments.
            Object context = runMethod.invoke(app, new Object[]{args});

            LOG.info("Activating plugins after application creation");
            pluginInitialize(classLoader, LoadingPhase.AFTER_APP_INITIALIZED, context, installedPlugins);

            LOG.info("CD service container started");
        } catch (Exception e) {
            LOG.error("Could not load ServiceContainer", e);
        }
    }

    private static void pluginInitialize(ClassLoader classLoader, LoadingPhase loadingPhase, Object context, List<InstalledPlugin> plugins) throws Exception {
        // ApplicationContext must come from the same loader as PluginLoaderImpl so that the
        // constructor lookup matches its parameter type.
        Class<?> appContextClass = classLoader.loadClass(ApplicationContext.class.getName());
        Class<?> pluginLoaderClass = classLoader.loadClass(PluginLoaderImpl.class.getName());
        Object pluginLoader = pluginLoaderClass.getConstructor().newInstance();
        // Only the after phase replaces the no-argument loader with one built from the started
        // context.
        if (loadingPhase == LoadingPhase.AFTER_APP_INITIALIZED) {
            pluginLoader = pluginLoaderClass.getConstructor(appContextClass).newInstance(context);
        }
        for (InstalledPlugin plugin : plugins) {
            // loadPlugin is called once per plugin, in install order, with the plugin's unzipped
            // directory; Path is a java type, so it is shared across loaders.
            Method method = pluginLoaderClass.getMethod(LOAD_PLUGIN_METHOD_NAME, Path.class, LoadingPhase.class);
            method.invoke(pluginLoader, plugin.getPluginDirectory(), loadingPhase);
        }
        LOG.info("CD service container started");
    }
}
