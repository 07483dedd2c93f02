/*
 * Writes audit log entries for repository operations through a LogTypedLogger obtained under the
 * name "Audit.CM.ECM". The public static methods forward to one instance created when the class
 * loads. Its package-private methods build Messages from RepositoryPluginErrors and format them
 * with a server locale that is looked up once and cached. Success entries are produced only when
 * debug logging is enabled; failure entries are always written at error level. The constructor
 * that takes a logger lets same-package code build a separate instance, but the static methods
 * always use the shared one.
 */
package com.norbevia.cm.repositoryPluginFramework;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptor;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptorProperty;
import com.norbevia.cmutils.messages.ExceptionUtils;
import com.norbevia.cmutils.messages.Message;
import com.norbevia.indications.LogAuditIndication;
import com.norbevia.indications.LogTypedLogger;

import java.util.Locale;
import java.util.Properties;

public class RepositoryLogger {
	private static final String UNKNOWN = "unknown";
	private static final String SEPERATOR = "/";
	private static final String CONNECTION_STRING = "connectionString";

	/**
	 * Null until the first message is formatted. getServerLocale sets it once and reuses it
	 * afterward.
	 */
	private Locale serverLocale;
	private final LogTypedLogger repositoryLogger;

	/**
	 * Created at class initialization through the no-argument constructor. Every static log method
	 * uses it.
	 */
	private static final RepositoryLogger instance = new RepositoryLogger();

	RepositoryLogger() {
		this(LogTypedLogger.getInstance("Audit.CM.ECM", 
      LogAuditIndication.class));
	}

	RepositoryLogger(LogTypedLogger logger) {
		repositoryLogger = logger;
	}

	public static void logArchiveSuccess(IDataDescriptor metadata) {
		instance.archiveSuccess(metadata);
	}

	public static void logFailedArchive(IDataDescriptor metadata, Properties properties, Throwable e) {
		instance.failedArchive(metadata, properties, e);
	}

	public static void logWriteSuccess(String objectID) {
		instance.writeSuccess(objectID);
	}

	public static void logDeleteSuccess(String objectID) {
		instance.deleteSuccess(objectID);
	}

	public static void logFailure(String msg) {
		instance.failure(msg);
	}

	public static void logFailure(String msg, Throwable e) {
		instance.failure(msg, e);
	}

	public static void logFailure(Message msg) {
		instance.failure(msg);
	}

	public static void logFailure(Message msg, Throwable e) {
		instance.failure(msg, e);
	}

	void archiveSuccess(IDataDescriptor metadata) {
		try {
			// Returns before reading the descriptor, so with debug off no properties are read and
			// nothing can fail.
			if (!repositoryLogger.isDebugEnabled())
				return; // nothing to do here
			String reportStoreID = metadata.getProperty("reportStoreID")
					.getStringValue();
			String outputStoreID = getOutputStoreID(metadata);

			Message msg = new Message(RepositoryPluginErrors.REP_API.archivesuccess).param("outputID", outputStoreID)
					.param("reportID", reportStoreID);
			repositoryLogger.debug(getMessageString(msg));
		} catch (Exception e) {
			repositoryLogger.error(getMessageString(new Message(RepositoryPluginErrors.REP_API.repositoryError)), e);
		}
	}

	void deleteSuccess(String objectID) {
		// Gated on debug being enabled, yet the entry is written at info level.
		if (!repositoryLogger.isDebugEnabled())
			return; // nothing to do here
		Message msg = new Message(RepositoryPluginErrors.REP_API.deleteSuccess).param("objectID", objectID);
		repositoryLogger.info(getMessageString(msg));
	}

	void writeSuccess(String objectID) {
		if (!repositoryLogger.isDebugEnabled())
			return; // nothing to do here
		Message msg = new Message(RepositoryPluginErrors.REP_API.writeSuccess).param("objectID", objectID);
		repositoryLogger.debug(getMessageString(msg));
	}

	void failedArchive(IDataDescriptor metadata, Properties properties, Throwable e) {
		// If either argument is null, only the archivefailnodata message is logged.
		if (metadata == null || properties == null) {
			noData();
			return;
		}

		String archiveRoot = properties.getProperty(CONNECTION_STRING);
		// A missing connectionString property is reported as "unknown".
		archiveRoot = archiveRoot != null ? archiveRoot : UNKNOWN;

		IDataDescriptorProperty prop = metadata.getProperty("reportStoreID");
		String reportStoreID = prop != null ? prop.getStringValue() : UNKNOWN;

		String outputStoreID = getOutputStoreID(metadata);

		StringBuilder failureDetails = new StringBuilder();
		// The trace parameter is the exception message, when there is one, followed directly by
		// the root stack trace from ExceptionUtils, with no separator.
		if (e.getMessage() != null)
			failureDetails.append(e.getMessage());
		failureDetails.append(ExceptionUtils.getRootStackTrace(e));

		Message msg = new Message(RepositoryPluginErrors.REP_API.archivefail).param("outputID", outputStoreID)
				.param("reportID", reportStoreID).param("connectionString", archiveRoot)
				.param("trace", failureDetails.toString());
		repositoryLogger.error(getMessageString(msg));
	}

	void failure(String msg) {
		repositoryLogger.error(msg);
	}

	void failure(String msg, Throwable e) {
		repositoryLogger.error(msg, e);
	}

	void failure(Message msg) {
		repositoryLogger.error(getMessageString(msg));
	}

	void failure(Message msg, Throwable e) {
		repositoryLogger.error(getMessageString(msg), e);
	}

	private void noData() {
		Message msg = new Message(RepositoryPluginErrors.REP_API.archivefailnodata);
		repositoryLogger.error(getMessageString(msg));
	}

	private String getMessageString(Message msg) {
		return msg.format(getServerLocale());
	}

	/**
	 * Synchronized, so concurrent first callers read the configuration only once. On
	 * CCLConfigurationException, the JVM default locale is cached instead and the configuration is
	 * never consulted again.
	 */
	private synchronized Locale getServerLocale() {
		try {
			if (serverLocale != null)
				return serverLocale;

			ICCLConfiguration config = CCLConfigurationFactory.createConfiguration();
			String locale = config.getValue("serverLocale", true);
			serverLocale = new Locale(config.normalizeLocale(locale));
		} catch (CCLConfigurationException e) {
			serverLocale = Locale.getDefault();
		}
		return serverLocale;
	}

	/**
	 * When both properties are present, reportOutputStoreID "r1" and documentObjectID "d7" give
	 * "r1/d7". With only one present, that property object's toString() is returned. With neither,
	 * the result is "unknown".
	 */
	private String getOutputStoreID(IDataDescriptor metadata) {
		IDataDescriptorProperty documentObjectID = metadata
				.getProperty("documentObjectID");
		IDataDescriptorProperty outputStoreID = metadata
				.getProperty("reportOutputStoreID");
		if (documentObjectID != null && outputStoreID != null) {
			StringBuilder builder = new StringBuilder();
			builder.append(outputStoreID.getStringValue());
			builder.append(SEPERATOR);
			builder.append(documentObjectID.getStringValue());
			return builder.toString();
		}

		if (documentObjectID != null)
			return documentObjectID.toString();

		if (outputStoreID != null)
			return outputStoreID.toString();

		return UNKNOWN;
	}

}
