package com.telmerex.configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The legacy configuration view over a DOM node: the node's attributes are its values, its child nodes its
 * children. Attribute values have their ${NAME:-default} variables resolved when read; setAttribute writes
 * through to the node.
 */
public class Configuration implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Node node;

    public Configuration(Node node) {
        this.node = node;
    }

    public String getName() {
        return node.getNodeName();
    }

    public boolean hasAttribute(String name) {
        return node instanceof Element && ((Element) node).hasAttribute(name);
    }

    /**
     * @throws ConfigurationException when the node has no such attribute
     */
    public String getAttribute(String name) throws ConfigurationException {
        if (!hasAttribute(name)) {
            throw new ConfigurationException("Attribute '" + name + "' not found in configuration <" + getName() + ">");
        }
        return VariableResolverUtil.resolveValue(((Element) node).getAttribute(name));
    }

    public String getAttribute(String name, String defaultValue) {
        return hasAttribute(name) ? VariableResolverUtil.resolveValue(((Element) node).getAttribute(name)) : defaultValue;
    }

    public synchronized void setAttribute(String name, String value) {
        ((Element) node).setAttribute(name, value);
    }

    /**
     * @return the first child element of that name or, when there is none, an empty configuration of that
     * name (no attributes, no children)
     */
    public Configuration getChild(String name) {
        List<Configuration> children = getChildrenByName(name);
        if (!children.isEmpty()) {
            return children.get(0);
        }
        return new Configuration(node.getOwnerDocument().createElement(name));
    }

    /**
     * @return every child node in document order, text (#text) and comment (#comment) nodes included
     */
    public List<Configuration> getChildren() {
        List<Configuration> children = new ArrayList<>();
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            children.add(new Configuration(nodes.item(i)));
        }
        return children;
    }

    /**
     * @return the child elements of that name, in document order
     */
    public List<Configuration> getChildrenByName(String name) {
        List<Configuration> children = new ArrayList<>();
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && name.equals(nodes.item(i).getNodeName())) {
                children.add(new Configuration(nodes.item(i)));
            }
        }
        return children;
    }

    @Override
    public String toString() {
        // The element's start tag with its attributes, e.g. <Module Type="PageDeploy">
        StringBuilder text = new StringBuilder("<").append(getName());
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
            text.append(' ').append(attributes.item(i).getNodeName())
                    .append("=\"").append(attributes.item(i).getNodeValue()).append('"');
        }
        return text.append('>').toString();
    }
}
