package com.telmerex.transport.transportpackage;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A metadata file of a transport package: the items of one type, found by their keys. A plain
 * instance holds no items.
 *
 * @param <K> key type
 * @param <V> item type
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MetaDataFile<K extends MetaKey, V>
{
	/**
	 * @return the items of the file, in file order
	 */
	protected List<V> getItems()
	{
		return Collections.emptyList();
	}

	/**
	 * @return the key of an item, compared with the keys asked for
	 */
	protected MetaKey keyOf(V item)
	{
		return null;
	}

	/**
	 * @param key key of the item, e.g. from a section or another item
	 * @return the first item with that key, or null
	 */
	public V getMetaData(K key)
	{
		for (V item : getItems())
		{
			if (Objects.equals(key, keyOf(item)))
			{
				return item;
			}
		}
		return null;
	}

	public Iterator<V> iterator()
	{
		return getItems().iterator();
	}
}
