/*
 * JAXB adapter that converts an attribute string to a CMURI and back, passing null through in both
 * directions so absent attributes stay null.
 */
package com.jaldeza.delivery.deployer.transport;

import com.telmerex.util.CMURI;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class CMURIAdapter extends XmlAdapter<String, CMURI> {
    @Override
    public CMURI unmarshal(String v) throws Exception {
        return v == null ? null : new CMURI(v);
    }

    @Override
    public String marshal(CMURI v) throws Exception {
        return v == null ? null : v.toString();
    }
}
