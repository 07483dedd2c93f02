package com.norbevia.cm.server;

import com.ibm.cognos.internal.ombridge.BridgeHandler;

import java.util.List;

public class BridgeImpl implements Bridge {

    @Override
    public byte[] bridgeMessage(byte[] msg, String requestor_id, String passport) {
		return BridgeHandler.bridgeMessage(msg, requestor_id, passport);
	}

	/**
	 * The first listed version is taken as current. With an empty list, "999999" makes the store
	 * count as the latest version.
	 */
	@Override
	public String getCurrentVersion() {
		List<String> versions = BridgeHandler.getSupportedVersions();
		int size = versions.size();
		//If i am in doubt, pretend I am the latest version.
		return (size != 0 ? versions.get(0) : "999999");
	}
}
