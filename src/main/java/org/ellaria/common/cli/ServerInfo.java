/*
 * Holds what a server reports about itself and its license, and classes of this package set the
 * fields directly. connectorAvailable is false unless a connector reply or setConnectorAvailable
 * sets it.
 */
package org.ellaria.common.cli;

import java.util.Date;

public class ServerInfo
{
    protected String product;
    protected String version;
    protected Date serverTime;
    protected boolean connectorAvailable;
    protected boolean licenseValid;
    protected String licenseMessage;

    public void setProduct(String product) {
        this.product = product;
    }

    public boolean getConnectorAvailable() {
        return connectorAvailable;
    }

    public void setConnectorAvailable(boolean connectorAvailable) {
        this.connectorAvailable = connectorAvailable;
    }

    public void setLicenseMessage(String licenseMessage) {
        this.licenseMessage = licenseMessage;
    }
}
