package com.telmerex.deployer.model;

import com.telmerex.util.TCMURI;

import java.io.File;
import java.text.ParseException;

/**
 * A package file named {@code <file-safe transaction id>.<type>.zip}, e.g.
 * {@code tcm_5-123.Deploy.zip}. The type "Prepare", "Commit" or "Rollback" gives a package of that
 * kind; any other type (e.g. "Deploy", "Undeploy") is a content package.
 */
public class DeployPackage
{
	public enum DeployPackageType
	{
		CONTENT, PREPARE, COMMIT, ROLLBACK
	}

	private final File file;

	private final TCMURI transactionId;

	private final DeployPackageType type;

	/**
	 * @throws ParseException when the name does not start with a transaction id
	 * @throws IndexOutOfBoundsException when the name has no type part
	 */
	public DeployPackage(File file) throws ParseException
	{
		this.file = file;
		String[] parts = file.getName().split("\\.");
		this.transactionId = new TCMURI(parts[0].replace('_', ':'));
		switch (parts[1].toLowerCase())
		{
			case "prepare":
				type = DeployPackageType.PREPARE;
				break;
			case "commit":
				type = DeployPackageType.COMMIT;
				break;
			case "rollback":
				type = DeployPackageType.ROLLBACK;
				break;
			default:
				type = DeployPackageType.CONTENT;
		}
	}

	public File getFile()
	{
		return file;
	}

	public TCMURI getTransactionId()
	{
		return transactionId;
	}

	public DeployPackageType getType()
	{
		return type;
	}

	public boolean isContent()
	{
		return type == DeployPackageType.CONTENT;
	}
}
