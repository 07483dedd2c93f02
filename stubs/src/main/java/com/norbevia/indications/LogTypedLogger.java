/*
 * Stand-in for the maker's logging library (com.norbevia.indications): the logger of one category
 * for one kind of indication, handed on to a log4j logger of the category's name.
 */
package com.norbevia.indications;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LogTypedLogger {

	private final Logger logger;

	private LogTypedLogger(String name) {
		logger = Logger.getLogger(name);
	}

	/**
	 * Log4j keeps one logger per name, and the server keeps the typed loggers it fetches.
	 */
	public static LogTypedLogger getInstance(String name, Class<?> indicationClass) {
		return new LogTypedLogger(name);
	}

	public String getName() {
		return logger.getName();
	}

	/**
	 * The level set on this category itself; null when it inherits one.
	 */
	public Level getLevel() {
		return logger.getLevel();
	}

	public void setLevel(Level level) {
		logger.setLevel(level);
	}

	public boolean isEnabledFor(Level level) {
		return logger.isEnabledFor(level);
	}

	public boolean isEnabled(int level) {
		return logger.isEnabledFor(Level.toLevel(level));
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public void log(LogIndication indication) {
		Level level = Level.toLevel(indication.getLevel());
		if (logger.isEnabledFor(level)) {
			logger.log(level, indication.format());
		}
	}

	public void debug(Object message) {
		logger.debug(message);
	}

	public void info(Object message) {
		logger.info(message);
	}

	public void error(Object message) {
		logger.error(message);
	}

	public void error(Object message, Throwable t) {
		logger.error(message, t);
	}
}
