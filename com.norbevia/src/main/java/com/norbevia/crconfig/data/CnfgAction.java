/*
 * Base action holding a settable integer status; its name is always empty.
 */
package com.norbevia.crconfig.data;

public abstract class CnfgAction implements ICnfgAction
{
	public int getStatus() { return m_status; }
	public void setStatus(int status) { m_status = status; }
	public String getName() { return ""; }
        
	private int m_status;
}
