/*
 * Stand-in for the maker's content data library (not published): parses the item ids of content
 * data.
 */
package com.telmerex.data;

import com.telmerex.deployer.ProcessingException;
import com.telmerex.util.TCMURI;

import java.text.ParseException;

public final class ItemsParser {

    private ItemsParser() {
    }

    public static TCMURI toTCMURI(String id) throws ProcessingException {
        try {
            return new TCMURI(id);
        } catch (ParseException e) {
            throw new ProcessingException("Not a content manager id: " + id, e);
        }
    }
}
