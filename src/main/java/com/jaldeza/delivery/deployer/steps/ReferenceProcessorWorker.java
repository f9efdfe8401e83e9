/*
 * A transaction-log worker that, on deploy, has a ReferenceProcessor record the given references
 * against one target under the worker's transaction id, and does nothing on undeploy. Workers
 * compare by the string form of the target and then of the references, which gives them a
 * deterministic order when sorted.
 */
package com.jaldeza.delivery.deployer.steps;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.deployer.modules.ReferenceProcessor;
import com.telmerex.storage.deploy.workers.WorkerPriority;
import com.telmerex.util.TCDURI;

import java.util.Collection;

public class ReferenceProcessorWorker extends TransactionLogItemWorker
        implements Comparable<ReferenceProcessorWorker> {

    /**
     * The references collection and the target are stored as passed, without copying. compareTo
     * calls toString on both, so a null in either would throw.
     */
    private Collection<TCDURI> references;
    private TCDURI target;

    protected ReferenceProcessorWorker(DeployMode mode, String transactionId, Collection<TCDURI> references,
                                       TCDURI target) {
        super(mode, transactionId);
        this.references = references;
        this.target = target;
    }

    @Override
    public int getUndeployPriority() {
        // The priority is the ordinal of the REFERENCE constant, so its value changes if the
        // WorkerPriority constants are reordered.
        return WorkerPriority.REFERENCE.ordinal();
    }

    @Override
    protected void doDeploy() throws StorageException {
        ReferenceProcessor rp = new ReferenceProcessor();
        rp.createReferences(target, references, getTransactionId());
    }

    // Nothing to undo on undeploy
    @Override
    protected void doUnDeploy() {
    }

    @Override
    public int compareTo(ReferenceProcessorWorker o) {
        // Order by target first, then by references
        int targetCompareResult = this.target.toString().compareTo(o.target.toString());
        if (targetCompareResult == 0) {
            // A tie on target falls back to the collections' toString output. The result therefore
            // follows how each collection renders its elements, not only which elements it holds.
            return this.references.toString().compareTo(o.references.toString());
        } else {
            return targetCompareResult;
        }
    }

}
