/*
 * Holds the settings of one network card as plain strings: type, dhcp, ip, netmask, gateway, MAC
 * and two DNS servers. Values are fixed at construction, because there are no setters.
 */
package com.welteren.gcd10000.entity;

import java.io.Serializable;

/**
 * One network card of a device; the field names are the keys of the device's netcard JSON.
 */
public class NetworkVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private String type;
    private String dhcp;
    private String ip;
    private String netmask;
    private String gw;
    private String mac;
    private String dns1;
    private String dns2;

    /**
     * Arguments are stored in this order without checks, so swapped arguments such as ip and
     * netmask go unnoticed.
     */
    public NetworkVO(String type, String dhcp, String ip, String netmask, String gw, String mac, String dns1, String dns2) {
        this.type = type;
        this.dhcp = dhcp;
        this.ip = ip;
        this.netmask = netmask;
        this.gw = gw;
        this.mac = mac;
        this.dns1 = dns1;
        this.dns2 = dns2;
    }

    public String getType() {
        return type;
    }

    public String getDhcp() {
        return dhcp;
    }

    public String getIp() {
        return ip;
    }

    public String getNetmask() {
        return netmask;
    }

    public String getGw() {
        return gw;
    }

    public String getMac() {
        return mac;
    }

    public String getDns1() {
        return dns1;
    }

    public String getDns2() {
        return dns2;
    }
}
