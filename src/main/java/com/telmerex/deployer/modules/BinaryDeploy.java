/*
 * Deploys binary files from a transport package along two paths. During setup it reads the
 * package's Binaries metadata and gathers the page, component presentation and component URIs
 * shipped in the same package. It then checks that all binary URLs are unique and deploys,
 * straight away, any binaries listed only in the package's JSON binary instructions. Afterwards
 * each Binaries section goes through processSection, which in deploy mode validates variant ids
 * and structure groups once, and then through processItem, which deploys component-linked binaries
 * or copies unmanaged ones. Deployed binaries pass through processBinary, which registers a check
 * worker on the thread's transaction before calling DeploymentHandler.
 */
package com.telmerex.deployer.modules;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.DeploymentHandler;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.Processor;
import com.telmerex.deployer.SectionVisitor;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.BinaryContentDAO;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.deploy.workers.BinaryCheckerWorker;
import com.telmerex.storage.deploy.workers.TCDURIWrapper;
import com.telmerex.storage.filesystem.FSBinaryContentDAO;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.transport.transportpackage.Binary;
import com.telmerex.transport.transportpackage.BinaryKey;
import com.telmerex.transport.transportpackage.BinaryMetaData;
import com.telmerex.transport.transportpackage.Component;
import com.telmerex.transport.transportpackage.ComponentKey;
import com.telmerex.transport.transportpackage.ComponentPresentationKey;
import com.telmerex.transport.transportpackage.MetaData;
import com.telmerex.transport.transportpackage.MetaDataFile;
import com.telmerex.transport.transportpackage.MetaKey;
import com.telmerex.transport.transportpackage.PageKey;
import com.telmerex.transport.transportpackage.ProcessorInstructions;
import com.telmerex.transport.transportpackage.Section;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.transport.transportpackage.json.Binaries;
import com.telmerex.util.StringUtils;
import com.telmerex.util.TCDURI;
import com.telmerex.util.TCMURI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deploys images and generic Binaries.
 */
public class BinaryDeploy extends SectionVisitor
{
	private static final Logger LOG = LoggerFactory.getLogger(BinaryDeploy.class);

	/**
	 * Wrapped URIs of every page, component presentation and component in the package, built in
	 * setup and handed to each BinaryCheckerWorker, so it must be filled before any binary is
	 * processed.
	 */
	private Set<TCDURIWrapper> transportPackageItemIds;
	/**
	 * Binary metadata of the current package; null when the package has none, which makes setup
	 * return false and makes every JSON binary count as needing deployment.
	 */
	private MetaDataFile<BinaryKey, Binary> binaryMeta;

	private Binaries jsonBinaries;
	/**
	 * Filled by convertJsonBinary with the schema id of the component matching a JSON binary, and
	 * read when that binary is processed in setup.
	 */
	private Map<TCMURI, TCMURI> jsonBinaryIdToSchemaId = new HashMap<>();
	/**
	 * True only when the processor instructions' action is exactly "Deploy"; it gates the
	 * validation in processSection and the worker registration in verifyBinaryDeploy.
	 */
	private boolean deploymentMode;
	/**
	 * Makes the variant validation in processSection run once per package; reset to false at the
	 * end of setup.
	 */
	private boolean binariesValidated;

	public BinaryDeploy( Configuration config ) throws ConfigurationException
	{
		super( config );
	}

    /**
     * Deploy modules are no longer associated with a particular
     * Processor.
     * @param p Unused.
     */
    @Deprecated
	public BinaryDeploy( Configuration config, Processor p ) throws ConfigurationException
	{
        this( config );
    }

	/**
	 * Prepares per-package state and deploys JSON-only binaries immediately, so those are deployed
	 * even when false is returned for a package without Binaries metadata.
	 */
	protected boolean setup()
	{
		TransportPackage currentPackage = getCurrentTransportPackage();

		ProcessorInstructions instructions = currentPackage.getProcessorInstructions();

		MetaData binaryMetaInfo = instructions.getMetaData( "Binaries" );
		// Both the metadata description and the data file are looked up under the name Binaries.
		binaryMeta = currentPackage.getMetaData( "Binaries", binaryMetaInfo.getName() );

		// First collect all page, component presentation and component ids to be deployed in this
		// package; the JSON binaries below are checked against them too
		transportPackageItemIds = collectTransportPackageItemIds( );
		LOG.debug("Items in package " + transportPackageItemIds);

		// Set before the JSON binaries are processed because verifyBinaryDeploy reads it for each
		// of them.
		this.deploymentMode = "Deploy".equals(instructions.getAction());

		try
		{
			this.jsonBinaries = currentPackage.getBinaryInstructions();
		}
		catch ( ProcessingException e )
		{
			LOG.warn( "Failed to process binaries.json! Execution will continue but some binaries may not be processed.", e);
		}

		if ( this.jsonBinaries != null && !this.jsonBinaries.getBinaries().isEmpty() )
		{
			// JSON binaries whose id also appears in binaryMeta are dropped here and handled
			// through the sections instead; binaries that fail conversion are dropped as well.
			final List<Binary> filteredJsonBinaries = this.jsonBinaries.getAllItems()
					.filter( this::isJsonDeployNeeded )
					.map( this::convertJsonBinary )
					.filter( Optional::isPresent )
					.map( Optional::get )
					.collect( Collectors.toList() );

			// Checks URLs across the metadata binaries and the filtered JSON ones together; a
			// duplicate throws a RuntimeException that is not caught here, so setup stops before
			// any JSON binary is deployed.
			validateAllBinaryURLs( filteredJsonBinaries );

			filteredJsonBinaries.forEach( binary -> {
				// JSON binaries are read from the package's Binaries folder at the binary's own
				// path, whereas section items take their path from the section.
				File binaryFile = new File(getCurrentTransportPackage().getLocation().getPath() + File.separator + "Binaries"
						+ File.separator + binary.getPath());

				try
				{
					// Holds null for binaries whose component was not found during conversion, so
					// they deploy without a schema reference.
					final TCMURI schemaId = this.jsonBinaryIdToSchemaId.getOrDefault( binary.getId(), null );

					processBinary(binary, binaryFile, schemaId );
				}
				catch ( ProcessingException e )
				{
					// A failure on one JSON binary is logged and the loop moves on to the next.
					LOG.error( "Failed to process binary: {}", binary, e );
				}
			} );
		}

		//If there are no binaries to process, exit now.
		if (binaryMeta == null)
		{
			return false;
		}

		this.binariesValidated = false;

		return true;
	}

	@Override
	protected String getRootSectionName()
	{
		return "Binaries";
	}

	@Override
	protected void processSection( Section section ) throws ProcessingException
	{
		// Before processing the first section: verify if we can deploy all binaries
		if(this.deploymentMode && !this.binariesValidated)
		{
			this.binariesValidated = true;

			Map<String, String> binaries = new HashMap<>();
	        Iterator<Binary> binaryIterator = binaryMeta.iterator();
	        while (binaryIterator.hasNext())
	        {
	        	Binary binary = binaryIterator.next();
	        	LOG.debug("Validating binary " + binary);
	            validateVariantId(binary);

	            // "Internally" structure full qualified uri + variantId (which can be empty)
				String key = binary.getId() + "#" + binary.getVariantId();
				String existingSGId = binaries.put(key, binary.getStructureGroupId());
				if(existingSGId != null && !existingSGId.equals(binary.getStructureGroupId()))
				{
					throw new ProcessingException("Binary variant " + binary + " is published into multiple structure groups (" + existingSGId + "), which is not allowed");
				}
	        }
		}

		// Validation runs before delegating, so a conflict throws before the superclass handles
		// the first section.
		super.processSection( section );
	}

	/**
	 * An empty variant skips the check; otherwise it must be at most 64 characters, each a letter,
	 * digit, '-', ':', '_' or '.'. Example: "thumb_2x" passes, "thumb 2x" fails on the space.
	 */
	private void validateVariantId(Binary binary) throws ProcessingException
	{
		String variantId = binary.getVariantId();
		if (StringUtils.isNotEmpty(variantId) && ( (variantId.length() > 64) || !variantId.matches("\\A[A-Za-z0-9[-:_\\.]]+\\z")))
        {
			throw new ProcessingException("Binary variant " + binary + " has an invalid variant id. It may be 64 characters maximum and use only A-Z,a-z,0-9,_,-,. "
    				+ "characters");
        }
	}

	/**
	 * Only BinaryKey items are handled, and anything else in the section is ignored; the file path
	 * joins the package location, the section's relative path and the key name.
	 */
	protected void processItem( Object item, Section currentSection ) throws ProcessingException
	{
		if ( item instanceof BinaryKey )
		{
			BinaryKey binaryKey = (BinaryKey) item;
			TCMURI binaryId = binaryKey.getId();

			File binaryFile;
			binaryFile = new File(getCurrentTransportPackage().getLocation().getPath() + File.separator
					+ currentSection.getRelativePath() + binaryKey.getName());

			// A NULL_URI id marks a binary with no component: it is looked up by section path
			// instead of by key, and copied rather than deployed.
			if ( !TCMURI.NULL_URI.equals( binaryId ) )
			{	//If the binary is associated with a component
				// Custom metadata and schema come from the component with the same id when the
				// package contains one; otherwise no schema reference is passed.
				Binary binary = binaryMeta.getMetaData( binaryKey );
				Component componentMeta = getComponentMetadata( binaryKey );
				TCMURI schemaId = null;
				if ( componentMeta != null )
				{
					binary.setCustomMeta( componentMeta.getComponentMetaFacade().getCustomMeta() );
					schemaId = componentMeta.getSchemaId();
				}
				processBinary( binary, binaryFile, schemaId );
			}
			else
			{ //If the binary is not associated with a component
				// The cast requires the Binaries metadata file to be a BinaryMetaData, which
				// provides the lookup by path.
				BinaryMetaData binaryMetaCopy = (BinaryMetaData) binaryMeta;
				String path = createUnmanagedBinaryPath( currentSection );
				Binary binary = binaryMetaCopy.getUnmanagedBinary( path + "/" + binaryKey.getName() );
				handleBinaryWithoutURI(binaryFile, binary);
			}


		}
	}
	
	/**
	 * Builds the path from section names, skipping the root: for sections Binaries > img > logos
	 * it returns "/img/logos", and processItem then appends "/" and the file name.
	 */
	private String createUnmanagedBinaryPath( Section currentSection )
	{
		String path = "";
			if ( currentSection.getParent() != null )
			{
				path = path + createUnmanagedBinaryPath( currentSection.getParent() );
				path = path + "/" + currentSection.getName();
			}
		return path;
	}

	/**
	 * Copies the file to the binary's path under the publication's file-system storage location;
	 * when the publication's DAO is not an FSBinaryContentDAO nothing is copied. Stream errors are
	 * logged and swallowed, while a DAO lookup failure becomes a ProcessingException.
	 */
	private void handleBinaryWithoutURI(File binaryFile, Binary binary) throws ProcessingException
	{
		ProcessorInstructions instructions = getCurrentTransportPackage().getProcessorInstructions();
		int publicationId = instructions.getPublicationId().getItemId();

		try
		{
			BinaryContentDAO binaryContentDAO = (BinaryContentDAO) StorageManagerFactory
					.getDAOForTransaction(publicationId, StorageTypeMapping.BINARY_CONTENT, LocalThreadTransaction.getTransactionId());

			if ( binaryContentDAO instanceof FSBinaryContentDAO )
			{
				FSBinaryContentDAO fsbinaryDAO = (FSBinaryContentDAO) binaryContentDAO;
				File newBinaryFile = new File( fsbinaryDAO.getStorageLocation( publicationId ), binary.getPath() );
				LOG.info( "Copying " + binaryFile.getAbsolutePath() + " to " + newBinaryFile.getAbsolutePath() );
				try (InputStream stream = getBinaryStorage().get(binaryFile).get())
				{
					getBinaryStorage().put(newBinaryFile.getPath(), stream);
				}
				catch (IOException e)
				{
					LOG.error("Error occurred while closing input stream for resource '{}' with message: {}",
							binaryFile.toString(),
							e.getMessage());

				}
			}
		}
		catch ( StorageException e )
		{
			throw new ProcessingException("Unable to retrieve BinaryContent DAO for storage of binary without URI", e);
		}
	}

	/**
	 * This method is used to retrieve the meta data of the component that is a
	 * multimedia item. Normally this is done in the ComponentDeploy but in case
	 * of a binary we need to do this here.
	 * 
	 * @param binaryKey
	 * 
	 * @return Component
	 */
	private Component getComponentMetadata( BinaryKey binaryKey )
	{
		TransportPackage transportPackage = getCurrentTransportPackage();
		ProcessorInstructions instructions = transportPackage.getProcessorInstructions();

		MetaData componentMetaInfo = instructions.getMetaData( "Components" );
		MetaDataFile<ComponentKey, Component> componentMeta = transportPackage.getMetaData( "Components", componentMetaInfo.getName() );

		if ( componentMeta != null )
		{
			// Linear scan for the first component whose id equals the key's id, which first has
			// its full custom metadata set through the publication's binary-meta ItemDAO; if that
			// DAO lookup fails the match is skipped and scanning continues, ending in null when
			// nothing matched.
			Iterator<Component> iterator = componentMeta.iterator();
			while ( iterator.hasNext() )
			{
				Component component = iterator.next();
				if ( component.getId().equals( binaryKey.getId() ) )
				{
					try
					{
						ItemDAO itemDAO = (ItemDAO) StorageManagerFactory.getDAOForTransaction( component.getId().getPublicationId(), StorageTypeMapping.BINARY_META, LocalThreadTransaction.getTransactionId() );
						itemDAO.setFullCustomMeta( component.getComponentMetaFacade() );
						return component;
					}
					catch ( StorageException e )
					{
						LOG.warn( "Unable to transform binary custom metadata, skipping", e);
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Both URIs use the binary's publication and item ids, and only the binary-meta URI carries
	 * the variant id; the component URI and, when given, the schema URI become the references
	 * passed to DeploymentHandler, after the check worker is registered.
	 */
	protected void processBinary(Binary binary, File binaryFile, TCMURI schemaTargetTCMURI) throws ProcessingException
	{
		try
		{
			TCDURI binaryMetaURI = new TCDURI( binary.getId().getPublicationId(),
                    481036337168L, // binary meta
                    binary.getId().getItemId(),
                    binary.getVariantId() );

			TCDURI componentURI  = new TCDURI( binary.getId().getPublicationId(),
                    206158430224L, // component meta
                    binary.getId().getItemId() );

			verifyBinaryDeploy( binaryMetaURI, binary );
            Set<TCDURI> references = new HashSet<>();
            references.add( componentURI);
            if(schemaTargetTCMURI != null)
            {
            	references.add( new TCDURI(schemaTargetTCMURI));
            }
            DeploymentHandler.deploy(binaryMetaURI, binary, binaryFile, references, getBinaryStorage().fileReader(), getBinaryStorage().fileWriter());
		}
		catch ( StorageException se )
		{
			throw new ProcessingException("Could not deploy binary " + binary, se);
		}
	}

	/**
	 * Registers a worker on the active transaction that checks whether the
	 * binary can be deployed.
	 * 
	 * @param binaryURI the URI of the binary to check
	 */
	private void verifyBinaryDeploy(TCDURI binaryURI, Binary binary) throws StorageException, ProcessingException
	{
		//Only need to do this verification when it is a deploy request
		if ( this.deploymentMode )
		{
			// Needs an active thread transaction; the worker gets the binary's structure group,
			// its URL path and the package item ids collected in setup.
			TransactionLog transaction = LocalThreadTransaction.get();
			LOG.debug("Active thread transaction: {}.", transaction.getTransactionId());
			transaction.addTransactionWorker( new BinaryCheckerWorker( binaryURI, binary.getStructureGroupId(), binary.getURLPath(), transportPackageItemIds, transaction.getTransactionId() ) );
		}
	}

	private Set<TCDURIWrapper> collectTransportPackageItemIds()
	{
		// Walks every root section of the package; other key types, binaries included, are not
		// collected.
		Set<TCDURIWrapper> result = new HashSet<TCDURIWrapper>();
		for ( Iterator<Section> iterator = getCurrentTransportPackage().getProcessorInstructions().getSections(); iterator.hasNext(); )
		{
			Section rootSection = iterator.next();

			processSectionForKeys(rootSection, result);
		}
		return result;
	}

	private void processSectionForKeys(Section section, Set<TCDURIWrapper> rcSet)
	{
		LOG.debug("Processing section for page/dcp keys " + section.getName());
		for ( Iterator<MetaKey> i = section.getFileItems(); i.hasNext(); )
		{
			MetaKey key = i.next();

			if ( key instanceof PageKey)
			{
				PageKey pageKey = (PageKey) key;

				TCDURI pageUri = new TCDURI( pageKey.getId().getPublicationId(),
                        1168231104576L, // page meta
                        pageKey.getId().getItemId());


                rcSet.add( new TCDURIWrapper(pageUri));
			}
			else if ( key instanceof ComponentPresentationKey)
			{
				ComponentPresentationKey cpKey = (ComponentPresentationKey) key;

                TCDURI cpUri = new TCDURI( cpKey.getComponentId().getPublicationId(),
                        73014444080L, // component presentation
                        cpKey.getComponentId().getItemId());


				rcSet.add( new TCDURIWrapper(cpUri));
			}
			else if ( key instanceof ComponentKey)
			{
				ComponentKey compKey = (ComponentKey) key;

				TCDURI cUri = new TCDURI( compKey.getId().getPublicationId(),
                        206158430224L, // component meta
                        compKey.getId().getItemId());

                rcSet.add( new TCDURIWrapper(cUri));
			}
		}
		// Recursion reaches nested sections, so keys at any depth are collected.
		for ( Section subSection : section.getSubSections() )
		{
			processSectionForKeys(subSection, rcSet);
		}
	}

	/**
	 * Copies the id, path, MIME type and URL into a legacy Binary, without setting a variant id or
	 * structure group. Any exception, including an unparsable CM URI, yields an empty Optional
	 * after a warning, so setup skips that binary.
	 */
	private Optional<Binary> convertJsonBinary( com.telmerex.transport.transportpackage.json.Binary binary )
	{
		try
		{
			final Binary converted = new Binary();

			converted.setId( new TCMURI( binary.getCMURI().toString() ) );
			converted.setPath( binary.getPath() );
			converted.setType( binary.getMimeType() );
			converted.setUrlPath( binary.getUrl() );

			Component component = this.getComponentMetadata( converted.getKey() );

			if ( component != null )
			{
				converted.setCustomMeta( component.getComponentMetaFacade().getCustomMeta() );
				jsonBinaryIdToSchemaId.put( converted.getId(), component.getSchemaId() );
			}

			return Optional.of( converted );
		}
		catch ( Exception e )
		{
			LOG.warn("Failed to convert json binary to legacy binary", e);
		}

		return Optional.empty();
	}


	/**
	 * Counts metadata binaries whose id text equals the JSON binary's CM URI text; deployment is
	 * needed only when the count is zero, so a binary present in both sources is deployed only
	 * through the sections.
	 */
	private boolean isJsonDeployNeeded( com.telmerex.transport.transportpackage.json.Binary binary )
	{
		if ( this.binaryMeta == null ) return true;

		final long count = StreamSupport.stream( Spliterators.spliteratorUnknownSize(this.binaryMeta.iterator(), Spliterator.ORDERED), false )
				.map( Binary::getId )
				.filter( id -> id.toString().equals( getSafeCMURI( binary ) ) )
				.count();

		return count == 0;
	}

	/**
	 * Parse failures are logged here rather than thrown, so the stream filter in
	 * isJsonDeployNeeded keeps running.
	 */
	private String getSafeCMURI( com.telmerex.transport.transportpackage.json.Binary binary )
	{
		try
		{
			return binary.getCMURI().toString();
		}
		catch ( ParseException e )
		{
			LOG.error("Failed to parse CMURI", e);
		}

		return "";
	}


	/**
	 * Validate that the url of all binaries within a specific publication are
	 * unique
	 */
	private void validateAllBinaryURLs(List<Binary> convertedJsonBinaries)
	{
		// Metadata binaries and converted JSON binaries are pooled, and each must add a new URL
		// path to the set; the first repeat throws. Example: /img/a.png in the metadata and again
		// in the JSON fails the deploy.
		List<Binary> allBinaries = new ArrayList<>();

		if (binaryMeta != null)
		{
			StreamSupport.stream( Spliterators.spliteratorUnknownSize(binaryMeta.iterator(), Spliterator.ORDERED), false)
					.forEach( allBinaries::add );
		}

		if ( convertedJsonBinaries != null && !convertedJsonBinaries.isEmpty() )
		{
			allBinaries.addAll( convertedJsonBinaries );
		}

		final Set<String> uniqueUrls = new HashSet<>();

		allBinaries.forEach( binary -> {
			boolean result = uniqueUrls.add(binary.getURLPath());

			if (!result)
			{
				throw new RuntimeException("In a publication Binary URLs has to be unique, but binary " + binary.toString() + " does not have unique url. Failing deploy!");
			}
		} );

	}



}
