/*
 * Builds one search-index entity for a binary from the package: it may Base64-encode the file
 * bytes, then adds fields read from the binary's component JSON in the package and converts the
 * result with the shared TcmSourceDataTransformer. File content is read only when the file's
 * extension is in the configured set; for other files the content stays empty and the size and
 * MIME type are copied from the component's "Binaries" list instead. Errors reported as
 * ProcessingException or IndexException are logged and yield an empty result, so one bad binary
 * does not stop the caller.
 */
package com.telmerex.deployer.modules.index;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;
import com.google.common.io.ByteStreams;
import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorage;
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;
import com.jaldeza.delivery.iq.index.api.IndexException;
import com.jaldeza.delivery.iq.index.api.data.BaseEntity;
import com.jaldeza.delivery.iq.index.sourcemodels.IndexedContent;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmJsonFields;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModel;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModelField;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModelFieldType;
import com.jaldeza.delivery.iq.index.transform.TcmSourceDataTransformer;
import com.jaldeza.delivery.iq.index.transform.TransformerUtils;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.transport.transportpackage.json.Binary;
import com.telmerex.transport.transportpackage.json.JsonType;
import com.telmerex.util.CMURI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class BinaryIndexDeploy {
    private static final Logger LOG = LoggerFactory.getLogger(BinaryIndexDeploy.class);
    private static final String MIME_TYPE_KEY = "mimeType";
    private static final String SIZE_KEY = "size";
    private static final String URL_KEY = "url";

    private final Binary binary;
    private final String basePath;
    private final TransportPackage transportPackage;

    /**
     * Extensions are compared exactly as they appear after the last dot, with no change of letter
     * case, so "PDF" and "pdf" are separate entries.
     */
    private final Set<String> indexableBinaryExtensions;
    private final TcmSourceDataTransformer transformer;

    public BinaryIndexDeploy(@NotNull Binary binary,
                             @NotNull String binariesPath,
                             @NotNull TransportPackage transportPackage,
                             @NotNull Set<String> indexableBinaryExtensions) {
        this.binary = binary;
        this.basePath = binariesPath;
        this.transportPackage = transportPackage;
        this.indexableBinaryExtensions = indexableBinaryExtensions;
        this.transformer = TcmSourceDataTransformer.INSTANCE;
    }

    /**
     * Returns empty rather than throwing for processing and index failures; runtime exceptions,
     * such as a missing JSON field in setVersionAndDates, are not caught here.
     */
    public Optional<BaseEntity> process() {
        try {
            TcmModel model = processBinary();

            BaseEntity baseEntity = transformer.transform(model);
            return Optional.of(baseEntity);
        } catch (ProcessingException | IndexException e) {
            LOG.error("Error processing binary = {}, binary will not be indexed.", binary, e);
            return Optional.empty();
        }
    }

    private TcmModel processBinary() throws ProcessingException {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug(new ObjectMapper().writeValueAsString(binary) + " will be indexed.");
            }
            // Normalize Windows path separators
            if (binary.getPath().contains("\\")) {
                // This changes the path on the caller's Binary object itself, so later calls,
                // including the extension check and the file-name extraction, see the new
                // separators.
                binary.setPath(binary.getPath().replace("\\", File.separator));
            }
            BinaryStorage binaryStorage = (BinaryStorage) transportPackage.getBinaryStorage();
            String binaryPath = basePath + binary.getPath();
            String base64EncodedBinary;
            if (isIndexingForFileTypeSupported()) {
                Optional<InputStream> fileStream = binaryStorage.get(new File(binaryPath));
                if (!fileStream.isPresent())
                    throw new ProcessingException("Binary FileNotFound: " + binaryPath);

                try (InputStream inputStream = fileStream.get()) {
                    base64EncodedBinary = getBinaryContentBase64Encoded(inputStream);
                } catch (IOException e) {
                    throw new ProcessingException("Binary could not be loaded from package.", e);
                }
            } else {
                // The empty string marks the file as not indexed by content; it selects the plain
                // content type below and the size and type lookup in processDynamicFields.
                base64EncodedBinary = "";
            }

            if (LOG.isTraceEnabled()) {
                LOG.trace("Binary with ID {} encoded with Base64 -> {}", binary.getId(), base64EncodedBinary);
            }

            TcmModel model = new TcmModel("", base64EncodedBinary);
            CMURI cmuri = binary.getCMURI();
            // The key must be set before getBinaryComponentJsonNode is called below, because that
            // lookup uses model.getKey().
            model.setKey(TransformerUtils.constructIdForIndex(binary.getId()));
            model.setNamespace(cmuri.getNamespace());
            model.setPublicationId(cmuri.getPublicationId());
            model.setUrl(binary.getUrl());

            // The Base64 content type is set only when bytes were actually read; an empty string
            // gets a plain, empty indexed content.
            if (StringUtils.isEmpty(base64EncodedBinary)) {
                model.setIndexedTcmContent(new IndexedContent("", IndexedContent.ContentType.PLAIN));
            } else {
                model.setIndexedTcmContent(new IndexedContent(base64EncodedBinary, IndexedContent.ContentType.BASE64));
            }

            model.setType(JsonType.BINARY.getName());
            JsonNode componentNode = transportPackage.getBinaryComponentJsonNode(model.getKey());
            model.setLocale(transportPackage.getBinaryLocale(componentNode));
            model.setSchemaId(TransformerUtils.stripString(componentNode.path(TcmJsonFields.SCHEMA.get())
                    .path(TcmJsonFields.ID.get()).asText()));
            model.setPublicationTitle(TransformerUtils.stripString(componentNode.path(TcmJsonFields.PUBLICATION_TITLE.get()).asText()));
            model.setLocation(TransformerUtils.stripString(componentNode.path(TcmJsonFields.LOCATION.get()).asText()));

            processDynamicFields(componentNode, model);

            setVersionAndDates(componentNode, model);
            return model;
        } catch (JsonProcessingException | ParseException e) {
            LOG.error("Error processing binaryId = {}", binary.getId(), e);
            throw new ProcessingException("Error processing binary with id " + binary.getId(), e);
        }
    }

    private void setVersionAndDates(JsonNode componentNode, TcmModel model) {
        Map<String, JsonNode> transformedEntry = TransformerUtils.transformKeys(componentNode);
        // If the component has no version-info entry, a NullNode is passed on so the lookups below
        // act on it instead of on a missing value.
        Map<String, JsonNode> versionNode = TransformerUtils.transformKeys(
                transformedEntry.getOrDefault(TcmJsonFields.VERSION_INFO.get(), NullNode.getInstance()));

        model.setTitle(transformedEntry.get(TcmJsonFields.TITLE.get()).textValue());
        model.setMajorVersion(
                "" + versionNode.get(TcmJsonFields.VERSION.get()).intValue());
        model.setMinorVersion(
                "" + versionNode.get(TcmJsonFields.REVISION.get()).intValue());
        model.setCreatedDate(TransformerUtils.convertDate(
                versionNode.get(TcmJsonFields.CREATION_DATE.get()).textValue()));
        model.setModifiedDate(TransformerUtils.convertDate(
                versionNode.get(TcmJsonFields.REVISION_DATE.get()).textValue()));
    }

    private void processDynamicFields(JsonNode componentNode, TcmModel model) {
        Map<String, JsonNode> transformedEntry = TransformerUtils.transformKeys(componentNode);
        Set<TcmModelField> keys = new HashSet<>();

        // Same check as in processBinary; it gives the same answer because the path was already
        // normalized there.
        if (!isIndexingForFileTypeSupported()) {
            long contentLength = 0;
            String contentType = "";
            for (JsonNode node : transformedEntry.get("Binaries")) {
                // Every entry whose url matches is examined, so if several match, the last one's
                // size and type are kept; with no match the values stay 0 and "".
                if (node.get(URL_KEY).textValue().equals(binary.getUrl())) {
                    contentLength = node.get(SIZE_KEY).longValue();
                    contentType = node.get(MIME_TYPE_KEY).textValue();
                }
            }
            model.setBinaryContentLength(contentLength);
            model.setBinaryContentType(contentType);
        }

        keys.add(new TcmModelField(TcmJsonFields.RELATIVES.get(), TcmModelFieldType.list));
        model.getTcmModelFieldsHolder().addAll(keys);

        // Takes the text after the last separator; with no separator, lastIndexOf gives -1, so the
        // whole path is kept, as in "logo.png".
        String fileName = binary.getPath().substring(binary.getPath().lastIndexOf(File.separator) + 1);
        model.setBinaryFileName(fileName);
    }

    private String getBinaryContentBase64Encoded(InputStream inputStream) throws ProcessingException {
        try {
            // Reads the whole stream into memory before encoding, so memory use grows with the
            // file size.
            return Base64.getEncoder().encodeToString(ByteStreams.toByteArray(inputStream)).replaceAll("\\R", "");
        } catch (IOException e) {
            LOG.error("Error while encoding binary id {} to Base64", binary.getId(), e);
            throw new ProcessingException("Error while encoding binary to Base64", e);
        }
    }

    private boolean isIndexingForFileTypeSupported() {
        String extension = extractFileExtension();
        boolean result = indexableBinaryExtensions.contains(extension);
        LOG.debug("File extension for {} is {} and qualified for indexing {}", binary.getPath(), extension, result);
        return result;
    }

    private String extractFileExtension() {
        String fileName = new File(binary.getPath()).getName();
        int dotIndex = fileName.lastIndexOf('.');
        // For "report.v2.pdf" this gives "pdf", for "README" it gives "", and for ".gitignore" the
        // dot is at index 0, giving "gitignore".
        return dotIndex == -1 ? "" : fileName.substring(dotIndex + 1);
    }

}
