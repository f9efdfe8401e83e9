/*
 * Deploys component metadata from a transport package. process first runs a ComponentProcessor
 * over the package's binary storage within the thread's transaction. If the package has Components
 * metadata, process then gives each component schema information through an
 * ItemDeploySchemaManager and flags components matching a BinaryKey under the Binaries section as
 * multimedia. Each component is then deployed through processComponent, which reads the
 * binaryStorage field set by process, so process must run first for each package.
 */
package com.telmerex.deployer.modules;

import com.google.common.collect.Sets;
import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorage;
import com.jaldeza.delivery.security.xml.SecureXmlProcessingUtils;
import com.jaldeza.delivery.security.xml.XmlRestriction;
import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.DeploymentHandler;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.Processor;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.transport.transportpackage.BinaryKey;
import com.telmerex.transport.transportpackage.Component;
import com.telmerex.transport.transportpackage.ComponentKey;
import com.telmerex.transport.transportpackage.MetaData;
import com.telmerex.transport.transportpackage.MetaDataFile;
import com.telmerex.transport.transportpackage.MetaKey;
import com.telmerex.transport.transportpackage.ProcessorInstructions;
import com.telmerex.transport.transportpackage.Section;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.TCDURI;

import java.io.StringWriter;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Main deployer for component data. Each component's metadata is extracted from the transport
 * package, enriched with schema information and deployed.
 */
public class ComponentDeploy extends com.telmerex.deployer.Module
{
	private static final Logger LOG = LoggerFactory.getLogger(ComponentDeploy.class);
	/**
	 * Shared by all instances and restricted to local files; a new Transformer is created for each
	 * logged document.
	 */
	private static TransformerFactory transformerFactory = SecureXmlProcessingUtils.createTransformerFactory(XmlRestriction.makeForLocalFiles());

	/**
	 * Components metadata of the current package; null when absent, which ends process right after
	 * the ComponentProcessor run.
	 */
	private MetaDataFile<ComponentKey, Component> componentMeta;
	private BinaryStorage binaryStorage;

	/**
	 * Main c'tor for ComponentDeploy
	 * @param config The Configuration that this Module instance should be initialized with
	 * @throws ConfigurationException If configuration is invalid
	 */
	public ComponentDeploy( Configuration config ) throws ConfigurationException
	{
		super( config );
	}

    /**
     * Deploy modules are no longer associated with a particular
     * Processor.
     * @param p Unused.
     */
    @Deprecated
	public ComponentDeploy( Configuration config, Processor p ) throws ConfigurationException
	{
		this( config );    
	}

	public void process( TransportPackage data ) throws ProcessingException
	{
		ComponentProcessor componentProcessor = new ComponentProcessor();
		ProcessorInstructions instructions = data.getProcessorInstructions();

		MetaData componentMetaInfo = instructions.getMetaData( "Components" );
		componentMeta = data.getMetaData( "Components", componentMetaInfo.getName() );
		binaryStorage = (BinaryStorage) data.getBinaryStorage();

		TransactionLog transaction = LocalThreadTransaction.get();
		// Runs for every package, before the null check, so it happens even when there is no
		// Components metadata.
		componentProcessor.process(binaryStorage, data, transaction.getTransactionId() );

        if (componentMeta == null)  return;

		ItemDeploySchemaManager schemaHelper = new ItemDeploySchemaManager( data );
		schemaHelper.setComponentDeployer( this );

		for ( Iterator<Component> iterator = componentMeta.iterator(); iterator.hasNext(); )
		{
			Component component = iterator.next();

            // A missing Binaries section means no component counts as binary. Both branches set
            // schema information the same way, and only binary components are flagged as
            // multimedia.
            if ( componentIsBinary( component, data.getProcessorInstructions().getSection( "Binaries" ) ) )
            {
                LOG.debug( "Component metadata was found for binary item, will be handled here" );
                schemaHelper.setSchemaInformationOnItem( component, component.getSchemaId() );
                component.setMultimedia( true );
            }
            else
            {
                schemaHelper.setSchemaInformationOnItem( component, component.getSchemaId() );
            }

			logDocument("Component metadoc: ", component.getCustomMeta() );
			processComponent( component );
		}
	}

    /**
     * Depth-first search of the section and its subsections for a BinaryKey with the component's
     * id, returning on the first match.
     */
    private boolean componentIsBinary( Component component, Section currentSection )
    {
        if ( currentSection == null ) return false;

        for ( Iterator<MetaKey> fileItems = currentSection.getFileItems(); fileItems.hasNext(); )
        {
            MetaKey fileItem = fileItems.next();

            if ( fileItem instanceof BinaryKey )
            {
                BinaryKey binaryItem  = (BinaryKey) fileItem;
                if ( binaryItem.getId().equals( component.getId() ) )
                {
                    return true;
                }
            }
        }
        for ( Section subSection : currentSection.getSubSections() )
        {
            if ( componentIsBinary( component, subSection ) )
                return true;
        }

        return false;
    }

    /**
     * Serializes the DOM node only when debug logging is enabled, so the transform cost is skipped
     * otherwise; transform errors are logged and do not propagate.
     */
    private void logDocument(String message, Node document)
	{
		if ( LOG.isDebugEnabled() )
		{
			try
			{
				Source source = new DOMSource(document);
				StringWriter stringWriter = new StringWriter();
				Result result = new StreamResult(stringWriter);
				Transformer transformer = transformerFactory.newTransformer();
				transformer.transform(source, result);
				LOG.debug(message + "\n" + stringWriter.getBuffer().toString());
			}
			catch (TransformerException e)
			{
				LOG.error("Failed to transform document {}", document, e );
			}
		}
	}

	/**
	 * The references hold only the schema URI, and the item URI uses the component's publication
	 * and item ids. A StorageException is logged and rethrown as a ProcessingException, which
	 * process does not catch, so the remaining components are not deployed.
	 */
	protected void processComponent( Component component ) throws ProcessingException
    {
        try
        {
            HashSet<TCDURI> refs = Sets.newHashSet(new TCDURI( component.getSchemaId() ));
            TCDURI itemURI = new TCDURI(component.getId().getPublicationId(),
                    206158430224L, // component meta
                    component.getId().getItemId());
            DeploymentHandler.deploy(itemURI, component, refs, binaryStorage.fileReader(), binaryStorage.fileWriter());
        }
		catch ( StorageException e )
		{
			LOG.error( "Failed to process component {} deploy.", component, e );
			throw new ProcessingException( "Could not deploy component  " + component, e );
		}
	}

	/**
	 * Returns the schema unchanged; subclasses can override it to alter the document.
	 */
	protected Document enhanceSchema( Document schema ) throws ProcessingException
	{
		return schema;
	}
}
