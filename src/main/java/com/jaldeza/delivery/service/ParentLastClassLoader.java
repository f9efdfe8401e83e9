/*
 * Builds a class loader over each installed plugin's directory and jars, followed by the parent's
 * own class path entries, and resolves classes child-first so plugin copies win over the
 * application's. Names that start with a prefix in the exclusion list skip that step and use
 * normal parent-first delegation. A class this loader has already defined is returned without
 * another search.
 */
package com.jaldeza.delivery.service;

import com.jaldeza.delivery.service.plugin.InstalledPlugin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parent class loader implementation that will load plugin dependencies first
 * The parent class loader's {@link URL} are added to the child class loader
 *
 */
public class ParentLastClassLoader extends URLClassLoader {
    private static final Logger LOG = LoggerFactory.getLogger(ParentLastClassLoader.class);
    /**
     * Package or class name prefixes matched with startsWith; a class whose name begins with any
     * of them is loaded parent-first.
     */
    private final List<String> exclusions;

    ParentLastClassLoader(List<InstalledPlugin> installedPlugins, List<String> exclusions) {
        // getAllResources is static because it must run before the super constructor; the parent
        // is the loader that loaded this class.
        super(getAllResources(installedPlugins), ParentLastClassLoader.class.getClassLoader());
        this.exclusions = exclusions;
    }

    @Override
    public Class<?> loadClass(String className) throws ClassNotFoundException {
        return loadClass(className, false);
    }

    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class clazz = findLoadedClass(name);
        if (clazz == null) {
            // For a name that is not excluded, findClass searches only this loader's URLs in
            // order, so a class in a plugin jar shadows the same name on the class path;
            // application classes found among the copied parent URLs are also defined here rather
            // than by the parent.
            if (!isExcluded(name)) {
                try {
                    LOG.trace("Loading class: {} using ServiceLoader", name);
                    //load plugin dependency first
                    return findClass(name);
                } catch (ClassNotFoundException | SecurityException e) {
                    LOG.trace("Could not find class: {} in ServiceLoader", name);
                    // On a miss this falls back to standard delegation, which asks the parent
                    // first and throws ClassNotFoundException if no loader has the class.
                    Class<?> parentClass = super.loadClass(name, resolve);
                    if (parentClass == null){
                        LOG.error("Parent class loader could not load: {}", name);
                    }
                    return parentClass;
                }
            } else {
                LOG.trace("Class: {} is excluded", name);
                return super.loadClass(name, resolve);
            }
        } else {
            LOG.trace("Class: {} was already loaded", name);
            return clazz;
        }

    }

    private boolean isExcluded(String className) {
        // An empty list excludes nothing; the prefix java also matches javax names.
        return exclusions.stream().anyMatch(className::startsWith);
    }

    private static List<URL> getUrls(List<InstalledPlugin> installedPlugins) {
        List<URL> urls = new ArrayList<>();
        // Each plugin's directory comes before its jars, and plugins keep the installer's order,
        // which fixes lookup order.
        installedPlugins.forEach(plugin -> {
            urls.add(safelyMapToURL(plugin.getPluginDirectory()));
            urls.addAll(plugin.getJars());
        });
        return urls;
    }

    private static URL safelyMapToURL(Path p) {
        try {
            return p.toUri().toURL();
        } catch (MalformedURLException e) {
            throw new RuntimeException("Unable to map resource path", e);
        }
    }

    private static URL[] getAllResources(List<InstalledPlugin> installedPlugins) {
        List<URL> totalResources = new ArrayList<>();
        totalResources.addAll(getUrls(installedPlugins));
        ClassLoader parentLoader = ParentLastClassLoader.class.getClassLoader();
        if (parentLoader instanceof URLClassLoader) {
            URL[] parentUrls = ((URLClassLoader) parentLoader).getURLs();
            // Parent URLs are added after all plugin URLs, so plugin classes are found first.
            totalResources.addAll(Arrays.asList(parentUrls));
        } else {
            // Since Java 9 the application class loader is no URLClassLoader: its entries come from the class path.
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                // Relative entries are made absolute against the working directory at construction
                // time.
                totalResources.add(safelyMapToURL(Paths.get(entry).toAbsolutePath()));
            }
        }
        return totalResources.toArray(new URL[totalResources.size()]);
    }

}
