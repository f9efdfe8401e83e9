package com.telmerex.deployer.model.transaction;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.ProcessingException;

import java.io.File;
import java.io.Serializable;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * One unit of work of a transaction: deploys or undeploys one item in storage when the pre-commit
 * step runs it. Workers are kept in the serialized {@link TransactionLog}; the content reader and
 * writer are handed in again before they run. Subclasses that must not run twice for the same
 * item define equals and hashCode over that item.
 */
public abstract class TransactionLogItemWorker implements Serializable
{
	public enum DeployMode
	{
		DEPLOY, UNDEPLOY
	}

	private final DeployMode deployMode;

	private final String transactionId;

	private transient Function<File, byte[]> contentReader;

	private transient BiConsumer<File, byte[]> contentWriter;

	protected TransactionLogItemWorker(DeployMode deployMode, String transactionId)
	{
		this.deployMode = deployMode;
		this.transactionId = transactionId;
	}

	public DeployMode getDeployMode()
	{
		return deployMode;
	}

	public String getTransactionId()
	{
		return transactionId;
	}

	/**
	 * @return the order of this worker among undeploy workers: higher runs first
	 */
	public abstract int getUndeployPriority();

	protected abstract void doDeploy() throws StorageException;

	protected abstract void doUnDeploy() throws StorageException;

	/**
	 * Deploys or undeploys, as the mode of this worker says.
	 */
	public void doWork() throws ProcessingException, StorageException
	{
		if (deployMode == DeployMode.UNDEPLOY)
		{
			doUnDeploy();
		}
		else
		{
			doDeploy();
		}
	}

	public Function<File, byte[]> getContentReader()
	{
		return contentReader;
	}

	public void setContentReader(Function<File, byte[]> contentReader)
	{
		this.contentReader = contentReader;
	}

	public BiConsumer<File, byte[]> getContentWriter()
	{
		return contentWriter;
	}

	public void setContentWriter(BiConsumer<File, byte[]> contentWriter)
	{
		this.contentWriter = contentWriter;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + " " + deployMode + " " + transactionId;
	}
}
