package com.telmerex.deployer;

import com.jaldeza.delivery.deployer.api.binarystorage.StorageSelector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The folders of the deployer's transactions under the binary storage base path: the base itself
 * (processed packages go to its Success and Failed folders) and its Transaction folder (the
 * transaction logs).
 */
@Component
public class TransactionStorageInitializer
{
	private static final Logger LOG = LoggerFactory.getLogger(TransactionStorageInitializer.class);

	@Autowired
	private StorageSelector storageSelector;

	@PostConstruct
	public void init() throws IOException
	{
		Files.createDirectories(getTransactionLogDirectory());
		LOG.debug("Transaction logs are kept in {}", getTransactionLogDirectory());
	}

	public Path getStorageDirectory()
	{
		return Paths.get(storageSelector.getBinaryStorage().getBasePath());
	}

	public Path getTransactionLogDirectory()
	{
		return getStorageDirectory().resolve("Transaction");
	}
}
