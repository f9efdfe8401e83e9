/*
 * Keeps the data every indexing instruction shares: the target index name, the index service URLs
 * and the action to perform. All three start as null until set.
 */
package com.jaldeza.delivery.iq.index.instruction;

import com.jaldeza.delivery.iq.index.api.client.IndexAction;
import com.jaldeza.delivery.iq.index.api.client.Instruction;

import java.net.URL;
import java.util.List;

/**
 * Base/common class for indexing instructions
 *
 */
public abstract class AbstractIndexInstruction implements Instruction
{
    private String indexName;
    private List<URL> indexUrls;
    private IndexAction indexAction;

    public void setIndexName(String index)
    {
        this.indexName = index;
    }

    public String getIndexName()
    {
        return indexName;
    }

    public List<URL> getIndexServiceUrls()
    {
        return indexUrls;
    }

    public void setIndexServiceUrls(List<URL> indexServiceUrls)
    {
        // The first list passed is kept itself rather than copied; later calls add their URLs into
        // that same list, so earlier URLs are never replaced.
        if (indexUrls == null)
        {
            this.indexUrls = indexServiceUrls;
        }
        else
        {
            this.indexUrls.addAll(indexServiceUrls);
        }
    }

    public IndexAction getIndexAction()
    {
        return indexAction;
    }

    public void setIndexAction(IndexAction action)
    {
        this.indexAction = action;
    }
}
