/*
 * Exposes a DOM node as a Configuration tree. Attribute values become named values, child elements
 * become nested configurations reached by path fragments, and text content is read on demand.
 * Attribute strings are variable-resolved once in the constructor, while decryption through
 * Crypto.decryptIfNecessary runs on every read, so stored values stay in their encrypted form.
 * Each navigation method wraps the found DOM node in a new XMLConfiguration that points at the
 * same node, not a copy, and DOM reads are done under the instance lock.
 */
package com.jaldeza.delivery.configuration.xml;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.configuration.ConfigurationPath;
import com.jaldeza.delivery.configuration.ConfigurationPathFragment;
import com.jaldeza.delivery.configuration.Value;
import com.jaldeza.delivery.configuration.utils.CollectionUtil;
import com.jaldeza.delivery.configuration.utils.ConditionUtil;
import com.jaldeza.delivery.configuration.values.StringValue;
import com.telmerex.configuration.VariableResolverUtil;
import com.telmerex.crypto.Crypto;
import com.telmerex.util.StringUtils;
import com.telmerex.util.xml.XMLMergeUtil;
import com.telmerex.util.xml.XMLUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLConfiguration implements Configuration {

    private static final Logger LOG = LoggerFactory.getLogger(XMLConfiguration.class);

    /**
     * The wrapped node, checked non-null in the constructor; navigation results and merge share it
     * by reference.
     */
    private final Node xmlConfiguration;

    private String nodeName;

    /**
     * Lazy cache of the direct child element configurations, built on the first call to
     * getConfigurations(); volatile so a list published by one thread is seen fully by others.
     */
    private volatile List<Configuration> availableConfigurations = null;

    /**
     * Starts as a mutable map that the constructor fills in attribute order, then is replaced by
     * an unmodifiable view so later reads cannot change it.
     */
    private Map<String, String> attributeNamesValues = new LinkedHashMap<>();

    /**
     * Creates a new XML configuration based on the given XML node.
     *
     * @param xmlConfiguration an XML node representing a configuration
     */
    public XMLConfiguration(Node xmlConfiguration) {
        this.xmlConfiguration = ConditionUtil.checkNotNull(xmlConfiguration, "The XML configuration node is required");
        this.nodeName = xmlConfiguration.getNodeName();
        if (xmlConfiguration.hasAttributes()) {
            for (int index = 0; index < xmlConfiguration.getAttributes().getLength(); index++) {
                Node attribute = xmlConfiguration.getAttributes().item(index);
                // Placeholders are resolved here once; decryption is deferred to getValue and
                // getValues.
                this.attributeNamesValues
                        .put(attribute.getNodeName(), VariableResolverUtil.resolveValue(attribute.getNodeValue()));
            }
        }
        this.attributeNamesValues = Collections.unmodifiableMap(attributeNamesValues);
    }

    @Override
    public String getName() {
        return nodeName;
    }

    public String getTextContent() throws ConfigurationException {
        String textContent;
        synchronized (this) {
            // By DOM rules, the text content joins the text of all descendants; it is then
            // resolved and decrypted again on each call.
            textContent = xmlConfiguration.getTextContent();
        }
        return decrypt(VariableResolverUtil.resolveValue(textContent));
    }

    @Override
    public Configuration getConfiguration(ConfigurationPath path) throws ConfigurationException {
        LOG.trace("Getting configuration for path : {}", path);
        XMLConfiguration xmlConfiguration;
        // An empty path leaves node at this element, so the result wraps the same node; a missing
        // step throws ConfigurationException from getSubNodeByStep.
        synchronized (this) {
            Node node = this.xmlConfiguration;
            for (ConfigurationPathFragment step : path.getConfigurationPathFragments()) {
                node = getSubNodeByStep(node, step);
            }
            xmlConfiguration = new XMLConfiguration(node);
            LOG.debug("Configuration with name '{}' retrieved", xmlConfiguration.getName());
        }
        return xmlConfiguration;
    }

    /**
     * Unlike the path variant, this returns null for a missing child instead of throwing, and it
     * requires this node to be an Element.
     */
    public Configuration getConfiguration(String childName) throws ConfigurationException {
        XMLConfiguration xmlConfiguration;
        synchronized (this) {
            checkMainConfiguration();
            LinkedHashMap<String, List<Node>> nodes = filterElementNodes(this.xmlConfiguration.getChildNodes());
            // The containsKey check is needed because the map only holds names that occur, and
            // every list in it holds at least one node.
            Node node = nodes.containsKey(childName) ? CollectionUtil.getFirst(nodes.get(childName), null) : null;
            xmlConfiguration = node != null ? new XMLConfiguration(node) : null;
        }
        return xmlConfiguration;
    }

    @Override
    public List<Configuration> getConfigurations(ConfigurationPath path) throws ConfigurationException {
        LOG.trace("Getting configuration(s) for path : {}", path);
        List<Configuration> xmlConfigurations = new ArrayList<>();

        synchronized (this) {
            Node node = xmlConfiguration;
            int stepIndex = 0;
            // For an empty path this is -1, so the loop body never runs and an empty list is
            // returned.
            int lastElementIndex = path.getConfigurationPathFragments().size() - 1;

            // The lastElement is the actual element type we are looking for, so we get all the nodes there
            for (ConfigurationPathFragment step : path.getConfigurationPathFragments()) {
                // Only the final fragment collects every child with its name, ignoring its key and
                // value; each earlier fragment descends into one child. E.g. for a/b/c the walk
                // enters a, then b, and returns all c children.
                if (stepIndex == lastElementIndex) {
                    List<Node> subNodes = getSubNodesByStep(node, step);
                    for (Node subNode : subNodes) {
                        Configuration configuration = new XMLConfiguration(subNode);
                        LOG.debug("Configuration with name '{}' retrieved", configuration.getName());
                        xmlConfigurations.add(configuration);
                    }
                } else {
                    node = getSubNodeByStep(node, step);
                }
                stepIndex++;
            }
        }
        return xmlConfigurations;
    }

    public List<Configuration> getConfigurations() {
        // A cache hit returns a copy, so callers may change their list without touching the cache;
        // the cache reflects the children present at the first call.
        if (availableConfigurations != null) {
            return new ArrayList<>(availableConfigurations);
        }
        List<Configuration> subConfigurations = new ArrayList<>();
        synchronized (this) {
            NodeList nodeList = xmlConfiguration.getChildNodes();
            for (int nodeIndex = 0; nodeIndex < nodeList.getLength(); nodeIndex++) {
                Node node = nodeList.item(nodeIndex);
                // Only element children count; text, comment and other node types are skipped.
                if (node instanceof Element) {
                    subConfigurations.add(new XMLConfiguration(node));
                }
            }
        }
        availableConfigurations = Collections.unmodifiableList(subConfigurations);
        return new ArrayList<>(subConfigurations);
    }

    /**
     * Gets the sub node belonging to the provided {@code step}.
     *
     * @param parentNode the parent node
     * @param step       the step to find a sub node for
     * @return a sub node for the given step
     * @throws ConfigurationException in case no node could be found for the given step
     */
    private Node getSubNodeByStep(Node parentNode, ConfigurationPathFragment step) throws ConfigurationException {
        LinkedHashMap<String, List<Node>> childNodes = filterElementNodes(parentNode.getChildNodes());
        List<Node> nodes = childNodes.get(step.getName());
        return getCollectionItemSubNodeByStep(nodes, step);
    }

    /**
     * With a key, returns the first node whose attribute equals the step value as a string; e.g. a
     * step named item with key id and value 2 picks the first item child with id="2". Without a
     * key it returns the first node. A missing name or no attribute match throws
     * ConfigurationException.
     */
    private Node getCollectionItemSubNodeByStep(List<Node> nodes, ConfigurationPathFragment step) throws ConfigurationException {
        if (nodes == null) {
            throw new ConfigurationException("No XML node found for the step " + step);
        }
        if (step.getKey() != null) {
            for (Node childNode : nodes) {
                // The cast holds because filterElementNodes keeps only Element nodes; getAttribute
                // returns an empty string for an absent attribute, so an absent attribute never
                // matches a non-empty value.
                if (((Element) childNode).getAttribute(step.getKey()).equals(step.getValue().asString())) {
                    return childNode;
                }
            }
        } else if (!nodes.isEmpty()) {
            return nodes.get(0);
        }
        throw new ConfigurationException("No XML node found for the step " + step);
    }

    private List<Node> getSubNodesByStep(Node parentNode, ConfigurationPathFragment step) throws ConfigurationException {
        LinkedHashMap<String, List<Node>> childNodes = filterElementNodes(parentNode.getChildNodes());
        List<Node> nodes = childNodes.get(step.getName());
        // Unlike getSubNodeByStep, this does not consult the step's key and value.
        if (nodes == null) {
            throw new ConfigurationException("No XML node(s) found for the step " + step);
        }
        return nodes;
    }

    /**
     * Groups element children by tag name, keeping document order inside each list and
     * first-appearance order across names; e.g. <a/><b/><a/> gives {a=[first a, second a], b=[b]}.
     */
    private LinkedHashMap<String, List<Node>> filterElementNodes(NodeList nodeList) {
        LinkedHashMap<String, List<Node>> nodeMap = new LinkedHashMap<>();

        for (int nodeIndex = 0; nodeIndex < nodeList.getLength(); nodeIndex++) {
            Node node = nodeList.item(nodeIndex);

            // Only return entries for Element nodes, ignore all others
            if (node instanceof Element) {
                if (!nodeMap.containsKey(node.getNodeName())) {
                    nodeMap.put(node.getNodeName(), new ArrayList<>());
                }
                nodeMap.get(node.getNodeName()).add(node);
            }
        }

        // Return non-null map
        return nodeMap;
    }

    public boolean hasValue(String name) {
        return attributeNamesValues.containsKey(name);
    }

    public Value getValue(String name) throws ConfigurationException {
        // A missing attribute and an empty one both yield null; only a non-empty value is
        // decrypted and wrapped.
        if (!this.attributeNamesValues.containsKey(name)) {
            LOG.debug("Such an attribute '" + name + "' is not found in configuration <" + this.nodeName + ">");
            return null;
        }
        String value = this.attributeNamesValues.get(name);
        return StringUtils.isNotEmpty(value) ? new StringValue(decrypt(value)) : null;
    }

    public Map<String, Value> getValues() throws ConfigurationException {
        Map<String, Value> values = new HashMap<>();
        // Unlike getValue, this includes empty attributes as StringValue entries, and the HashMap
        // does not keep attribute order.
        for (Map.Entry<String, String> entry : attributeNamesValues.entrySet()) {
            String value = decrypt(entry.getValue());
            values.put(entry.getKey(), new StringValue(value));
        }
        return values;
    }

    /**
     * Decryption failures surface as ConfigurationException carrying the original item text.
     */
    private String decrypt(String item) throws ConfigurationException {
        try {
            return Crypto.decryptIfNecessary(item);
        } catch (GeneralSecurityException e) {
            throw new ConfigurationException("Could not decrypt attribute " + item, e);
        }
    }

    private void checkMainConfiguration() throws ConfigurationException {
        if (!(xmlConfiguration instanceof Element)) {
            throw new ConfigurationException("The configuration should be based on an XML element, but type: " + xmlConfiguration.getNodeType());
        }
    }

    @Override
    public Configuration merge(Configuration config, String schemaFile) throws ConfigurationException {
        try {
            LOG.debug("About to merge config for: {}, with schema: {}", config.getName(), schemaFile);
            XMLMergeUtil merger = new XMLMergeUtil(schemaFile);
            // The other configuration must be an XMLConfiguration because its node is read
            // directly; this node goes to the merger first, and the merged node is wrapped in a
            // new configuration.
            return new XMLConfiguration(merger.merge(this.xmlConfiguration, ((XMLConfiguration) config).xmlConfiguration));
        } catch (ParserConfigurationException | IOException | SAXException e) {
            throw new ConfigurationException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public String toString() {
        // Serializes the whole owner document, not just this node, then drops lines that are empty
        // or hold only spaces and tabs, e.g. "a\n  \nb" becomes "a\nb".
        return XMLUtils.convertDocumentToString(this.xmlConfiguration.getOwnerDocument()).replaceAll("(?m)^[ \t]*\r?\n", "");
    }

    /**
     * Creates a deep copy of this configuration by serializing and deserializing it.
     *
     * @return the copied configuration
     */
    public synchronized Configuration deepCopy() throws ConfigurationException {
        try {
            // Any failure while cloning is rethrown as ConfigurationException.
            return (Configuration) SerializationUtils.clone(this);
        } catch (Exception e) {
            throw new ConfigurationException(e);
        }
    }
}
