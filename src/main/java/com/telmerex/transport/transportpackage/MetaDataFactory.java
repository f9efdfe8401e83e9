package com.telmerex.transport.transportpackage;

import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorageBase;
import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.util.JAXBUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates MetaDataFile objects from the input file when asked.
 */
public class MetaDataFactory implements Configurable
{
	/**
	 * Initialize the logger.
	 **/
	private static final Logger LOG = LoggerFactory.getLogger(MetaDataFactory.class);

	/**
	 * Created eagerly. The private constructor keeps this the only instance created by this class.
	 */
	private static MetaDataFactory instance = new MetaDataFactory();

	private MetaDataFactory()
	{
	}

	public static MetaDataFactory getInstance()
	{
		return instance;
	}

	@Override
	public void configure(Configuration config) throws ConfigurationException
	{

	}

	/**
	 * Creates a new instance of the MetaDataFile of the given type by parsing the input file. If the type is unknown or the file cannot be read or parsed, null is returned.
	 *
	 * @param binaryStorage binaryStorage Instance that will be used to retrieve metadata files.
	 * @param type Type of the metadata file (Pages, Components, etc)
	 * @param file Input file to parse
	 * @return MetaDataFile A MetaDataFile object, initialized from the given input file.
	 */
	public MetaDataFile createMetaDataFile(BinaryStorageBase binaryStorage, String type, File file)
	{
		MetaDataFile result = null;
		try
		{
			// getCanonicalPath can throw IOException. That is caught below and gives a null
			// result.
			LOG.debug("Creating MetaDataFile for type=" + type + " from file " + file.getCanonicalPath());

			JAXBContext context = null;
			// Types are matched exactly and case-sensitively. Any other value leaves context null,
			// so null is returned without reading the file. A null type throws
			// NullPointerException from the switch, and that is not caught here.
			switch (type)
			{
				case "Pages":
				{
					context = JAXBUtil.getContext(PageMetaData.class);
					break;
				}
				case "Components":
				{
					context = JAXBUtil.getContext(ComponentMetaData.class);
					break;
				}
				case "Binaries":
				{
					context = JAXBUtil.getContext(BinaryMetaData.class);
					break;
				}
				case "ComponentPresentations":
				{
					context = JAXBUtil.getContext(ComponentPresentationMetaData.class);
					break;
				}
				case "Schemas":
				{
					context = JAXBUtil.getContext(SchemaMetaData.class);
					break;
				}
				case "Templates":
				{
					context = JAXBUtil.getContext(TemplateMetaData.class);
					break;
				}
				case "StructureGroups":
				{
					context = JAXBUtil.getContext(StructureGroupMetaData.class);
					break;
				}
			}
			if (context != null)
			{
				Unmarshaller unmarshaller = context.createUnmarshaller();
				try (InputStream stream = binaryStorage.get(file).get())
				{
					// Only IO and JAXB failures are turned into a null result. Other exceptions
					// propagate to the caller.
					result = (MetaDataFile) unmarshaller.unmarshal(stream);
				}
			}
		}
		catch (IOException e)
		{
			LOG.error("Could not construct MetaDataFile for {} from file {}. ",type, file, e);
		}
		catch (JAXBException e)
		{
			LOG.error("Could not parse MetaDataFile for {} from file {}. ", type, file, e);
		}
		// Null means unknown type, unreadable file or unparsable content.
		return result;
	}
}
