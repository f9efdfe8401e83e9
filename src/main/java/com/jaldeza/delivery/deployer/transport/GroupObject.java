/*
 * JAXB binding for one Object element inside a Group, reading its Type, Id, Content and Metadata
 * attributes by field access. Only getters exist, so the values are filled in by unmarshalling.
 */
package com.jaldeza.delivery.deployer.transport;

import com.telmerex.util.CMURI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
public class GroupObject {
    @XmlAttribute(name = "Type")
    private String type;
    @XmlAttribute(name = "Id")
    @XmlJavaTypeAdapter(CMURIAdapter.class)
    private CMURI id;
    @XmlAttribute(name = "Content")
    private String content;
    @XmlAttribute(name = "Metadata")
    private String metadata;

    public String getType() {
        return type;
    }

    public CMURI getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public String getMetadata() {
        return metadata;
    }
}
