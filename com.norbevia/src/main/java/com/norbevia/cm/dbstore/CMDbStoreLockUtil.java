package com.norbevia.cm.dbstore;

import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.path.ICMStorePath;

public class CMDbStoreLockUtil {
	public static void setContextLockUsage(ICMStorePath context, int operation) {
		context.setLockManagerUsageFlag(getLockUsageFromAction(operation));
	}

	// maps a store operation to the lock manager usage flag it needs
	public static int getLockUsageFromAction(int operation) {
		// The query operations and any unlisted value all get flag 10; both deletes share flag 15.
		if (operation == CMStore.OP_QUERY
				|| operation == CMStore.OP_DEPLOYMENTQUERY
				|| operation == CMStore.OP_MULTITENANTDEPLOYMENTQUERY)
			return 10;
		else if (operation == CMStore.OP_ADD)
			return 11;
		else if (operation == CMStore.OP_DELETE ||
			operation == CMStore.OP_DELETE_FORCE)
			return 15;
		else if (operation == CMStore.OP_COPY_SRC)
			return 16;
		else if (operation == CMStore.OP_MOVE_SRC)
			return 18;
		else if (operation == CMStore.OP_COPY_TARGET)
			return 17;
		else if (operation == CMStore.OP_MOVE_TARGET)
			return 19;
		else if (operation == CMStore.OP_UPDATE)
			return 13;
		else
			return 10;
	}
}
