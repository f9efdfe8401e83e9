/*
 * Collects shared string constants: verb names, action names, folder names and a set of hyphenated
 * identifiers. The class is final and holds no instance state.
 */
package com.jaldeza.delivery.deployer.impl.model;

/**
 * Class that stores constants used in the project
 */
public final class TelmerexConstants
{
	/** Process verb */
	public static final String VERB_PROCESS = "Process";

	/** PreCommit verb */
	public static final String VERB_PRECOMMIT = "PreCommit";

	/** Commit TX verb */
	public static final String VERB_COMMIT = "Commit";

	/** Wait verb */
	public static final String VERB_WAIT = "Wait";

	/** Rollback TX verb */
	public static final String VERB_ROLLBACK = "Rollback";

	/**
	 * Action names are plain strings and String.equals is case-sensitive, so "deploy" does not
	 * equal ACTION_DEPLOY.
	 */
	public static final String ACTION_BOOTSTRAP = "TelmerexBootstrap";

	public static final String ACTION_DEPLOY = "Deploy";

	public static final String ACTION_UNDEPLOY = "UnDeploy";
	
	public static final String DIRECTORY_UNZIP = "Zip";

	public static final String TRANSACTION_LOG_FOLDER = "Transaction";
	
	public static final String TELMEREX_BOOTSTRAP = "Telmerex-Bootstrap";

	/**
	 * The identifiers below differ from the verb constants, for example TELMEREX_COMMIT_TX is
	 * "Telmerex-Commit-TX" while VERB_COMMIT is "Commit".
	 */
	public static final String TELMEREX_PROCESS_DEPLOY = "Telmerex-Process-Deploy";
	public static final String TELMEREX_PRE_COMMIT_TX = "Telmerex-PreCommit-TX";
	public static final String TELMEREX_COMMIT_TX = "Telmerex-Commit-TX";
	public static final String TELMEREX_WAIT = "Telmerex-Wait";

	public static final String TELMEREX_PROCESS_UNDEPLOY = "Telmerex-Process-Undeploy";
	public static final String TELMEREX_ROLLBACK = "Telmerex-Rollback-TX";

	public static final String TELMEREX_CLEANUP = "Telmerex-Cleanup";

}
