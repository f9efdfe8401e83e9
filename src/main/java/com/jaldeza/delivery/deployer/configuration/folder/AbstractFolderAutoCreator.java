/*
 * Supplies shared folder-creation helpers for subclasses. A configured path is first checked for
 * an unresolved placeholder and replaced by a platform default. The resulting folder is then
 * created on disk together with any missing parents.
 */
package com.jaldeza.delivery.deployer.configuration.folder;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFolderAutoCreator {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractFolderAutoCreator.class);

    /**
     * Any path still holding a ${ placeholder is treated as unset. The separator character picks
     * the default: a Windows drive path when it is a backslash, a Unix path otherwise.
     */
    String validateDefaultBinary(String binaryPath) {
        if(binaryPath.contains("${")){
            LOG.warn("You haven't specified binary path. Default path will be used");
            if(File.separatorChar == '\\') {
                LOG.debug("OS Windows is determined. Using C:\\SDL\\Web as default binary path");
                binaryPath = "C:\\SDL\\Web";
            } else{
                LOG.debug("Unix system is determined. Using /usr/local/sdl/web as default binary path.");
                binaryPath = "/usr/local/sdl/web";
            }
        }
        return binaryPath;
    }

    void createDirectory(String path) throws IOException {
        // A null path fails fast with a NullPointerException carrying this message.
        Preconditions.checkNotNull(path, "The path could not be null");
        LOG.trace("Folder found. Starting to create {}", path);
        Path targetPath = Paths.get(path);
        // An existing path is left alone. Otherwise createDirectories also builds every missing
        // parent folder, so nested paths work.
        if(!targetPath.toFile().exists()) {
            LOG.trace("Creating the directories with following path {}", targetPath.toString());
            Files.createDirectories(targetPath);
        } else {
            LOG.debug("{} is already created. Skipping the creation", targetPath);
        }
    }
}
