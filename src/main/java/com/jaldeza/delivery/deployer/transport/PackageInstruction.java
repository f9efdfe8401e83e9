/*
 * Root JAXB binding for a Package document, holding Version and Id attributes plus its Group
 * elements, each of which holds GroupObject entries. Unmarshalling this class therefore builds the
 * whole Package, Group and Object tree, which callers then read through the getters.
 */
package com.jaldeza.delivery.deployer.transport;

import com.telmerex.util.CMURI;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "Package")
@XmlAccessorOrder(XmlAccessOrder.UNDEFINED)
@XmlAccessorType(XmlAccessType.FIELD)
public class PackageInstruction {

    @XmlAttribute(name = "Version")
    private String version;

    @XmlAttribute(name = "Id")
    @XmlJavaTypeAdapter(CMURIAdapter.class)
    private CMURI cmUri;

    @XmlElement(name = "Group")
    private List<Group> groups = new ArrayList<Group>();

    public String getVersion() {
        return version;
    }

    public CMURI getCmUri() {
        return cmUri;
    }

    public List<Group> getGroups() {
        return groups;
    }
}
