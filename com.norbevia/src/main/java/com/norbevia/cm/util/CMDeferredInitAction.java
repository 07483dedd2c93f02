/*
 * Pairs a CMMethodInvoker with an action name in two public, constructor-set fields.
 */
package com.norbevia.cm.util;

class CMDeferredInitAction {
	
	public CMDeferredInitAction(CMMethodInvoker methodInvoker, String actionName) {
		methodInvoker_ = methodInvoker;
		actionName_ = actionName;
	}
	
	public CMMethodInvoker methodInvoker_;
	public String actionName_;
}
