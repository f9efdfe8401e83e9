/**
 * Transport package XML model. Every TCMURI attribute is written as its URI string.
 */
@XmlJavaTypeAdapter(value = TCMURIAdapter.class, type = TCMURI.class)
package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
