/*
 * Stand-in for the content storage library's reference entry (the maker's broker/storage library,
 * not published): one item (referencing) using another (referenced), stored by ReferenceEntryDAO.
 */
package com.telmerex.storage;

public class ReferenceEntry {

    private int namespaceId;
    private int publicationId;
    private String referencedURI;
    private String referencingURI;
    private long itemType;
    private SourceSystem sourceSystem;

    public int getNamespaceId() {
        return namespaceId;
    }

    public void setNamespaceId(int namespaceId) {
        this.namespaceId = namespaceId;
    }

    public int getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(int publicationId) {
        this.publicationId = publicationId;
    }

    public String getReferencedURI() {
        return referencedURI;
    }

    public void setReferencedURI(String referencedURI) {
        this.referencedURI = referencedURI;
    }

    public String getReferencingURI() {
        return referencingURI;
    }

    public void setReferencingURI(String referencingURI) {
        this.referencingURI = referencingURI;
    }

    public long getItemType() {
        return itemType;
    }

    public void setItemType(long itemType) {
        this.itemType = itemType;
    }

    public SourceSystem getSourceSystem() {
        return sourceSystem;
    }

    public void setSourceSystem(SourceSystem sourceSystem) {
        this.sourceSystem = sourceSystem;
    }
}
