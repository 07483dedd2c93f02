/*
 * Declares which CAM header paths to extract. The first array holds text values for the passport
 * id, action and security blob. The second holds only presence checks for the trusted credential
 * and the credential path. The getters look values up by the variable names kept in the constants
 * below.
 */
package com.norbevia.cm.server;

import com.norbevia.cm.util.stax.Path;
import com.norbevia.cm.util.stax.PathParser;
import com.norbevia.cm.util.stax.StaxVariableExtractorPlugin;

public class CAMVariableExtractorPlugin extends StaxVariableExtractorPlugin
{
    private static final String CAM_CREDENTIAL_PATH_VAR = "CAMCredentialPathVar";

    private static final String CAM_TRUSTED_CREDENTIAL_VAR = "CAMTrustedCredentialVar";

    private static final String SECURITY_BLOB = "securityBlob";

    private static final String CAM_ACTION = "CAMAction";

    private static final String PASSPORT_ID = "PassportID";

    private boolean camElementPresent;

    public CAMVariableExtractorPlugin()
    {
        super(new Path[]
              {
                new Path(PASSPORT_ID, new PathParser("/CAMPassport/id")),
                new Path(CAM_ACTION, new PathParser("/action")),
                new Path(SECURITY_BLOB, new PathParser("/securityBlob")) },
                new Path[]
                {
                    new Path(CAM_TRUSTED_CREDENTIAL_VAR,
                             new PathParser("/CAMTrustedCredential")),
                    new Path(CAM_CREDENTIAL_PATH_VAR,
                             new PathParser("/CAMCredentialPath")) });
    }

    public boolean camTrustedPresent()
    {
        // True when either credential form appears, so a CAMCredentialPath on its own also counts
        // as trusted.
        return super.elementPresent(CAM_TRUSTED_CREDENTIAL_VAR) || super.elementPresent(CAM_CREDENTIAL_PATH_VAR);
    }

    @Override
    public void activate()
    {
        camElementPresent = true;
    }

    public boolean camElementPresent()
    {
        // Needs both activation and child elements, so an empty CAM element reports as absent.
        return camElementPresent && super.hasChildren();
    }

    public String getPassportID()
    {
        // Gives null when no passport id was captured; CAMParsingPlugin then leaves the request's
        // passport unchanged.
        return super.getTextValue(PASSPORT_ID);
    }

    public String getCAMAction()
    {
        return super.getTextValue(CAM_ACTION);
    }

    public String getSecurityBlob()
    {
        return super.getTextValue(SECURITY_BLOB);
    }
}
