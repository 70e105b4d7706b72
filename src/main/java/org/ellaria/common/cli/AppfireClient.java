/*
 * Reads the server's product, version, time and license state from a connector endpoint at the
 * server root, through the owning AbstractRestClient. It caches the result in serverInfo, which
 * setServerInfo can replace. getServerInfoWithFormat prints whatever the owner's
 * getRemoteServerInfo gives, with the server time in a SimpleDateFormat pattern.
 */
package org.ellaria.common.cli;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Client of the connector app on the server, which knows the server and the license.
 */
public class AppfireClient
{
    protected AbstractRestClient client;
    protected ServerInfo serverInfo;

    public AppfireClient(AbstractRestClient client) {
        this.client = client;
    }

    public ServerInfo getServerInfo() {
        if (serverInfo == null) {
            serverInfo = new ServerInfo();
            // Any failure, a bad serverTime included, leaves connectorAvailable false and the
            // message Not available. This result is cached too, so it is not retried, and fields
            // read before the failure stay set.
            try {
                client.restRequest(AbstractRestClient.RequestType.GET, AbstractRestClient.RequestContentType.XML,
                    "/rest/connector/1.0/serverInfo", "", null);
                serverInfo.product = client.getValue("product");
                serverInfo.version = client.getValue("version");
                serverInfo.serverTime = new Date(Long.parseLong(client.getValue("serverTime")));
                serverInfo.licenseValid = Boolean.parseBoolean(client.getValue("licenseValid"));
                serverInfo.licenseMessage = client.getValue("licenseMessage");
                serverInfo.connectorAvailable = true;
            } catch (Exception exception) {
                serverInfo.licenseMessage = "Not available";
            }
        }
        return serverInfo;
    }

    public void setServerInfo(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    public String getServerInfoWithFormat(String dateFormat) throws RemoteException, CliClient.ClientException {
        ServerInfo info = client.getRemoteServerInfo();
        return info.product + " version " + info.version + ", server time " + ((info.serverTime == null) ? "not available"
            : new SimpleDateFormat(dateFormat).format(info.serverTime)) + "\nLicense: " + info.licenseMessage;
    }
}
