/*
 * Stand-in for the maker's logging library (com.norbevia.indications): starts and stops logging.
 * A log4j XML configuration file is used when it exists; otherwise audit records of the request
 * level (30000) and up and all other records of the error level (50000) go to a log file under the
 * install's logs folder: the server's levels are log4j's numbers, but its 40000 is a warning, a
 * trace category at 30000 traces every SQL statement and audit at 20000 records every SOAP message.
 * Observers are told each time logging is (re)configured.
 */
package com.norbevia.indications;

import java.io.File;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.xml.DOMConfigurator;

public class LogIPFControl {

	private static final Observable observers = new Observable() {
		@Override
		public void notifyObservers(Object arg) {
			setChanged();
			super.notifyObservers(arg);
		}
	};

	private static File configFile;
	private static File logFile;

	/**
	 * Sets where start() takes the configuration from, and where it logs without one.
	 */
	static synchronized void configure(File config, File log) {
		configFile = config;
		logFile = log;
	}

	/**
	 * Configures from that file, or logs to <folder above it>/logs/<its name>.log.
	 */
	public static boolean initialize(String configPath) {
		File config = new File(configPath);
		String name = config.getName();
		int dot = name.lastIndexOf('.');
		File logs = new File(config.getAbsoluteFile().getParentFile().getParentFile(), "logs");
		configure(config, new File(logs, ((dot > 0) ? name.substring(0, dot) : name) + ".log"));
		return start();
	}

	public static void terminate() {
		stop();
	}

	public static synchronized boolean start() {
		if (configFile != null && configFile.isFile()) {
			LogManager.resetConfiguration();
			DOMConfigurator.configure(configFile.getAbsolutePath());
		} else {
			if (logFile == null) {
				return false;
			}
			try {
				File folder = logFile.getAbsoluteFile().getParentFile();
				if (!folder.isDirectory() && !folder.mkdirs()) {
					return false;
				}
				LogManager.resetConfiguration();
				Logger root = Logger.getRootLogger();
				root.addAppender(new FileAppender(new PatternLayout("%d{ISO8601} %-5p %c - %m%n"), logFile.getAbsolutePath(), true));
				root.setLevel(Level.FATAL);
				Logger.getLogger("Audit").setLevel(Level.WARN);
			} catch (IOException e) {
				System.err.println("The log file " + logFile + " cannot be opened: " + e);
				return false;
			}
		}
		observers.notifyObservers(null);
		return true;
	}

	public static synchronized void stop() {
		LogManager.shutdown();
	}

	public static void addConfigObserver(Observer observer) {
		observers.addObserver(observer);
	}
}
