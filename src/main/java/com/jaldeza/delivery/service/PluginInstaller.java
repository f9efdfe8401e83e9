/*
 * Collects plugin sources from --plugin program arguments and downloads each one over HTTP into a
 * plugins folder under the working directory. It then unpacks every .zip in that folder into a
 * sibling directory named after the zip and reports each as an InstalledPlugin holding that
 * directory and its top-level entry URLs. Call create or download first, then build, which
 * downloads before it installs. Files and folders that already exist are reused unless the
 * force-plugin-update system property is set, in which case they are replaced.
 */
package com.jaldeza.delivery.service;

import com.jaldeza.delivery.service.plugin.InstalledPlugin;
import com.telmerex.util.ZipUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.FileSystemUtils;

/**
 * PluginInstaller for CD service container
 *
 */
public class PluginInstaller {

    private static final Logger LOG = LoggerFactory.getLogger(PluginInstaller.class);
    private static final String HTTP_PROTOCOL = "http";
    private static final String LAST_SLASH = "/";
    private static final int NEXT_INDEX = 1;
    private static final String FORCE_PLUGIN_UPDATE = "force-plugin-update";
    private static final String PLUGINS_FOLDER = "plugins";
    private static final String PLUGIN_FLAG = "--plugin";
    private static final String ZIP_FILE = ".zip";
    /**
     * Filled by build and handed back to its caller.
     */
    private List<InstalledPlugin> installedPlugins = new ArrayList<>();
    /**
     * Source strings with everything up to the first equals sign removed.
     */
    private List<String> downloadablePlugins = new ArrayList<>();

    public static PluginInstaller create(String... args) {
        PluginInstaller installer = new PluginInstaller();
        // Only arguments starting with --plugin count; for example --plugin=X adds X, and all
        // other arguments are ignored.
        Arrays.stream(args).forEach(arg -> {
            if (arg.startsWith(PLUGIN_FLAG)) {
                installer.download(arg);
            }
        });
        return installer;
    }

    public PluginInstaller download(String inputArgument) {
        String resourcePath = getResourcePath(inputArgument);
        downloadablePlugins.add(resourcePath);
        return this;
    }

    /**
     * An IOException from either step is logged and the plugins installed so far are still
     * returned, but a RuntimeException from a failed download propagates to the caller.
     */
    public List<InstalledPlugin> build() {
        try {
            downloadPlugins();
            installPlugins();
        } catch (IOException e) {
            LOG.error("Unable to install plugins", e);
        }
        return installedPlugins;
    }

    private void downloadPlugins() throws IOException {
        if (!downloadablePlugins.isEmpty()) {
            makePluginFolder();
            downloadablePlugins.forEach(
                p -> {
                    LOG.info("Downloading plugin: {}", p);
                    downloadPlugin(p);
                }
            );
        }
    }

    private void installPlugins() throws IOException {
        Path pluginFolder = getPluginsFolder();
        // Every .zip in the folder is installed, not only those downloaded in this run, so zips
        // left by earlier runs load too.
        if (Files.exists(pluginFolder)) {
            List<Path> pluginFiles = new ArrayList<>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(pluginFolder)) {
                stream.forEach(file -> {
                    // Only zip files qualify; the unzipped folders beside them are skipped.
                    if (file.toString().endsWith(ZIP_FILE)){
                        pluginFiles.add(file);
                    }
                });
            }
            LOG.info("Installing: {} plugins", pluginFiles.size());
            pluginFiles.forEach(this::installPlugin);
        }
    }

    private void installPlugin(Path pluginZipPath) {
        try {
            LOG.info("Installing plugin from zip: {}", pluginZipPath);
            Path pluginFolder = unzipPlugin(pluginZipPath);
            List<URL> pluginJars = getPluginJars(pluginFolder);
            // An IOException while unzipping or listing drops only this plugin, and the rest still
            // install.
            installedPlugins.add(new InstalledPlugin(){
                @Override
                public List<URL> getJars() {
                    return pluginJars;
                }

                @Override
                public Path getPluginDirectory() {
                    return pluginFolder;
                }
            });
        } catch (IOException e){
            LOG.error("Could not load plugin from parameter: " + pluginZipPath, e);
        }

    }

    private Path downloadPlugin(String resourcePath)  {
        LOG.info("Downloading plugin resource: {}", resourcePath);
        // Only resources starting with http are accepted, which also covers https; anything else
        // fails with a RuntimeException that aborts build.
        if (resourcePath.startsWith(HTTP_PROTOCOL)){
            try {
                HttpURLConnection httpConnection = (HttpURLConnection) new URL(resourcePath).openConnection();
                int responseCode = httpConnection.getResponseCode();
                // Status codes of 400 and above count as failure; getResponseCode sends the
                // request and throws IOException on connection problems.
                boolean isError = responseCode >= 400;
                if (isError) {
                    httpConnection.disconnect();
                    throw new RuntimeException("Could not download plugin");
                } else {
                    try (InputStream is = httpConnection.getInputStream()) {
                        // The file name is the text after the last slash, so a resource ending in
                        // /lib/a-1.0.zip is stored as a-1.0.zip.
                        String fileName = resourcePath.substring(resourcePath.lastIndexOf(LAST_SLASH) + NEXT_INDEX);
                        LOG.debug("Plugin filename is: {}", fileName);
                        Path pluginFile = getPluginsFolder().resolve(fileName);
                        // Without force-plugin-update, an existing file is reused and the response
                        // body is left unread.
                        if (Files.exists(pluginFile) && System.getProperty(FORCE_PLUGIN_UPDATE) != null) {
                            LOG.info("Forcing update of existing plugin: {}", pluginFile);
                            Files.delete(pluginFile);
                        }
                        if (!Files.exists(pluginFile)){
                            LOG.info("Plugin stored in: {}", pluginFile.toAbsolutePath().toString());
                            Files.copy(is, pluginFile);
                        }
                        return pluginFile;
                    } finally {
                        httpConnection.disconnect();
                    }
                }
            } catch (IOException e) {
                LOG.error("", e);
                throw new RuntimeException("Could not download and store plugin", e);
            }
        } else {
            throw new RuntimeException("Could not download plugin");
        }
    }

    private Path unzipPlugin(Path pluginZipPath) throws IOException {
        String folderName = pluginZipPath.getFileName().toString();
        // This drops the last extension, so a-1.0.zip gives the folder a-1.0; only .zip names
        // reach here, so a dot is always present.
        folderName = folderName.substring(0, folderName.lastIndexOf("."));

        LOG.info("Using folder name: {}", folderName);

        Path pluginPath = getPluginsFolder().resolve(folderName);
        if (Files.exists(pluginPath) && System.getProperty(FORCE_PLUGIN_UPDATE) != null) {
            LOG.info("Forcing update of unzipped plugin: {}", pluginPath);
            // A failed delete becomes an IOException, which installPlugin logs before skipping
            // this plugin.
            if (!FileSystemUtils.deleteRecursively(pluginPath.toFile())) {
                throw new IOException("Could not remove plugin folder " + pluginPath);
            }
        }
        if (!Files.exists(pluginPath)){
            LOG.info("Storing plugin in path: {}", pluginPath.toString());
            // createDirectory fails if the path exists, which the check above rules out; the
            // plugins folder itself exists because installPlugins checked it.
            Files.createDirectory(pluginPath);
            ZipUtils.unzip(pluginZipPath.toFile(), pluginPath.toFile());
        }
        else {
            LOG.info("Plugin: {} already unzipped re-using pre-existing deployment", pluginPath);
        }
        return pluginPath;
    }

    private List<URL> getPluginJars(Path pluginPath) throws IOException {
        List<URL> jarFiles = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(pluginPath)) {
            // Every top-level entry is listed, jar or not, including subdirectories; nested
            // entries are not.
            stream.forEach(file -> jarFiles.add(safelyToUrl(file)));
        }
        return jarFiles;
    }

    private URL safelyToUrl(Path p){
        try {
            return p.toUri().toURL();
        } catch (MalformedURLException e) {
            throw new RuntimeException("Invalid URL resource: " + p);
        }
    }

    private void makePluginFolder() throws IOException {
        if (!Files.exists(getPluginsFolder())) {
            Files.createDirectory(getPluginsFolder());
        }
    }

    private Path getPluginsFolder() throws IOException {
        // The result is the relative path plugins, so it resolves against the process working
        // directory.
        final Path currentRelativePath = Paths.get("");
        return currentRelativePath.resolve(PLUGINS_FOLDER);
    }

    private String getResourcePath(String param) {
        // Everything after the first equals sign is kept; without one, indexOf gives -1 and the
        // whole argument stays, so a bare --plugin stays --plugin.
        return param.substring(param.indexOf("=") + 1);
    }

}
