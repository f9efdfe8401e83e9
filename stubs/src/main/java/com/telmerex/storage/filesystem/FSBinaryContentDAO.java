/*
 * Stand-in for the content storage library's file-system binary content DAO (the maker's
 * broker/storage library, not published): binaries without a content manager URI are copied into
 * the publication's files folder, <root>/<publication>/files.
 */
package com.telmerex.storage.filesystem;

import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.BinaryContentDAO;

import java.io.File;

public class FSBinaryContentDAO implements BinaryContentDAO {

    public File getStorageLocation(int publicationId) {
        return FSStore.getRoot().resolve(String.valueOf(publicationId))
                .resolve(StorageTypeMapping.BINARY_CONTENT.getFolder()).toFile();
    }
}
