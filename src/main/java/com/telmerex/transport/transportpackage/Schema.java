package com.telmerex.transport.transportpackage;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Schema metadata (id, file name and title), read from the schema metadata file.
 */
@XmlRootElement(name = "Schema")
public class Schema extends SchemaKey
{
}
