/*
 * Carries one channel of a device inside a group: the group id, an alias, the device's did and
 * channel, and the username and pwd used to reach it. All fields are filled through setters after
 * the no-argument constructor. gid is written only through setGid.
 */
package com.welteren.gcd10000.entity;

import java.io.Serializable;

/**
 * A camera channel of a group.
 */
public class GroupDeviceVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private int gid;
    private String alias;
    private String did;
    private String channel;
    private String username;
    private String pwd;

    public GroupDeviceVO() {
    }

    public void setGid(int gid) {
        this.gid = gid;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }
}
