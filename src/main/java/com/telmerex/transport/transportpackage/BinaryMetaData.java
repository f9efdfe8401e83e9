package com.telmerex.transport.transportpackage;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Binary metadata file: {@code <Binaries><Binary .../></Binaries>}.
 */
@XmlRootElement(name = "Binaries")
public class BinaryMetaData extends MetaDataFile<BinaryKey, Binary>
{
	@XmlElement(name = "Binary")
	private List<Binary> items = new ArrayList<>();

	@Override
	protected List<Binary> getItems()
	{
		return items;
	}

	@Override
	protected MetaKey keyOf(Binary item)
	{
		return item.getKey();
	}

	/**
	 * @param path path of a binary that has no component, e.g. "/img/logo.png"
	 * @return its metadata, or null
	 */
	public Binary getUnmanagedBinary(String path)
	{
		return items.stream()
				.filter(binary -> com.telmerex.util.TCMURI.NULL_URI.equals(binary.getId()) && path.equals(binary.getPath()))
				.findFirst()
				.orElse(null);
	}
}
