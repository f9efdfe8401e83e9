package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Maps TCMURI attributes to and from their URI strings, e.g. "tcm:5-10-64".
 */
public class TCMURIAdapter extends XmlAdapter<String, TCMURI>
{
	@Override
	public TCMURI unmarshal(String value) throws Exception
	{
		return value == null || value.isEmpty() ? null : new TCMURI(value);
	}

	@Override
	public String marshal(TCMURI value)
	{
		return value == null ? null : value.toString();
	}
}
