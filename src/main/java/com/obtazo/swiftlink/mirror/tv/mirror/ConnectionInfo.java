/*
 * Holds the address, port, network name, versions, device name and client type a phone needs to
 * reach this receiver, and turns them into connection strings by filling placeholders in two
 * templates from AppConstants. Both string builders return null unless isValid holds, which needs
 * a non-empty IP and a positive port. The port starts at 0, so a fresh instance stays invalid
 * until setPort gives it a real value.
 */
package com.obtazo.swiftlink.mirror.tv.mirror;

import android.text.TextUtils;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;

import app.util.AppConstants;

public class ConnectionInfo
{
    private String id;
    private String ssid;
    private String ip;
    /**
     * Starts at 0 so isValid stays false until a listening port is set.
     */
    private int port = 0;
    private String version;
    /**
     * Defaults to TV; its protobuf number fills the [deviceType] placeholder.
     */
    private ScreenMirrorProto.ClientType type = ScreenMirrorProto.ClientType.TV;
    private String name;
    private String requiredPhoneVersion;

    public String getId()
    {
        return id;
    }

    public String getIp()
    {
        return ip;
    }

    public String getName()
    {
        return name;
    }

    public int getPort()
    {
        return port;
    }

    /**
     * Does the same substitution as getQRCodeString, but over the page template. It expects ssid,
     * version, name and requiredPhoneVersion to be non-null, because String.replace and replaceAll
     * do not accept null.
     */
    public String getQRCodeDownloadString()
    {
        if (isValid())
        {
            return AppConstants.WEB_URL_TEMPLATE_PAGE.replace("[ip]", getIp())
                    .replace("[ssid]", getSSID().replaceAll("&|:|\\\\|\\/|\\?|=|'|\"", ""))
                    .replace("[port]", String.valueOf(getPort()))
                    .replace("[selfVersion]", getVersion())
                    .replace("[deviceName]", getName().replaceAll("&|:|\\\\|\\/|\\?|=|'|\"", ""))
                    .replace("[targetVersion]", getRequiredPhoneVersion())
                    .replace("[deviceType]", String.valueOf(getType().getNumber()));
        }
        return null;
    }

    public String getQRCodeString()
    {
        if (isValid())
        {
            return AppConstants.WEB_URL_TEMPLATE.replace("[ip]", getIp())
                    .replace("[ssid]", getSSID().replaceAll("&|:|\\\\|\\/|\\?|=|'|\"", ""))
                    .replace("[port]", String.valueOf(getPort()))
                    .replace("[selfVersion]", getVersion())
                    .replace("[deviceName]", getName().replaceAll("&|:|\\\\|\\/|\\?|=|'|\"", ""))
                    .replace("[targetVersion]", getRequiredPhoneVersion())
                    .replace("[deviceType]", String.valueOf(getType().getNumber()));
        }
        return null;
    }

    public String getRequiredPhoneVersion()
    {
        return requiredPhoneVersion;
    }

    public String getSSID()
    {
        return ssid;
    }

    public ScreenMirrorProto.ClientType getType()
    {
        return type;
    }

    public String getVersion()
    {
        return version;
    }

    public boolean isValid()
    {
        // Only the IP and port are checked. The IP may hold several addresses joined by '|', as
        // built by MirrorService.createConnectionInfo.
        return !TextUtils.isEmpty(getIp()) && getPort() > 0;
    }

    public void setId(String _id)
    {
        this.id = _id;
    }

    public void setIp(String _ip)
    {
        this.ip = _ip;
    }

    public void setName(String _name)
    {
        this.name = _name;
    }

    public void setPort(int _port)
    {
        this.port = _port;
    }

    public void setRequiredPhoneVersion(String _requiredPhoneVersion)
    {
        this.requiredPhoneVersion = _requiredPhoneVersion;
    }

    public void setSSID(String _ssid)
    {
        this.ssid = _ssid;
    }

    public void setType(ScreenMirrorProto.ClientType _type)
    {
        this.type = _type;
    }

    public void setVersion(String _version)
    {
        this.version = _version;
    }

}
