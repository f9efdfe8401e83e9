package com.telmerex.deployer.model.transaction;

import com.telmerex.util.URIUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The work a deployer module records for a transaction: the workers that later write it to
 * storage. Kept as step data between the process and pre-commit steps, so it is Serializable.
 */
public class TransactionLog implements Serializable
{
	private static final Logger LOG = LoggerFactory.getLogger(TransactionLog.class);

	private final String transactionId;

	private final File location;

	private String deployerAction;

	private List<TransactionLogItemWorker> transactionWorkers = new ArrayList<>();

	/**
	 * @param transactionId the transaction (execution) id, e.g. tcm:5-123
	 * @param location folder of the transaction logs
	 */
	public TransactionLog(String transactionId, File location)
	{
		this.transactionId = transactionId;
		this.location = location;
	}

	public String getTransactionId()
	{
		return transactionId;
	}

	public File getLocation()
	{
		return location;
	}

	public String getDeployerAction()
	{
		return deployerAction;
	}

	public void setDeployerAction(String deployerAction)
	{
		this.deployerAction = deployerAction;
	}

	public void addTransactionWorker(TransactionLogItemWorker worker)
	{
		transactionWorkers.add(worker);
	}

	/**
	 * @return the workers, as the live list: workers added later show in it
	 */
	public List<TransactionLogItemWorker> getTransactionWorkers()
	{
		return transactionWorkers;
	}

	public void setTransactionWorkers(List<TransactionLogItemWorker> transactionWorkers)
	{
		this.transactionWorkers = transactionWorkers;
	}

	/**
	 * Writes the readable log of this transaction, {@code <folder>/<file-safe id>.translog}: the
	 * action and one line per worker. The log itself is then kept as step data.
	 *
	 * @param folder folder of the transaction logs
	 */
	public void prepareForSerialization(File folder)
	{
		StringBuilder text = new StringBuilder("Transaction ").append(transactionId)
				.append(" action ").append(deployerAction).append(System.lineSeparator());
		transactionWorkers.forEach(worker -> text.append(worker).append(System.lineSeparator()));
		File logFile = new File(folder, URIUtils.createFileSafeName(transactionId) + ".translog");
		try
		{
			Files.createDirectories(folder.toPath());
			Files.write(logFile.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			LOG.warn("Could not write transaction log {}", logFile, e);
		}
	}

	@Override
	public String toString()
	{
		return "[TransactionLog " + transactionId + " " + deployerAction + " workers=" + transactionWorkers.size() + "]";
	}
}
