/*
 * JAXB binding for a Group element, using field access: its Name attribute and each nested Object
 * element become a GroupObject.
 */
package com.jaldeza.delivery.deployer.transport;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Group {
    @XmlAttribute(name = "Name")
    private String name;
    @XmlElement(name = "Object")
    private List<GroupObject> groupObjects= new ArrayList<GroupObject>();

    public String getName() {
        return name;
    }

    public List<GroupObject> getGroupObjects() {
        return groupObjects;
    }
}
