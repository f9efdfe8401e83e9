/*
 * Collects the content, metadata and metadata storage field definitions that TcmModel uses to type
 * and flag metadata properties, as a Spring component holding mutable sets.
 */
package com.jaldeza.delivery.iq.index.sourcemodels.tcm;

import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class TcmModelFieldsHolder {

    private Set<TcmModelField> contentFields = new HashSet<>();
    private Set<TcmModelField> metadataFields = new HashSet<>();
    private Set<TcmModelField> metadataStorageFields = new HashSet<>();

    public void setContentFields(Set<TcmModelField> contentFields) {
        // While the current set is empty, the caller's set itself is adopted, so later calls add
        // into that same set and change it for its owner too.
        if (this.contentFields.size() == 0) {
            this.contentFields = contentFields;
        } else {
            this.contentFields.addAll(contentFields);
        }
    }

    public void setMetadataFields(Set<TcmModelField> metadataFields) {
        if (this.metadataFields.size() == 0) {
            this.metadataFields = metadataFields;
        } else {
            this.metadataFields.addAll(metadataFields);
        }
    }

    public Set<TcmModelField> getMetadataStorageFields() {
        return metadataStorageFields;
    }

    public void setMetadataStorageFields(Set<TcmModelField> metadataStorageFields) {
        // Unlike the other setters, this one always replaces the set.
        this.metadataStorageFields = metadataStorageFields;
    }

    public Set<TcmModelField> getContentFields() {
        return contentFields;
    }

    public Set<TcmModelField> getMetadataFields() {
        return metadataFields;
    }

    public boolean contains(TcmModelField key) {
        // Builds a fresh union of content and metadata fields on every call; storage fields are
        // not checked.
        return new HashSet<TcmModelField>() {{
            this.addAll(contentFields);
            this.addAll(metadataFields);
        }}.contains(key);
    }

    public void add(TcmModelField field) {
        // Single additions always go to the metadata fields.
        this.metadataFields.add(field);
    }

    public void addAll(Set<TcmModelField> keys) {
        this.metadataFields.addAll(keys);
    }

    @Override
    public String toString() {
        return "TcmModelFieldsHolder{" +
                "contentFields=" + contentFields +
                ", metadataFields=" + metadataFields +
                ", metadataStorageFields=" + metadataStorageFields +
                '}';
    }
}
