package com.jaldeza.delivery.iq.index.api.data;

import java.util.List;

/**
 * Interface representing an index configuration for an index
 * <p>
 * The transformer will populate this Indexconfiguration with the most common attributes of the source models.
 * Custom attributes of the source models need to be provided by content transformer implementations.
 * <p>
 * Developer can also register his own custom field names, or overwrite existing field names.
 * Field names will be indexed as configured here. The data type is the expected data type when querying the field.
 */
public interface IndexConfiguration {
    /**
     * Get all entity mappings
     *
     * @return all entity mappings
     */
    List<EntityMapping> getMappings();

    /**
     * Set all entity mappings
     *
     * @param mappings all entity mappings
     */
    void setMappings(List<EntityMapping> mappings);

    /**
     * Get all analyzers
     *
     * @return all analyzers
     */
    List<Analyzer> getAnalyzers();

    /**
     * Set all analyzers
     *
     * @param analyzers all analyzers
     */
    void setAnalyzers(List<Analyzer> analyzers);
}
