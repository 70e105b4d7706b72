/*
 * Defines remote clients by one abstract source of ServerInfo. validateLicense turns that info
 * into a fixed success text or into a ClientException that carries the server's license message.
 */
package org.ellaria.common.cli;

import java.rmi.RemoteException;

public abstract class AbstractRemoteClient extends CliClient
{
    public static class RemoteRestException extends CliClient.ClientException {
        public RemoteRestException(String message) {
            super(message);
        }
    }

    public abstract ServerInfo getRemoteServerInfo() throws RemoteException, ClientException;

    protected boolean isConnectorRequired() {
        return true;
    }

    public String validateLicense() throws RemoteException, ClientException {
        ServerInfo serverInfo = getRemoteServerInfo();
        // Either flag being false fails, so an unreachable connector counts as an invalid license.
        if (!serverInfo.connectorAvailable || !serverInfo.licenseValid) {
            throw new ClientException("License is not valid: " + serverInfo.licenseMessage);
        }
        return "License is valid.";
    }
}
