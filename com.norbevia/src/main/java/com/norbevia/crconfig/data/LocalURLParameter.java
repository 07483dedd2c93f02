/*
 * Checks that a URL value names a server on this machine, after the general URL checks of the
 * parent class have passed. validate cuts the host out of the text after "://", taking either a
 * bracketed IPv6 literal or the text up to the next colon, and hands it to isLocal through
 * validateServerName. validateServerName turns any exception into a plain failure with a debug log
 * entry. isLocal tries progressively costlier tests: literal names, then loopback, then a match
 * between the host's resolved addresses and the local host address, and finally every address of
 * every network interface.
 */
package com.norbevia.crconfig.data;

import com.norbevia.crconfig.CnfgLog;
import com.norbevia.crconfig.CnfgResource;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class LocalURLParameter extends URLParameter
{
    public LocalURLParameter(String namespace, String dataType)
    {
        super(namespace, dataType);
    }

    public boolean validate(String sValue)
    {
        // Call the basic checks first
        if (!super.validate(sValue)) {
            return false;
        }

        int nextIdx = sValue.indexOf("://") + 3;
        boolean isIPv6 = (sValue.charAt(nextIdx) == '[');
        int endIdx = -1;

        // For an IPv6 literal the host ends at the closing bracket. A missing bracket fails with
        // the same two messages as a server that is not local.
        if (isIPv6) {
            endIdx = sValue.indexOf("]", nextIdx);
            if (endIdx == -1) {
                addErrorMsg(CnfgResource.getMessage("Message.errorOnValidation.url.server.local"));
                addErrorMsg(CnfgResource.getMessage("Message.errorOnValidation.url.server.local.info"));
                return false;
            }
            nextIdx++; //Skip the '['
        } else {
            endIdx = sValue.indexOf(":", nextIdx);
        }

        String sServer = null;

        if (isIPv6) {
            sServer = sValue.substring(nextIdx - 1, endIdx + 1);
        } else {
            sServer = sValue.substring(nextIdx, endIdx);
        }

        // Validate the details
        if (!validateServerName(sServer)) {
            addErrorMsg(CnfgResource.getMessage("Message.errorOnValidation.url.server.local"));
            addErrorMsg(CnfgResource.getMessage("Message.errorOnValidation.url.server.local.info"));
            return false;
        }
        return true;
    }
    
    /**
     * Returns false for a host that cannot be resolved, or whose interfaces cannot be listed,
     * instead of letting the exception reach validate.
     */
    private boolean validateServerName(String sServer)
    {
        boolean valid = false;
        try {
            valid = isLocal(sServer);
        } catch (Exception e) {
            logException(e, sServer);
        }
        return valid;
    }
    
    private void logException(Throwable e, String sServer)
    {
        if (CnfgLog.isDebugEnabled())
        {
            CnfgLog.debug("LocalURLParameter::validateServerName("+sServer+") - '"+e.getClass()+"' message is '"+e.getMessage()+"'.");
        }
    }

    /**
     * Each test runs only while no earlier one has matched, so the cheap string checks spare name
     * lookups. Throws UnknownHostException when the name cannot be resolved.
     */
    static public boolean isLocal(String hostnameOrIP) throws UnknownHostException, SocketException
    {
        // Check to see if this is CR Server
        boolean local = false;
        if (hostnameOrIP.equals("localhost") ||
            hostnameOrIP.equals("127.0.0.1"))
        {
            local = true;
        }

        // Check if it is loop back
        InetAddress serverAddress = null;
        if (!local)
        {
            serverAddress = java.net.InetAddress.getByName(hostnameOrIP);
            local = serverAddress.isLoopbackAddress();
        }

        // Check to see if the URI is CR Server
        InetAddress localhost = null;
        if (!local)
        {
            // Get the server details and local info
            serverAddress = java.net.InetAddress.getByName(hostnameOrIP);
            // Looks up the host name of the address and all addresses for that name, then sees
            // whether any of them equals the address the JVM reports for the local host.
            String sHostname = serverAddress.getHostName();
            InetAddress[] potentialMatch = java.net.InetAddress.getAllByName(sHostname);
            localhost = java.net.InetAddress.getLocalHost();

            // Check hostname for match
            for (int i = 0; (i < potentialMatch.length) && !local; i++)
            {
                if (localhost.equals(potentialMatch[i])) {
                    local = true;
                }
            }
        }

        // Check to see if the URI is a network that CR server has
        if (!local)
        {
            // Get the list of interfaces for this computer
            Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration skips the interface scan and leaves the result false.
            if (interfaces != null)
            {
                Enumeration interfaceAddresses = null;
                NetworkInterface networkInterface = null;
                InetAddress interfaceAddress = null;
                // Stops at the first interface address that matches the server address.
                while (interfaces.hasMoreElements() && !local)
                {
                    networkInterface = (NetworkInterface) interfaces.nextElement();
                    interfaceAddresses = networkInterface.getInetAddresses();
                    if (interfaceAddresses != null)
                    {
                        while (interfaceAddresses.hasMoreElements() && !local)
                        {
                            interfaceAddress = (InetAddress) interfaceAddresses.nextElement();
                            
                            // Check for direct match
                            if (serverAddress.equals(interfaceAddress))
                            {
                                local = true;
                            }
                            else
                            {
                                // Check to see if set of bytes matches - need to know if v4 or v6 and convert IP bytes array.
                                String numericAddress = interfaceAddress.getHostAddress();
                                if (numericAddress.indexOf('.') > 0) {
                                    interfaceAddress = InetAddress.getByName("[::"+numericAddress+"]");
                                } else {
                                    interfaceAddress = InetAddress.getByName("["+numericAddress+"]");
                                }

                                // Match byte array
                                if (serverAddress.equals(interfaceAddress))
                                {
                                    local = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return local;
    }
}
