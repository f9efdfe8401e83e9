/*
 * Checks that ZipUtils.createArchive and ZipUtils.unzip give back a folder tree, and that unzip
 * writes nothing outside its destination for an entry name that climbs out with "..".
 */
package com.telmerex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ZipUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void archivesAndUnzipsAFolder() throws Exception {
        File source = folder.newFolder("package", "sub");
        Files.write(new File(source, "item.txt").toPath(), "content".getBytes(StandardCharsets.UTF_8));

        // Archives the package folder, whose only content is sub/item.txt; the test expects the
        // zip named after the folder and its entries to start with package/.
        File archive = ZipUtils.createArchive(source.getParentFile());
        File target = folder.newFolder("out");
        ZipUtils.unzip(archive, target);

        assertEquals("package.zip", archive.getName());
        assertEquals("content", new String(Files.readAllBytes(new File(target, "package/sub/item.txt").toPath()),
                StandardCharsets.UTF_8));
    }

    @Test
    public void refusesEntryOutsideTheDestination() throws Exception {
        File archive = folder.newFile("evil.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("../evil.txt"));
            zip.write(1);
            zip.closeEntry();
        }
        File target = folder.newFolder("out");
        // An IOException is allowed but not required: the test passes either way, as long as no
        // file lands outside out.
        try {
            ZipUtils.unzip(archive, target);
        } catch (IOException expected) {
            // refused
        }
        // The root is where ../evil.txt resolves from the out folder.
        assertFalse(new File(folder.getRoot(), "evil.txt").exists());
    }
}
