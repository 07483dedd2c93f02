package com.norbevia.cm.dbstore;

import com.norbevia.cm.store.path.ICMStorePath;

public class CMDbStoreLockUtil {
	public static void setContextLockUsage(ICMStorePath context, int operation) {
		context.setLockManagerUsageFlag(getLockUsageFromAction(operation));
	}

	// maps a store operation to the lock manager usage flag it needs
	public static int getLockUsageFromAction(int operation) {
		// Operations 0, 9, 10 and any unlisted value all get flag 10; 2 and 8 share flag 15.
		if (operation == 0
				|| operation == 9
				|| operation == 10)
			return 10;
		else if (operation == 1)
			return 11;
		else if (operation == 2 ||
			operation == 8)
			return 15;
		else if (operation == 3)
			return 16;
		else if (operation == 4)
			return 18;
		else if (operation == 5)
			return 17;
		else if (operation == 6)
			return 19;
		else if (operation == 7)
			return 13;
		else
			return 10;
	}
}
