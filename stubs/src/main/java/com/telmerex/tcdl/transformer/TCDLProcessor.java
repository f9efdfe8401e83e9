/*
 * Stand-in for the maker's TCDL transformer library (not published), used only when a module
 * configures <Transformer Class=...>: the tags are left as they are, so an item is deployed as
 * published (a plain copy through).
 */
package com.telmerex.tcdl.transformer;

import com.telmerex.deployer.TransformerStorage;

import java.io.File;

public class TCDLProcessor {

    private String targetLanguage;

    private String dynamicComponentLanguage;

    public void setTargetLanguage(String targetLanguage) {
        this.targetLanguage = targetLanguage;
    }

    public void setDynamicComponentLanguage(String dynamicComponentLanguage) {
        this.dynamicComponentLanguage = dynamicComponentLanguage;
    }

    public File transformItem(String itemId, File item, String charsetName, TransformerStorage storage) {
        return item;
    }
}
