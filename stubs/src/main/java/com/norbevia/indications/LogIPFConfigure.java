/*
 * Stand-in for the maker's logging library (com.norbevia.indications): points logging of the
 * server at <install>/configuration/ipfclientconfig.xml (a log4j XML configuration, when present)
 * and, without it, at <install>/logs/cmserver.log.
 */
package com.norbevia.indications;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;

import java.io.File;

public class LogIPFConfigure {

	public static void serverInit(ICCLConfiguration config) throws CCLConfigurationException {
		LogIPFControl.configure(new File(config.resolveEffectivePath("../configuration/ipfclientconfig.xml")),
				new File(config.resolveEffectivePath("../logs/cmserver.log")));
	}
}
