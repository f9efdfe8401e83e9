/*
 * Adapts TCM source models to the index transformer contract: each public method first checks that
 * the source model is a TcmModel, then hands the work to that model's own conversion, and rewraps
 * any runtime failure as a checked IndexException that names the item key where one is known.
 */
package com.jaldeza.delivery.iq.index.transform;

import com.jaldeza.delivery.iq.index.api.IndexDataTransformer;
import com.jaldeza.delivery.iq.index.api.IndexException;
import com.jaldeza.delivery.iq.index.api.client.SourceModel;
import com.jaldeza.delivery.iq.index.api.data.BaseItemEntity;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModel;

import java.util.List;

/**
 * Turns TCM source models into index entities.
 */
public enum TcmSourceDataTransformer implements IndexDataTransformer {
    /**
     * Single shared instance; the enum holds no fields, so concurrent callers share no state here.
     */
    INSTANCE;

    @Override
    public BaseItemEntity transform(SourceModel data) throws IndexException {
        TcmModel model = asTcmModel(data);
        try {
            return model.toIndexEntity();
        } catch (RuntimeException e) {
            throw new IndexException("Could not transform TCM model " + model.getKey() + " into an index entity", e);
        }
    }

    @Override
    public BaseItemEntity transformForUpdateByQuery(SourceModel data) throws IndexException {
        TcmModel model = asTcmModel(data);
        try {
            return model.toIndexEntityForUpdateByQuery();
        } catch (RuntimeException e) {
            throw new IndexException("Could not transform TCM model " + model.getKey() + " into an update-by-query entity", e);
        }
    }

    @Override
    public void transformPublicationMetaIntoEntities(SourceModel publicationMetaData, List<BaseItemEntity> entities)
            throws IndexException {
        TcmModel model = asTcmModel(publicationMetaData);
        try {
            // Stops at the first failing entity; the entities before it stay updated, and a null
            // list is also caught here as a runtime failure.
            entities.forEach(model::updateEntityWithPublicationMeta);
        } catch (RuntimeException e) {
            throw new IndexException("Could not add publication metadata to the index entities", e);
        }
    }

    private static TcmModel asTcmModel(SourceModel data) throws IndexException {
        // instanceof is false for null, so a null model fails here too, with a message ending in
        // null.
        if (!(data instanceof TcmModel)) {
            throw new IndexException("Not a TCM source model: " + data);
        }
        return (TcmModel) data;
    }
}
