/*
 * Writes a fixed response straight to the output stream, choosing the bytes by the step's name.
 * The static initialize loads those bytes in advance for each request name.
 */
package com.norbevia.cm.request.customFunctions;

import com.norbevia.cm.server.CMRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class ConstantOutputStep extends QueryFunctionStep
{
	/**
	 * Static and keyed by request name, so every instance with the same name writes the same
	 * bytes.
	 */
	private static Map<String, byte[]> responses;

	public ConstantOutputStep(String _name, String _id, CustomFunctionPlugin _plugin)
	{
		super(_name, _id, _plugin);
	}

	@Override
	public void runFunctionStep(OutputStream os)
	{
		byte[] response = responses.get(getName());
		try
		{
			os.write(response);
		}
		catch(IOException e)
		{
			// The IOException is wrapped unchecked because runFunctionStep declares only
			// SAXException and CMException through the interface.
			throw new CMRuntimeException(e);
		}
	}

	
	public synchronized static void initialize(String requestName, InputStream is) throws IOException
	{
		// The buffer is sized from available(), so it holds only what the stream reports as
		// readable without blocking at this moment.
		byte[] response = new byte[is.available()];
		is.read(response, 0, is.available());
		if(responses == null)
		{
			responses = new HashMap<String, byte[]>();
		}
		// Registering the same name twice keeps only the later bytes.
		responses.put(requestName, response);
	}

}
