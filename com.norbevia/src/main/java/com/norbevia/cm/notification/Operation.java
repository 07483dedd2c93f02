/*
 * Names the property, tree and authentication operations and classifies them in two static sets.
 * get accepts only registered names. hasNoAssociatedClasses marks the store-wide authentication
 * actions.
 */
package com.norbevia.cm.notification;

import java.util.HashSet;
import java.util.Set;

public class Operation {

	// property manipulation
	public static final String ADD = "add";
	public static final String UPDATE = "update";
	public static final String DELETE = "delete";

	// tree manipulation
	public static final String MOVE = "move";
	public static final String COPY = "copy";

	//AAA actions
	public static final String AAA_ACTION_LOGON = "logon";
	public static final String AAA_ACTION_LOGONAS = "logonAs";
	public static final String AAA_ACTION_LOGOFF = "logoff";
	public static final String AAA_ACTION_VALIDATE = "validate";
	public static final String AAA_ACTION_CREATE_USER_ACCOUNT = "createUserAccount";
	public static final String AAA_ACTION_GENERATE_CREDENTIAL = "generateCredential";
	public static final String AAA_ACTION_GENERATE_TRUSTED_CREDENTIAL = "generateTC";
	public static final String AAA_ACTION_END_SESSION = "endSession";


	// noAssociatedClasses holds the operations that indicate the entire store,
	// so no objectclass is associated with them.
	private static Set<String> supportedOperations = new HashSet<String>();
	private static Set<String> noAssociatedClasses = new HashSet<String>();

	static {
		// This block runs after the set initializers above, because static initializers run in
		// textual order; moving the sets below it would leave them null here.
		supportedOperations.add(ADD);
		supportedOperations.add(UPDATE);
		supportedOperations.add(DELETE);

		supportedOperations.add(MOVE);
		supportedOperations.add(COPY);

		initAAA_Action(AAA_ACTION_LOGON);
		initAAA_Action(AAA_ACTION_LOGONAS);
		initAAA_Action(AAA_ACTION_LOGOFF);
		initAAA_Action(AAA_ACTION_VALIDATE);
		initAAA_Action(AAA_ACTION_CREATE_USER_ACCOUNT);
		initAAA_Action(AAA_ACTION_GENERATE_CREDENTIAL);
		initAAA_Action(AAA_ACTION_GENERATE_TRUSTED_CREDENTIAL);
		initAAA_Action(AAA_ACTION_END_SESSION);
	}

	/**
	 * Registers an action in both sets, so hasNoAssociatedClasses reports it as store-wide.
	 */
	private static void initAAA_Action(String action){
		supportedOperations.add(action);
		noAssociatedClasses.add(action);
	}

	/**
	 * Returns the same string for a registered name, so "move" gives "move". Any other input gives
	 * null, including a case variant such as "Move".
	 */
	public static String get(String s) {
		if (supportedOperations.contains(s)) {
			return s;
		}
		return null;
	}

	/**
	 * True only for the authentication actions; the property and tree operations return false.
	 */
	public static boolean hasNoAssociatedClasses(String operation){
		return noAssociatedClasses.contains(operation);
	}
}
