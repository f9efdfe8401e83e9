/*
 * Pipeline step that, for the Deploy action only, walks the items of the unpacked package's
 * instructions and reads each item's bytes from binary storage. It parses pages, components and
 * component presentations into content data objects, keyed by item id. For pages and components,
 * the matching schema item in the package is found and its text is attached to the parsed object.
 * One extractor gathers all parsed objects into a single map, which becomes the step result. A
 * failure on any item stops the walk and surfaces as a ProcessingException. Other actions return
 * null.
 */
package com.jaldeza.delivery.deployer.steps;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.deployer.api.processing.annotations.Step;
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStep;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStepResult;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ProcessingContext;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StepDataProvider;
import com.jaldeza.delivery.deployer.api.processing.pipeline.data.StepDataKeyUtil;
import com.jaldeza.delivery.deployer.impl.model.step.BasicExecutableStepResult;
import com.jaldeza.delivery.deployer.steps.util.ContentParser;
import com.jaldeza.delivery.deployer.steps.util.TelmerexStepUtil;
import com.telmerex.data.json.ContentDataCompPresentation;
import com.telmerex.data.json.ContentDataPage;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.transport.transportpackage.json.ComponentPresentation;
import com.telmerex.transport.transportpackage.json.Item;
import com.telmerex.transport.transportpackage.json.JsonType;
import com.telmerex.transport.transportpackage.json.Package;
import com.telmerex.transport.transportpackage.json.SchemaItem;
import com.telmerex.util.CMURI;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Step("TelmerexContentDataStep")
public class TelmerexContentDataStep implements ExecutableStep
{

    private static final Logger LOG = LoggerFactory.getLogger( TelmerexContentDataStep.class );
    /**
     * A component counts as indexable when its schema text contains this string anywhere.
     */
    private static final String IS_INDEXABLE = "isIndexable";

    @Override
    public void configure( final Configuration configuration ) throws ConfigurationException
    {

    }

    @Override
    public ExecutableStepResult process( final ProcessingContext context, final StepDataProvider stepDataProvider )
            throws ProcessingException
    {
        // Null arguments fail at once with NullPointerException, before the action is checked.
        Objects.requireNonNull( context, "Processing Context should be present." );
        Objects.requireNonNull( stepDataProvider, "StepDataProvider should be present." );

        // Process only from Deploy action
        if ( context.getAction().equals( "Deploy" ) )
        {
            try
            {
                // Retrieve package.
                File location = TelmerexStepUtil.getPackageUnzipLocation( context, stepDataProvider );
                // The same binary storage is used here and later to read each item's bytes.
                TransportPackage transportPackage = new TransportPackage( location, stepDataProvider.getBinaryStorage() );
                Package packageInstructions = transportPackage.getPackageInstructions();

                // One extractor instance serves every item, so its map is the combined result.
                ContentDataExtractor contentDataExtractor = new ContentDataExtractor( stepDataProvider, transportPackage );
                // The first item that throws ends the forEach, and the data gathered so far is not
                // returned.
                packageInstructions.getAllItems()
                        .map( i -> new ItemPackageWrapper( i, packageInstructions ) )
                        .forEach( contentDataExtractor );
                return new BasicExecutableStepResult( contentDataExtractor.getStepData() );
            }
            catch ( final TelmerexContentDataException e )
            {
                // Only the extractor's unchecked exception is translated here. A
                // ProcessingException from locating the package propagates unchanged.
                LOG.error( "Could not deploy content data", e );
                throw new ProcessingException( "Failed to execute " + TelmerexContentDataStep.class.getSimpleName(), e );
            }
        }
        // Actions other than Deploy produce no result.
        return null;
    }

    /**
     * accept cannot declare checked exceptions, so every failure is rethrown as
     * TelmerexContentDataException.
     */
    static class ContentDataExtractor implements Consumer<ItemPackageWrapper>
    {
        /**
         * A single mutable map filled by all handlers; an item whose key already exists replaces
         * the earlier value.
         */
        private Map<String, Object> stepData;
        private final StepDataProvider stepDataProvider;
        private final TransportPackage transportPackage;

        ContentDataExtractor( StepDataProvider stepDataProvider, TransportPackage transportPackage )
        {
            this.stepData = new HashMap<>();
            this.stepDataProvider = stepDataProvider;
            this.transportPackage = transportPackage;
        }

        public Map<String, Object> getStepData()
        {
            return this.stepData;
        }

        @Override
        public void accept( final ItemPackageWrapper item )
        {
            Item i = item.getItem();
            // itemType starts empty, so the error message can still be built when reading the
            // location or bytes fails before the type is known.
            String itemType = "";
            try
            {
                Path location = i.getLocation( transportPackage.getLocation().toPath() );
                // The reader's result is cast to a byte array, so the whole file is held in
                // memory.
                byte[] content = ( byte[] ) stepDataProvider.getBinaryStorage().fileReader().apply( location.toFile() );
                itemType = i.getItemType();
                JsonType type = JsonType.findByName( itemType );
                // If findByName returns null, switching on it throws NullPointerException, which
                // the catch below turns into a step failure.
                switch ( type )
                {
                    case PAGE:
                        handlePage(item, i, content);
                        break;
                    case COMPONENT_PRESENTATION:
                        // The cast gives access to the component and template ids. An item of this
                        // type that is not a ComponentPresentation raises ClassCastException,
                        // which is caught below.
                        handleComponentPresentation( ( ComponentPresentation ) i, content );
                        break;
                    case COMPONENT:
                        handleComponent(item, content);
                        break;
                    default:
                        // Types without a handler are skipped and add no step data.
                        LOG.debug( "Found json content of type {} without implemented handler", itemType );
                        break;
                }
            }
            catch ( Exception e )
            {
                LOG.error( "Failed to process item type. Type: " + itemType, e );
                // This also catches the IllegalArgumentException thrown inside the handler
                // lambdas, so those failures arrive wrapped twice.
                throw new TelmerexContentDataException( "Failed to process item type. Type: " + itemType, e );
            }
        }

        private void handleComponent( final ItemPackageWrapper itemPackageWrapper, final byte[] content ) throws ParseException
        {
            // An item whose CM URI is absent adds nothing.
            Optional<CMURI> cmUri = itemPackageWrapper.getItem().getCMURI();
            cmUri.ifPresent(
                    pageId ->
                    {
                        try
                        {
                            // Parsing component content and storing it as step data
                            ContentDataPage contentDataPage =
                                    ContentParser.parseContentDataPage( pageId, new String( content, StandardCharsets.UTF_8 ) );
                            // A null parse result is skipped rather than stored.
                            if ( contentDataPage != null )
                            {
                                // Passing true lets the schema decide indexability for components;
                                // pages pass false.
                                bindRelatedSchemaInformation( contentDataPage, itemPackageWrapper.getPackageInstructions(), true );
                                stepData.put( StepDataKeyUtil.createStepDataKeyForComponent( pageId.getItemId() ), contentDataPage );
                            }
                        }
                        catch ( ProcessingException e )
                        {
                            LOG.error( "Failed to parse component content: page id =  content = " + pageId + new String( content,
                                    StandardCharsets.UTF_8 ), e );
                            // ProcessingException is checked and cannot leave the lambda. accept
                            // wraps this again in TelmerexContentDataException.
                            throw new IllegalArgumentException( e );
                        }
                    }
            );
        }

        /**
         * Finds the first schema item in the package whose CM URI equals the parsed object's
         * schema CM URI. A schema whose URI fails to parse is logged and treated as not matching.
         * On a match, the schema file is read as UTF-8 text and attached, and the indexable flag
         * is set to true only when checkIndexable is set and the text contains isIndexable.
         * Without a match, the object keeps the values the parser gave it.
         */
        private void bindRelatedSchemaInformation(final ContentDataPage contentDataPage, final Package pkg, final boolean checkIndexable)
        {
            Optional<SchemaItem> schemaItem = pkg
                    .getSchemas()
                    .stream()
                    .filter( schema ->
                    {
                        try
                        {
                            Optional<CMURI> schemaCMURI = schema.getCMURI();
                            // An object with no schema matches nothing, so no schema file is read.
                            return schemaCMURI.isPresent() &&
                                    contentDataPage.getSchema() != null &&
                                    schemaCMURI.get().equals( contentDataPage.getSchema().getCMURI() );
                        }
                        catch ( ParseException e )
                        {
                            LOG.warn( "Unable to parse schema CMURI " +
                                    "from one of ids. Package: {} or Component: {}", schema.getId(),
                                    contentDataPage.getSchema() != null ? contentDataPage.getSchema().getId() : null );
                        }
                        return false;
                    } )
                    .findFirst();

            schemaItem.ifPresent( s ->
            {
                Path location = s.getLocation( transportPackage.getLocation().toPath() );
                byte[] schemaByteContent = ( byte[] ) stepDataProvider.getBinaryStorage().fileReader().apply( location.toFile() );
                String schemaContent = new String(schemaByteContent, StandardCharsets.UTF_8);
                contentDataPage.setRelatedSchema( schemaContent );
                // Example: a component whose schema text contains isIndexable becomes indexable,
                // while a page with the same schema gets false because checkIndexable is false.
                contentDataPage.setIndexable( checkIndexable && schemaContent.contains( IS_INDEXABLE ) );
            } );
        }

        /**
         * Follows the same flow as handleComponent, but uses the page key, keeps indexability off,
         * and reads the CM URI from the item passed in.
         */
        private void handlePage( final ItemPackageWrapper itemPackageWrapper, final Item i, final byte[] content )
                throws ParseException
        {
            Optional<CMURI> cmUri = i.getCMURI();
            cmUri.ifPresent( pageId ->
            {
                try
                {
                    // Parsing pages and storing them as step data
                    ContentDataPage contentDataPage =
                            ContentParser.parseContentDataPage( pageId, new String( content, StandardCharsets.UTF_8 ) );
                    if ( contentDataPage != null )
                    {
                        bindRelatedSchemaInformation( contentDataPage, itemPackageWrapper.getPackageInstructions(), false );
                        stepData.put( StepDataKeyUtil.createStepDataKeyForPage( pageId.getItemId() ), contentDataPage );
                    }
                }
                catch ( ProcessingException e )
                {
                    LOG.error( "Failed to parse page content: page id =  content = " + pageId + new String( content,
                            StandardCharsets.UTF_8 ), e );
                    // This unchecked exception can leave the lambda, and accept wraps it in
                    // TelmerexContentDataException.
                    throw new IllegalArgumentException( e );
                }

            } );
        }

        /**
         * The key uses only the component's item id, so a later presentation of the same component
         * replaces an earlier one. No schema is bound for presentations.
         */
        private void handleComponentPresentation( final ComponentPresentation i, final byte[] content )
                throws ParseException, ProcessingException
        {
            CMURI componentId = i.getComponentId();
            CMURI templateId = i.getTemplateId();
            ContentDataCompPresentation contentDataCP =
                    ContentParser.parseCompPresentationContent( componentId, templateId, new String( content, StandardCharsets.UTF_8 ) );
            if ( contentDataCP != null )
            {
                stepData.put( StepDataKeyUtil.createStepDataKeyForCompPresentation( componentId.getItemId() ), contentDataCP );
            }
        }

    }

    /**
     * Pairs each item with the package instructions it came from, so the handlers can look up
     * schemas. Every wrapper in one run shares the same Package.
     */
    private static class ItemPackageWrapper
    {
        private Item item;
        private Package packageInstructions;

        private ItemPackageWrapper( final Item item, final Package pkg )
        {
            this.item = item;
            this.packageInstructions = pkg;
        }

        public Item getItem()
        {
            return this.item;
        }

        public Package getPackageInstructions()
        {
            return this.packageInstructions;
        }
    }
}
