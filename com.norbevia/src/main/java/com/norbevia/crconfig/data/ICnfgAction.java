package com.norbevia.crconfig.data;

import com.norbevia.crconfig.ICnfgTask;

/**
 * An action run by CnfgActionEngine: a named list of tasks with a status (0 none, 1 running,
 * 2 completed, 3 failed).
 */
public interface ICnfgAction
{
	public ICnfgTask[] getTasks();
	public String getName();
	public int getStatus();
	/**
	 * Takes one of the four status codes listed for the interface.
	 */
	public void setStatus(int status);
}
