package com.telmerex.transport.transportpackage;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;
import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorageBase;
import com.jaldeza.delivery.deployer.steps.TelmerexContentDataException;
import com.jaldeza.delivery.deployer.steps.util.TelmerexStepUtil;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.transport.ProcessingPackage;
import com.telmerex.transport.TransactionControlType;
import com.telmerex.transport.transportpackage.json.Binaries;
import com.telmerex.util.JAXBUtil;
import com.telmerex.util.StringUtils;
import com.telmerex.util.TCMURI;
import com.telmerex.util.URIUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Transport Package represents a package file (zip, folder) that includes the header, instructions and metadata files.
 * It is a simple wrapper to the transport package contents.
 */
@SuppressWarnings("unused")
public class TransportPackage implements ProcessingPackage
{
	/**
	 * Initialize the logger.
	 **/
	private static final Logger LOG = LoggerFactory.getLogger(TransportPackage.class);
	/**
	 * Shared by all instances. Reading with a configured ObjectMapper is thread-safe.
	 */
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	public static final String DEPLOY_ACTION = "Deploy";
	public static final String UNDEPLOY_ACTION = "Undeploy";
	private boolean dataPipeline;

	public TransportPackage(File location)
	{
		this.location = location;
	}

	public TransportPackage(File location, BinaryStorageBase binaryStorage)
	{
		this.location = location;
		this.binaryStorage = binaryStorage;
	}

	/**
	 * Field initializers run before the constructor bodies, so the location assigned in a
	 * constructor wins.
	 */
	private File location = new File("");

	//transaction.xml file
	private TransactionHeader header = null;

	//instructions.xml file
	private ProcessorInstructions instructions = null;

	//package.json file
	private com.telmerex.transport.transportpackage.json.Package jsonPackage = null;

	//binaries.json file
	private Binaries jsonBinaries = null;

	//XML file metadata (e.g. page_metadata.xml) files
	private Map<String, MetaDataFile> cachedMetadataFiles = new HashMap<>();

	private BinaryStorageBase binaryStorage = BinaryStorageBase.INSTANCE;

	private static final String PATH_SEPARATOR = FileSystems.getDefault().getSeparator();

	/**
	 * Returns location of Transport Package files (may be a zip file or folder)
	 * @return File File that represents the enclosing location
	 */
	public File getLocation()
	{
		return location;
	}

	/**
	 * @return the path of the package location ending in a separator, to which relative paths of
	 * the package are appended
	 */
	public String getLocationPath()
	{
		return location.getPath() + File.separator;
	}
	
	public TCMURI getTransactionId()
	{
		return getTransactionHeader().getTransactionId();
	}
	
	public TransactionControlType getTransactionControl()
	{
		return getTransactionHeader().getControl();
	}
	
	/**
	 * Constructs a transport package in the work folder and writes the given transaction header into it
	 * @param workFolder Work folder
	 * @param header Transaction header
	 */
	public TransportPackage(File workFolder, TransactionHeader header)
	{
		this(workFolder, header, BinaryStorageBase.INSTANCE);
	}

	public TransportPackage(File workFolder, TransactionHeader header, BinaryStorageBase binaryStorage)
	{
		this.binaryStorage = binaryStorage;
		this.header = header;
        // Folder name is the file-safe transaction id, then ".", then the control state, giving
        // one folder per transaction and state.
        String packageFileName = URIUtils.createFileSafeName(header.getTransactionId()) + "." + header.getControl();
		try
		{
			location = new File(workFolder.getCanonicalPath() + File.separatorChar + packageFileName);

			binaryStorage.createDirectories(location.toPath());

			this.toFile(location, "transaction.xml");
		}
		catch (IOException ioe)
		{
			LOG.error("Could not create TransportPackage for " + packageFileName, ioe);
		}
	}


	/**
	 * Used to define a temporary folder for a continued transaction
	 * @param workFolder Work folder
	 * @param header Transaction header
	 * @param definedFolder Explicit work folder
	 * @param control Control State to use for the transaction
	 */
	public TransportPackage(File workFolder, TransactionHeader header, String definedFolder, String control)
	{
		this(workFolder, header, definedFolder, control, BinaryStorageBase.INSTANCE);
	}

	public TransportPackage(File workFolder, TransactionHeader header, String definedFolder, String control, BinaryStorageBase binaryStorage)
	{
		this.binaryStorage = binaryStorage;
		this.header = header;
		try
		{
			// An existing definedFolder is reused as it is, and no directories are created for it.
			// transaction.xml is rewritten in both branches.
			if (binaryStorage.contains(definedFolder))
			{
				location = new File(definedFolder);
			} else {
				String packageFileName = URIUtils.createFileSafeName(header.getTransactionId()) + "." + control;
				location = new File(workFolder.getCanonicalPath() + File.separatorChar + packageFileName);
				binaryStorage.createDirectories(location.toPath());
			}
			this.toFile(location, "transaction.xml");
		}
		catch(IOException ioe)
		{
			LOG.error("Could not create TransportPackage for " + header.getTransactionId(), ioe);
		}
	}


	/**
	 * @return TransactionHeader for this transport package
	 */
	public TransactionHeader getTransactionHeader()
	{
		// Parsed lazily from transaction.xml. On failure the header stays null, an unchecked
		// exception is thrown, and the next call retries.
		if (header == null)
		{
			try
			{
				String xml = getFromFile(location);
				header = TransactionHeader.newInstance(xml);
			}
			catch (IOException ioe)
			{
				LOG.error("Could not read Transaction Header from " + location.getName(), ioe);
				throw new TelmerexContentDataException("Could not read Transaction Header from " + location.getName(), ioe);
			}
			catch (SAXException se)
			{
				LOG.error("Could not parse Transaction Header from " + location.getName(), se);
				throw new TelmerexContentDataException("Could not parse Transaction Header from " + location.getName(), se);
			}
		}
		return header;
	}

	/**
	 * Sets transaction header to the specified transaction header.
	 *
	 * @param transactionHeader Instance of TransactionHeader.
	 */
	public void setTransactionHeader(TransactionHeader transactionHeader)
	{
		// The header is replaced before writing, so it stays updated in memory even if the write
		// fails.
		this.header = transactionHeader;
		try
		{
			toFile(location, "transaction.xml");
		}
		catch (IOException ioe)
		{
			LOG.error("Could not create Transaction Header file for " + location.getName(), ioe);
		}
	}

	/**
	 * Returns complete object model for ProcessorInstructions xml file
	 * @return A ProcessorInstructions object, initialized from the instructions.xml file
	 */
	public ProcessorInstructions getProcessorInstructions()
	{
		if (instructions == null)
		{
			try
			{
				File instructionFile = new File(location.getPath() + File.separatorChar + "instructions.xml");
				if (!binaryStorage.contains(instructionFile.getPath()))
				{
					LOG.debug("Could not find ProcessorInstructions in {}", instructionFile.getCanonicalPath());
					// Nothing is cached on this path, so every call rechecks storage. getAction
					// and getMetaDataFile dereference the result without a null check.
					return null;
				}
				instructions = this.unmarshallInstructions(instructionFile);
			}
			catch (IOException ioe)
			{
				LOG.error("Could not read ProcessorInstructions for " + location.getName(), ioe);
			}
			catch (JAXBException se)
			{
				LOG.error("Could not parse ProcessorInstructions for " + location.getName(), se);
			}

		}
		return instructions;
	}

	/**
	 * Returns complete object model for the PackageInstructions json file.
	 * @return object model
	 */
	public com.telmerex.transport.transportpackage.json.Package getPackageInstructions()
	{
		if (jsonPackage == null)
		{
			try
			{
				File packageFile = new File(location.getPath() + File.separatorChar + "package.json");
				if (!binaryStorage.contains(packageFile.getPath()))
				{
					LOG.debug("Could not find {}", packageFile.getCanonicalPath());
					jsonPackage = new com.telmerex.transport.transportpackage.json.Package();
				}
				else
				{
					LOG.debug("Found {}", packageFile.getCanonicalPath());
					// The flag is set as soon as package.json exists, before parsing, so it stays
					// true even if parsing then fails.
					dataPipeline = true;
					Optional<InputStream> inputStream = binaryStorage.get(packageFile);
					if (!inputStream.isPresent())
					{
						LOG.error("Could not get content for package for {}", packageFile.getAbsolutePath());
						throw new TelmerexContentDataException("Could not get json package " + packageFile.getAbsolutePath());
					}
					try (InputStream stream = binaryStorage.get(packageFile).get())
					{
						jsonPackage = OBJECT_MAPPER.readValue(inputStream.get(), com.telmerex.transport.transportpackage.json.Package.class);
					}
				}
			}
			catch (Exception ex)
			{
				LOG.error("Could not parse json package for " + location.getName(), ex);
				// Every failure, including the missing-content one thrown just above, is wrapped
				// here. jsonPackage stays null, so the next call tries again.
				throw new TelmerexContentDataException("Could not parse json package.", ex);
			}
		}
		return jsonPackage;
	}

	/**
	 * Returns complete object model for the Binaries json file.
	 * @return object model
	 * @throws ProcessingException if the binaries json file cannot be read or parsed
	 */
	public Binaries getBinaryInstructions() throws ProcessingException
	{
		if (jsonBinaries == null)
		{
			try
			{
				File binariesFile = new File(location.getPath() + File.separatorChar + "binaries.json");
				if (!binaryStorage.contains(binariesFile.getPath()))
				{
					LOG.debug("Could not find {}", binariesFile.getCanonicalPath());
					// A missing binaries.json gives an empty Binaries, which is cached.
					jsonBinaries = new Binaries();
				}
				else
				{
					LOG.debug("Binaries descriptor found at {}", binariesFile.getCanonicalPath());
					Optional<InputStream> inputStream = binaryStorage.get(binariesFile);
					jsonBinaries = OBJECT_MAPPER.readValue(inputStream.get(), Binaries.class);
				}
			}
			catch (IOException ioe)
			{
				LOG.error("Could not parse json package for " + location.getName(), ioe);
				// Jackson parse errors are IOException subclasses, so malformed JSON also ends up
				// here.
				throw new ProcessingException("Could not parse json binaries.", ioe);
			}
		}
		return jsonBinaries;
	}

	/**
	 * Creates Locale object for component json
	 * @param componentNode json node for the component data
	 * @return Locale
	 */
	public Locale getBinaryLocale(JsonNode componentNode)
	{
		String locale = null;
		if (componentNode.has("locale"))
		{
			locale = componentNode.get("locale").asText();
		}
		// A missing or empty "locale" field gives a null Locale.
		if (StringUtils.isNotEmpty(locale))
		{
			return Locale.forLanguageTag(locale);
		}
		return null;
	}

	/**
	 * Returns jsonNode for the binary component stored in json file.
	 * It is used for getting specific binary metadata, such as locale.
	 * @param binaryKey binary key
	 * @return json node that represents binary metadata
	 */
	public JsonNode getBinaryComponentJsonNode(String binaryKey)
	{
		try
		{
			// getCanonicalPath can throw, and that is logged as a read failure.
			File componentFile = new File(location.getCanonicalPath() + File.separatorChar + "Components" + File.separatorChar + binaryKey + ".json");
			Optional<InputStream> inputStream = binaryStorage.get(componentFile);
			if (inputStream.isPresent())
			{
				try
				{
					return OBJECT_MAPPER.readTree(inputStream.get());
				}
				catch (IOException e)
				{
					LOG.error("Failed to parse component file " + componentFile.getName(), e);
				}
			}
		}
		catch (IOException e)
		{
			LOG.error("Failed to read component file " + binaryKey + ".json", e);
		}
		// Returns NullNode rather than null for a missing or unreadable file. has() then returns
		// false, so getBinaryLocale returns null instead of failing.
		return NullNode.getInstance();
	}

	/**
	 * Checks the map of cached metadata files, and if an entry is found, returns it.
	 * If not found in the map, the metadata file is parsed and created, and added to the map of cached metadata files
	 * @param type - Type of metadata (page, component, binary..)
	 * @param name - name of the file (page_metadata.xml, for example)
	 * @return MetaDataFile initialized with the contents of file name (if found)
	 */
	public MetaDataFile getMetaData(String type, String name)
	{
		MetaDataFactory factory = MetaDataFactory.getInstance();

		File metaDataFile = new File(location, name);
		MetaDataFile result = null;
		// The key is the File's path string. addMetaDataFile builds it the same way, so added
		// entries take the place of files on disk.
		String cacheKey = metaDataFile.toString();
		if (!cachedMetadataFiles.containsKey(cacheKey))
		{
			// Files that are absent are not cached, so later calls check storage again and return
			// null.
			if (binaryStorage.contains(metaDataFile.getPath()))
			{
				result = factory.createMetaDataFile(binaryStorage, type, metaDataFile);
				if (result == null)
				{
					// Cache an empty object instead of null
					LOG.info("Could not find MetaDataFile for {} with name {}", type, name);
					// Parse failures are cached as an empty object, so the file is not parsed
					// again and callers get a non-null result.
					result = new MetaDataFile();
				}
				cachedMetadataFiles.put(cacheKey, result);
			}
		}
		else
		{
			return cachedMetadataFiles.get(cacheKey);
		}
		return result;
	}

	/**
	 * Adds a new metadata file to the transport package.
	 *
	 * @param metaDataFile Instance of MetaDataFile object representing the metadata file contents
	 * @param name The filename for future reference
	 */
	public void addMetaDataFile(MetaDataFile metaDataFile, String name)
	{
		File metaFile = new File(location, name);
		cachedMetadataFiles.put(metaFile.toString(), metaDataFile);
	}

	/**
	 * Sets the processor instructions.
	 *
	 * @param instructions Instance of ProcessorInstructions object
	 */
	public void setInstructions(ProcessorInstructions instructions)
	{
		// Replaces the cached instructions only. instructions.xml is not written.
		this.instructions = instructions;
	}

	public BinaryStorageBase getBinaryStorage()
	{
		return binaryStorage;
	}

	/**
	 * Returns a human-readable string representation of this TransportPackage
	 */
	@Override
	public String toString()
	{
		return "[TransportPackage transactionId=" + getTransactionHeader().getTransactionId() + "]";
	}

	/**
	 * Marshals the given ProcessorInstructions into a file
	 *
	 * @param file The destination file to serialize instructions into
	 * @param pi The instance of ProcessInstructions to serialize
	 */
	private void marshalToFile(File file, ProcessorInstructions pi) throws IOException
	{
		try
		{
			JAXBUtil.marshalToFile(pi, file);
		}
		catch (JAXBException e)
		{
			LOG.debug("Could not create instructions.xml because of: " + e.getMessage(), e);
			throw new IOException("Could not create instructions.xml because of: " + e.getMessage(), e);
		}
	}

	/**
	 * Reads transaction.xml file contents from the location
	 *
	 * @param fromLocation - Location of package
	 * @return string representation of the transaction.xml file contents
	 */
	private String getFromFile(File fromLocation) throws IOException
	{
		// Always reads transaction.xml inside the given package folder.
		return binaryStorage.folderFileReader().apply(fromLocation, "transaction.xml");
	}

	/**
	 * Writes the transaction header as XML into a file
	 *
	 * @param writeLocation Location to which the transaction header will be written
	 * @param name Name to use
	 */
	public void toFile(File writeLocation, String name) throws IOException
	{
		try
		{
			// Building this message calls toString, which calls getTransactionHeader, even when
			// debug logging is off.
			LOG.debug("Writing" + this + " to " + writeLocation.getCanonicalPath() + File.separatorChar + name);
			// Serializes the header field, so header must be assigned before this is called. The
			// constructors set it before calling toFile for that reason.
			byte[] dataBytes = header.toXML().getBytes("UTF-8");
			binaryStorage.fileWriter().accept(new File(writeLocation.getCanonicalPath() + File.separatorChar + name), dataBytes);
		}
		catch (UnsupportedEncodingException e)
		{
			LOG.error("Unsupported encoding writing transaction header to disk", e);
			throw new IOException("Unsupported encoding writing transaction header to disk: " + e.getMessage());
		}
	}

	/**
	 * Unmarshalls contents of ProcessorInstructions
	 * @param instructionFile file
	 * @return instructions
	 * @throws JAXBException if the instructions cannot be parsed
	 */
	private ProcessorInstructions unmarshallInstructions(File instructionFile) throws JAXBException, IOException
	{
		JAXBContext context = JAXBUtil.getContext(ProcessorInstructions.class);
		Unmarshaller unmarshaller = context.createUnmarshaller();
		Optional<InputStream> inputStream = binaryStorage.get(instructionFile);
		try (InputStream stream = inputStream.get())
		{
			return (ProcessorInstructions) unmarshaller.unmarshal(stream);
		}
	}

    @Override
    public String getAction()
	{
        ProcessorInstructions processorInstructions = getProcessorInstructions();
        return processorInstructions == null ? null : processorInstructions.getAction();
    }

	/**
	 * Retrieves the MetadataFile contained in the package, by looking up the MetaData for the input type
	 * in ProcessorInstructions, and then retrieving metadata from true location.
	 *
	 * @param type (Pages, Components, etc)
	 * @return MetaDataFile - Representation of the transported metadata xml file
	 */
	public MetaDataFile getMetaDataFile(String type)
	{
		MetaData metaData = getProcessorInstructions().getMetaData(type);
		// Null when the instructions list no metadata for this type, or when the named file is
		// absent.
		return metaData != null ? getMetaData(type, metaData.getName()) : null;
	}

	public boolean isDataPipeline()
	{
		return dataPipeline;
	}

	public Optional<String> getSchemaTitle(File schemaFile)
	{
		// Empty when the file is absent, unparsable, or has no title. "title" is preferred over
		// "Title". textValue is null for non-text nodes, and map turns that into empty.
		return binaryStorage.get(schemaFile).map((stream) -> {
			try
			{
				JsonNode schema = OBJECT_MAPPER.readTree(stream);
				JsonNode title = schema.get("title");
				if (title == null)
				{
					title = schema.get("Title");
				}
				return title == null ? null : title.textValue();
			}
			catch (IOException e)
			{
				LOG.error("Failed to parse schema file " + schemaFile.getName(), e);
				return null;
			}
		});
	}

	/**
	 * Helper that loads the raw file contents for a given item based on its path
	 */
	public Optional<String> getRawContent(TransportPackage transportPackage, com.telmerex.transport.transportpackage.json.Item item) throws ProcessingException
	{
		String itemPath = item.getPath();
		if (itemPath.contains("\\")) // Windows-style path separators
		{
			// Backslashes become the first character of the platform separator. On Unix, "a\b"
			// becomes "a/b".
			itemPath = itemPath.replace('\\', PATH_SEPARATOR.charAt(0));
		}

		TransportPackage.FileLocation fileLocation = new TransportPackage.FileLocation(itemPath, item.getFileName());
		// Optional.of throws if the loader returns null, so the result is never empty.
		return Optional.of(
				transportPackage.withResource(fileLocation, TelmerexStepUtil::getRawContent));
	}

	public <R> R withResource(TransportPackage.FileLocation pair, Function<? super InputStream, ? extends R> function) throws ProcessingException
	{
		Path basePath = Paths.get(location.getPath());
		Path normalizedBase = basePath.toAbsolutePath().normalize();
		// The target is made absolute and normalized before the prefix check, so a key or value
		// containing ".." or an absolute path that escapes the package folder is rejected. For
		// example, location "pkg" with key "../x" resolves outside "pkg" and throws.
		Path target = basePath.resolve(pair.getKey()).resolve(pair.getValue()).toAbsolutePath().normalize();
		if (!target.startsWith(normalizedBase))
		{
			throw new ProcessingException("Unable to find file: " + target);
		}
		// After the containment check, the same two hops are resolved again, and the result must
		// exist in binary storage or a ProcessingException is thrown.
		Path path = resolveAndCheckPath(Arrays.asList(pair.getKey(), pair.getValue()), basePath);

		try (InputStream inputStream = binaryStorage.get(path.toFile()).get())
		{
			return function.apply(inputStream);
		}
		catch (IOException e)
		{
			// The IOException is wrapped in an unchecked RuntimeException, so callers catching
			// ProcessingException do not receive it.
			throw new RuntimeException(new ProcessingException("Unable to load file: " + path, e));
		}
	}

	/**
	 * Resolves one hop per call and checks existence only once no hops remain. For example, hops
	 * ["Components", "x.json"] on "pkg" checks "pkg/Components/x.json". An empty list checks the
	 * path itself.
	 */
	Path resolveAndCheckPath(List<String> hops, Path path) throws ProcessingException
	{
		if (!hops.isEmpty())
		{
			return this.resolveAndCheckPath(hops.subList(1, hops.size()), path.resolve(hops.get(0)));
		}
		else if (binaryStorage.contains(path.toString()))
		{
			return path;
		}
		else
		{
			throw new ProcessingException("Unable to find file: " + path);
		}
	}

	public static class FileLocation extends AbstractMap.SimpleEntry<String, String>
	{
		public FileLocation(String key, String value)
		{
			super(key, value);
			Objects.requireNonNull(key);
			// super stores the pair first, but a null key or value still fails construction.
			Objects.requireNonNull(value);
		}
	}
}
