/*
 * Reads and writes transaction.xml with JAXB: newInstance unmarshals the text and rejects headers
 * lacking an id or a control value, and toXML marshals the header back through JAXBUtil. Each
 * turns JAXB's checked exception into another type, SAXException when reading and
 * IllegalStateException when writing.
 */
package com.telmerex.transport.transportpackage;

import com.telmerex.transport.TransactionControlType;
import com.telmerex.util.JAXBUtil;
import com.telmerex.util.TCMURI;

import java.io.StringReader;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.xml.sax.SAXException;

/**
 * The transaction.xml of a transport package:
 * {@code <TransactionHeader TransactionId="tcm:5-123" Control="COMMIT"/>}.
 */
@XmlRootElement(name = "TransactionHeader")
@XmlAccessorType(XmlAccessType.FIELD)
public class TransactionHeader
{
	@XmlAttribute(name = "TransactionId", required = true)
	private TCMURI transactionId;

	@XmlAttribute(name = "Control", required = true)
	private TransactionControlType control;

	/**
	 * Needed by JAXB, which creates the object with it and then sets the fields directly.
	 */
	public TransactionHeader()
	{
	}

	public TransactionHeader(TCMURI transactionId, TransactionControlType control)
	{
		this.transactionId = transactionId;
		this.control = control;
	}

	/**
	 * @param xml contents of transaction.xml
	 * @return the header read from it
	 * @throws SAXException when the text is not a transaction header
	 */
	public static TransactionHeader newInstance(String xml) throws SAXException
	{
		try
		{
			Object header = JAXBUtil.getContext(TransactionHeader.class).createUnmarshaller().unmarshal(new StringReader(xml));
			// The required flags on the attributes are not enforced by unmarshalling, so an
			// element without TransactionId or Control comes back with null fields; this rejects
			// it, as it rejects any other root type.
			if (!(header instanceof TransactionHeader) || ((TransactionHeader) header).transactionId == null
					|| ((TransactionHeader) header).control == null)
			{
				// Not a JAXBException, so it leaves the method as is rather than being rewrapped
				// by the catch below.
				throw new SAXException("Not a complete transaction header: " + xml);
			}
			return (TransactionHeader) header;
		}
		catch (JAXBException e)
		{
			throw new SAXException("Could not parse transaction header", e);
		}
	}

	public String toXML()
	{
		try
		{
			return JAXBUtil.marshalToString(this);
		}
		catch (JAXBException e)
		{
			// Unchecked, so callers of toXML need no handling for a marshalling failure.
			throw new IllegalStateException("Could not write transaction header " + transactionId, e);
		}
	}

	public TCMURI getTransactionId()
	{
		return transactionId;
	}

	public TransactionControlType getControl()
	{
		return control;
	}

	@Override
	public String toString()
	{
		return "[TransactionHeader " + transactionId + " " + control + "]";
	}
}
