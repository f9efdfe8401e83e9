/*
 * Attaches schema details to deployed items. It resolves the schema file under the package's
 * Schemas section, falling back to the name with ".xml" appended. From that file it derives three
 * things: a custom meta schema, a field type map and the namespace URI. The meta schema comes from
 * an XSLT conversion, optionally enhanced by the component deployer. The type map comes from a
 * flattening XSLT read by a SAX handler, and the namespace from an XPath lookup. Schema documents
 * and type maps are cached per File for the life of the instance, while the namespace is parsed
 * again on each call. All reads go through binaryStorage, taken from the package and replaceable
 * through setBinaryStorage.
 */
package com.telmerex.deployer.modules;

import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorage;
import com.jaldeza.delivery.security.xml.SecureXmlProcessingUtils;
import com.jaldeza.delivery.security.xml.XmlRestriction;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.transport.transportpackage.Item;
import com.telmerex.transport.transportpackage.Section;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.TCMURI;
import com.telmerex.util.URIUtils;
import com.telmerex.util.xml.SAXSchemaReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ItemDeploySchemaManager {

	private static final Logger LOG = LoggerFactory.getLogger(ItemDeploySchemaManager.class);

	/**
	 * Static factories, restricted to local files and shared by all instances.
	 */
	private static TransformerFactory transformerFactory = SecureXmlProcessingUtils.createTransformerFactory(XmlRestriction.makeForLocalFiles());
	private static DocumentBuilderFactory builderFactory = SecureXmlProcessingUtils.createDocumentBuilderFactory(XmlRestriction.makeForLocalFiles());
	private static final String SCHEMA_CONVERTOR = "xslt/ConvertComponentSchema2ComponentMetaSchema.xslt";
	private static final String SCHEMA_CUSTOM_META_VALUES_FLATENER = "xslt/FlattenCustomMetaMultipleValues.xslt";
	/**
	 * A raw map from schema File to its converted Document, filled by getCustomMetaSchema.
	 */
	private final HashMap cachedSchemas;
	private final Map<File, Map<String, String>> cachedTypeMaps;
	private final TransportPackage data;
	private final Section schemaSection;
	private ComponentDeploy componentDeployer;
	private BinaryStorage binaryStorage;

	static {
		builderFactory.setNamespaceAware(false); // XPath lookups use unqualified element names
	}

	private static final XPathFactory X_PATH_FACTORY = XPathFactory.newInstance();

	/**
	 * This constructor leaves the caches, package and section null, so only code that avoids them
	 * can be used, such as transformResult after setBinaryStorage.
	 */
	ItemDeploySchemaManager() {
		cachedSchemas = null;
		cachedTypeMaps = null;
		data = null;
		schemaSection = null;
	}

	public ItemDeploySchemaManager(TransportPackage data) {
		this.data = data;
		schemaSection = data.getProcessorInstructions().getSection("Schemas");
		this.cachedSchemas = new HashMap();
		this.cachedTypeMaps = new HashMap();
		this.componentDeployer = null;
		this.binaryStorage = (BinaryStorage) data.getBinaryStorage();
	}

	public void setComponentDeployer(ComponentDeploy componentDeployer) {
		this.componentDeployer = componentDeployer;
	}

	public void setSchemaInformationOnItem(Item item, TCMURI schemaId) throws ProcessingException {
		// A null schema id leaves the item untouched.
		if (schemaId != null) {
			String filename = URIUtils.createFileSafeName(schemaId);
			Path schemaPath = data.getLocation().toPath()
					.resolve(schemaSection.getRelativePath())
					.resolve(filename);

			// The ".xml" sibling is tried without checking that it exists. If neither name exists,
			// the schema and type map come back null, and the namespace lookup throws a
			// ProcessingException.
			if (!binaryStorage.contains(schemaPath.toString())) {
				schemaPath = schemaPath.resolveSibling(filename + ".xml");
			}
			File schemaFile = schemaPath.toFile();
			Document schema = getCustomMetaSchema(schemaFile, this.cachedSchemas);
			Map<String, String> typeMap = getTypes(schemaFile, this.cachedTypeMaps);

			item.setSchema(schema);
			item.setTypeMap((HashMap) typeMap);
			String schemaNamespace = getSchemaNamespace(schemaFile);


			item.setSchemaNamespace(schemaNamespace);
		}

	}

	private String getSchemaNamespace(java.io.File theSchemaFile)
			throws ProcessingException {
		try {
			DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
			try (InputStream stream = binaryStorage.get(theSchemaFile)
					.orElseThrow(() -> new ProcessingException("Schema was not found"))) {
				Document originalSchema = documentBuilder.parse(stream);
				XPath xPath = X_PATH_FACTORY.newXPath();
				// Only the first match is used. If the element is missing, the access that follows
				// fails and the catch below wraps the failure.
				NodeList nodeList = (NodeList) xPath.evaluate("/Schema/Data/NamespaceURI", originalSchema, XPathConstants.NODESET);
				Node namespaceURINode = nodeList.item(0);
				return namespaceURINode.getFirstChild().getNodeValue();
			}
		} catch (Exception e) {
			throw new ProcessingException("Unable to retrieve the NamespaceURI from the Schema " + theSchemaFile.getAbsolutePath(), e);
		}
	}

	private Document getCustomMetaSchema(File theSchemaFile,
	                                     Map<File, Document> theCachedSchemas)
			throws ProcessingException {
		if (theSchemaFile != null && binaryStorage.contains(theSchemaFile.getPath())) {
			// The cache is checked only after the file is confirmed in storage, so missing files
			// are never cached.
			if (theCachedSchemas.containsKey(theSchemaFile)) {
				return theCachedSchemas.get(theSchemaFile);
			} else {
				try {
					DOMResult result = new DOMResult();
					transformResult(SCHEMA_CONVERTOR, theSchemaFile, result);

					Document schemaDocument = (Document) result.getNode();
					// The enhancement runs before caching, so cached documents are already
					// enhanced; setting a deployer after a schema is cached does not change that
					// entry.
					if (componentDeployer != null) {
						schemaDocument = componentDeployer.enhanceSchema(schemaDocument);
					}

					theCachedSchemas.put(theSchemaFile, schemaDocument);
					return schemaDocument;
				} catch (TransformerException e) {
					throw new ProcessingException("Error performing custom meta transformation", e);
				}
			}
		}
		return null;
	}

	private Map<String, String> getTypes(File theSchemaFile, Map<File, Map<String, String>> theCachedTypeMaps)
			throws ProcessingException {
		if (theSchemaFile != null && binaryStorage.contains(theSchemaFile.getPath())) {
			if (theCachedTypeMaps.containsKey(theSchemaFile)) {
				return theCachedTypeMaps.get(theSchemaFile);
			} else {
				try (OutputStream outputStream = new ByteArrayOutputStream()) {
					// A new SAX parser is created on each cache miss.
					SAXParserFactory parserFactory = SAXParserFactory.newInstance();
					SAXParser parser = parserFactory.newSAXParser();
					SAXSchemaReader schemaReader = new SAXSchemaReader();

					StreamResult result = new StreamResult(outputStream);
					// The flattened output is buffered fully in memory and then parsed from those
					// bytes.
					transformResult(SCHEMA_CUSTOM_META_VALUES_FLATENER, theSchemaFile, result);

					ByteArrayInputStream stream = new ByteArrayInputStream(
							((ByteArrayOutputStream) result.getOutputStream()).toByteArray());

					parser.parse(stream, schemaReader);

					Map<String, String> typeMap = schemaReader.getTypes();
					theCachedTypeMaps.put(theSchemaFile, typeMap);

					return typeMap;
				} catch (Exception e) {
					throw new ProcessingException("Cannot process schema file " + theSchemaFile.getAbsolutePath(), e);
				}
			}
		}
		return null;
	}

	void transformResult(String xsltName, File schemaFile, Result result) throws TransformerException {
		// The XSLT is loaded from the classpath and compiled on every call; only the results are
		// cached by the callers.
		try (InputStream xsltStream = getClass().getClassLoader().getResourceAsStream(xsltName)) {
			StreamSource xsltStreamSource = new StreamSource(xsltStream);
			Transformer transformer = transformerFactory.newTransformer(xsltStreamSource);
			// A schema missing from storage is reported as a TransformerException, which the
			// callers wrap.
			try (InputStream stream = binaryStorage.get(schemaFile).orElseThrow(
					() -> new TransformerException("File was not found: " + schemaFile))) {
				Source source = new StreamSource(stream);
				transformer.transform(source, result);
			}
		} catch (IOException e) {
			// I/O errors are converted so that callers only have to handle TransformerException.
			throw new TransformerException("Unable to load XSLT", e);
		}
	}

	/**
	 * This replaces the storage used for every read and containment check that follows.
	 */
	void setBinaryStorage(BinaryStorage binaryStorage) {
		this.binaryStorage = binaryStorage;
	}

}
