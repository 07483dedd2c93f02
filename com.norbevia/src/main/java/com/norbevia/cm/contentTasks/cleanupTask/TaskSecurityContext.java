package com.norbevia.cm.contentTasks.cleanupTask;

/**
 * Security context for a task. The current implementation simply stores a
 * permissions bit set.
 */
public class TaskSecurityContext {

	/**
	 * Store user permissions.
	 */
	private int permissions;

	/**
	 * Constructor. Creates a security context object
	 * 
	 * @param permissions
	 *            user permissions
	 */
	public TaskSecurityContext(int permissions) {
		// The value is kept as given; meaning of individual bits is decided elsewhere.
		this.permissions = permissions;
	}

	/**
	 * Get user permissions
	 * 
	 * @return permission bit set
	 */
	public int getPermissions() {
		return permissions;
	}

}
