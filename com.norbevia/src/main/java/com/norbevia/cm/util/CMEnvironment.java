package com.norbevia.cm.util;

import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.IConfiguration;

import java.io.File;

/**
 * CMEnvironment
 * 
 * All information for the CM that comes from running within a given
 * environment.
 * 
 */

public class CMEnvironment
{
	
	/**
	 * Get the Norbevia Root directory  (e.g [Norbevia Root]/)
	 * @return Directory or null if none
	 */
	public static File getCRNRootDir()
	{
		calculateDirectories();
		return m_crnRoot;
	}
	
	/**
	 * Get the Norbevia Configuration directory  (e.g [Norbevia Root]/configuration)
	 * @return Directory or null if none
	 */
	public static File getCRNConfigDir()
	{
		calculateDirectories();
		return m_crnConfigDir;
	}

	/**
	 * Get the Norbevia Logs directory  (e.g [Norbevia Root]/logs)
	 * @return Directory or null if none
	 */
	public static File getCRNLogsDir()
	{
		calculateDirectories();
		return m_crnLogsDir;
	}

	private static void calculateDirectories()
	{
		// Each directory is resolved only while it is still null; once resolved it is cached until
		// reset_test.
		if (null == m_crnRoot || null == m_crnConfigDir || null == m_crnLogsDir)
		{
			IConfiguration cfg = ConfigurationFactory.getConfig();

			try
			{
				if (null == m_crnRoot)
				{
					// Paths are resolved relative to the configuration's effective path, one level
					// up.
					m_crnRoot = new File(cfg.resolveEffectivePath(".."));
				}

				if (null == m_crnConfigDir)
				{
					m_crnConfigDir = new File(cfg.resolveEffectivePath("../configuration"));
				}

				if (null == m_crnLogsDir)
				{
					m_crnLogsDir = new File(cfg.resolveEffectivePath("../logs"));
				}
			} catch (Exception e)  // Exceptions are ignored; unresolved directories stay null
			{}
		}

	}
	
	private static File m_crnRoot = null;
	private static File m_crnConfigDir = null;
	private static File m_crnLogsDir = null;
	
	/**
	 * reset the directories - for testing only
	 */
	public static void reset_test()
	{
		m_crnConfigDir = null;
		m_crnLogsDir = null;
		m_crnRoot = null;
	}


}
