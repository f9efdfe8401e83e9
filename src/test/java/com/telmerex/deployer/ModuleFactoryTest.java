/*
 * Configures the ModuleFactory singleton with a step that binds Type "Pages" to PageDeploy. It
 * then checks that a Module element given by type resolves to that class and that a module with
 * only the (Configuration, Processor) constructor receives the processor. It also checks that an
 * unbound type and an unloadable transformer class each end in a ConfigurationException. The
 * factory is shared, so the binding from the first test may still be there in the second, which
 * uses a type bound nowhere.
 */
package com.telmerex.deployer;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.XMLConfigurationReader;
import com.telmerex.deployer.modules.PageDeploy;
import com.telmerex.transport.transportpackage.TransportPackage;

import java.io.StringReader;

import org.junit.Test;
import org.xml.sax.InputSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * How a module step's Module configuration becomes a module.
 */
public class ModuleFactoryTest {

    @Test
    public void typeResolvesToTheConfiguredClassAndAModuleWithTheOldConstructorGetsTheProcessor() throws Exception {
        ModuleFactory factory = ModuleFactory.getInstance();
        // The Step's Module children set the Type-to-Class bindings used for later lookups.
        factory.configure(config("<Step><Module Type=\"Pages\" Class=\"" + PageDeploy.class.getName() + "\"/></Step>"));
        Processor processor = new Processor("Deploy");

        Configuration byType = config("<Module Type=\"Pages\"/>");
        assertTrue(factory.createModuleOnPreference(byType, processor) instanceof PageDeploy);
        // Resolving by type also writes the resolved class name back into the given configuration
        // as its Class attribute.
        assertEquals(PageDeploy.class.getName(), byType.getAttribute("Class"));

        // OldModule has only the two-argument constructor, and the factory must pass the same
        // Processor into it.
        Module old = factory.createModuleOnPreference(config("<Module Class=\"" + OldModule.class.getName() + "\"/>"), processor);
        assertSame(processor, ((OldModule) old).processor);
    }

    @Test
    public void moduleWithoutClassBindingOrWithAnUnusableTransformerIsRefused() throws Exception {
        // Each element must throw on its own. fail(module) names the XML that got through.
        for (String module : new String[]{"<Module Type=\"Unbound\"/>",
                "<Module Class=\"" + PageDeploy.class.getName() + "\"><Transformer Class=\"no.such.Transformer\"/></Module>"}) {
            try {
                ModuleFactory.getInstance().createModuleOnPreference(config(module), new Processor("Deploy"));
                fail(module);
            } catch (ConfigurationException e) {
                // refused
            }
        }
    }

    private static Configuration config(String xml) throws ConfigurationException {
        // Parses the XML string into the Configuration that the factory reads.
        return new XMLConfigurationReader().readConfiguration(new InputSource(new StringReader(xml)));
    }

    /**
     * A module written against the deprecated constructor only.
     */
    public static class OldModule extends Module {

        /**
         * Kept so the test can check which processor the factory handed over.
         */
        private final Processor processor;

        public OldModule(Configuration configuration, Processor processor) throws ConfigurationException {
            super(configuration, processor);
            this.processor = processor;
        }

        @Override
        public void process(TransportPackage transportPackage) {
        }
    }
}
