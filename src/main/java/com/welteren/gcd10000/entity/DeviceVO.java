/*
 * Holds one device record. userId and did form its key in the local device table, and id,
 * username, password and name are stored there too. The remaining fields live only in memory.
 * Being Serializable lets it be written with Java serialization, for example into an Intent extra.
 */
package com.welteren.gcd10000.entity;

import java.io.Serializable;

/**
 * A camera of the signed-in user, as the server, the local database and FList keep it.
 */
public class DeviceVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private String userId;
    private String did;
    /**
     * Boxed so that a device without an id can be null, which matches a NULL column in the device
     * table.
     */
    private Integer id;
    private String username;
    private String password;
    private String name;
    /**
     * isOnline, tooMany and validPwd are not columns of the device table. Devices read back
     * through DBManager therefore start with 0 and false here.
     */
    private int isOnline;
    private boolean tooMany;
    private boolean validPwd;
    /**
     * DBManager does not store channel, so every device read from the database has "0" here.
     */
    private String channel = "0";

    public DeviceVO() {
    }

    public DeviceVO(String userId, String did) {
        this.userId = userId;
        this.did = did;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(int isOnline) {
        this.isOnline = isOnline;
    }

    public boolean isTooMany() {
        return tooMany;
    }

    public void setTooMany(boolean tooMany) {
        this.tooMany = tooMany;
    }

    public boolean isValidPwd() {
        return validPwd;
    }

    public void setValidPwd(boolean validPwd) {
        this.validPwd = validPwd;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }
}
