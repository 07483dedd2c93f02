/*
 * Holds untyped lists of namespaces, actions and users, plus a bDeny flag.
 */
package com.norbevia.cm.server;

import java.util.ArrayList;

public class PolicyDef
{
	public ArrayList NameSpaces;
	public ArrayList Actions;
	public ArrayList Users;
	public boolean bDeny;
}
