package com.obtazo.lib.dlna.util;

public class CommonUtil {

    /**
     * WifiInfo.getIpAddress() holds the IPv4 address with its first byte lowest.
     */
    public static String ipIntToString(int ip) {
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }
}
