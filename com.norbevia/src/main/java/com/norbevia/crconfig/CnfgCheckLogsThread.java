package com.norbevia.crconfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

/**
 * While a service starts or stops, receives the messages the service sends to the tool's
 * feedback port (UDP) and shows them as details of the running task. Runs until interrupted, then
 * frees the port.
 */
public class CnfgCheckLogsThread extends Thread
{
	private static final int POLL_TIMEOUT = 500;
	private static final int MAX_MESSAGE = 8192;

	private ICnfgFeedback m_feedback;
	private String m_sAction;
	private DatagramSocket m_ds;

	public CnfgCheckLogsThread(ICnfgFeedback feedback, String sAction, DatagramSocket ds)
	{
		super("CnfgCheckLogsThread-" + sAction);
		setDaemon(true);
		m_feedback = feedback;
		m_sAction = sAction;
		m_ds = ds;
	}

	public void run()
	{
		if (m_ds == null)
			return;
		try
		{
			// The timeout returns from receive every half second, so the loop can notice an
			// interrupt.
			m_ds.setSoTimeout(POLL_TIMEOUT);
			byte[] buffer = new byte[MAX_MESSAGE];
			while (!isInterrupted())
			{
				// A new packet each time resets its length to the whole buffer; longer datagrams
				// are cut at MAX_MESSAGE bytes.
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try
				{
					m_ds.receive(packet);
				}
				catch (SocketTimeoutException e)
				{
					continue;
				}
				String sMessage = new String(packet.getData(), 0, packet.getLength(), "UTF-8").trim();
				if (sMessage.length() > 0)
					m_feedback.showInformational(sMessage);
			}
		}
		catch (IOException e)
		{
			if (CnfgLog.isDebugEnabled())
				CnfgLog.debug("CnfgCheckLogsThread(" + m_sAction + ") - " + e.getMessage());
		}
		finally
		{
			// This thread owns the socket and closes it however the loop ends.
			m_ds.close();
		}
	}
}
