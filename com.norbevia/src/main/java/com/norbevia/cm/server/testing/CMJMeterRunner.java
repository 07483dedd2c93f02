/*
 * Builds a non-GUI JMeter command line from system properties for ProcessRunner to start. It holds
 * the launcher script, the test plan, the result log and at most one extra argument.
 */
package com.norbevia.cm.server.testing;

import com.norbevia.cm.server.ConfigurationFactory;

import java.util.ArrayList;
import java.util.Arrays;

public class CMJMeterRunner extends ProcessRunner {

    @Override
    protected String [] getCommands () {

        String jmeter = getJMeterPath();
        String test = System.getProperty("com.norbevia.cm.benchmarkTest");
        String log = System.getProperty("com.norbevia.cm.benchmarkOutput");
        String extraProperty = System.getProperty("com.norbevia.cm.benchmarkExtraProperty");
        // With jmeterPath set to /opt/jm/bin/ on Linux, this gives /opt/jm/bin/jmeter.sh -n -t
        // <test> -l <log>.
        ArrayList<String> cmdList = new ArrayList<String>(Arrays.asList(new String [] { jmeter, "-n", "-t", test, "-l", log }));

        if (extraProperty != null) {
            cmdList.add(extraProperty);
        }

        return cmdList.toArray(new String [cmdList.size()]);
    }

    private String getJMeterPath () {
        String jmeter = System.getProperty("com.norbevia.cm.jmeterPath");
        // The path property is used as a prefix, so it must end with a separator.
        if (ConfigurationFactory.getConfig().isRunningWindows()) {
            jmeter += "jmeter.bat";
        }
        else {
            jmeter += "jmeter.sh";
        }
        return jmeter;
    }
}
