/*
 * Runs Ant through ProcessRunner on a build file named by a system property, which defaults to
 * build.xml.
 */
package com.norbevia.cm.server.testing;

public class CMAntRunner extends ProcessRunner {


    private String antFile = System.getProperty(CMAntRunner.class.getName() + ".antFile", "build.xml"); 
    
    @Override
    protected String [] getCommands () {

        
        String[] cmds = {"ant", "-f", antFile};

        return cmds;
    }
}
