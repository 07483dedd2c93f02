/*
 * When the advanced settings change, starts the temp file factory's MIME diagnostics if the
 * setting is on and no test thread exists yet, and tears them down if it is off.
 */
package com.norbevia.cm.multipart.diagnostics;

import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.AdvancedSettingsObserver;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.util.CMTempFileFactory;

public class MIMEDiagnosticsObserver implements AdvancedSettingsObserver
{
    public void updateSettings()
    {
        CMTempFileFactory factory = CMServlet.getTempFileFactory();
        if (AdvancedSettings.MIME_DIAGNOSTICS_ENABLED)
        {
            // try to setup, in case not started yet
            if (factory.getTestThread() == null)
            {
                factory.setupDiagnostics();
            }
        }
        else
        {
            // try to shutdown only
            factory.tearDownDiagnostics();
        }
    }
}
