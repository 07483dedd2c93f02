package com.norbevia.crconfig;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.crconfig.data.Constants;

import java.io.File;
import java.io.IOException;

/**
 * Keeps two instances of the tool from editing the same configuration: the lock is the file
 * ../configuration/cogstartup.lock, which exists while an instance holds it.
 */
public class CnfgLock
{
	private static File getLockFile()
	{
		return new File(CCLConfigurationFactory.getInstance().resolveEffectivePath(Constants.STARTUP_LOCK_FILENAME));
	}

	/**
	 * @param bSkipLockCheck true when the caller runs on behalf of an instance that holds the lock
	 * @return true if the lock was taken (or not checked)
	 */
	public static boolean getLock(boolean bSkipLockCheck)
	{
		if (bSkipLockCheck)
			return true;
		File lockFile = getLockFile();
		try
		{
			File parent = lockFile.getParentFile();
			// Missing parent folders are created so that createNewFile does not fail for lack of
			// them.
			if (parent != null && !parent.isDirectory())
				parent.mkdirs();
			// createNewFile is atomic and returns false when the file already exists, i.e. another
			// instance holds the lock.
			return lockFile.createNewFile();
		}
		catch (IOException e)
		{
			CnfgLog.error(e);
			return false;
		}
	}

	/**
	 * Releases the lock when the JVM exits.
	 */
	public static void deleteOnExit(boolean bSkipLockCheck)
	{
		// Only an instance that took the lock removes the file; with a skipped check the lock
		// stays with its holder.
		if (!bSkipLockCheck)
			getLockFile().deleteOnExit();
	}
}
