/*
 * Describes one group: its numeric id, name, sn and account, plus the GroupDeviceVO channels it
 * contains. Every field starts at its Java default, so id is 0 and the others are null until their
 * setters run.
 */
package com.welteren.gcd10000.entity;

import java.io.Serializable;
import java.util.List;

/**
 * A group of cameras of an account, as the server keeps it.
 */
public class GroupVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private int id;
    private String name;
    private String sn;
    private String account;
    /**
     * Held by reference. getDevices returns the same list object that setDevices received, so
     * changes made through either one show in this group.
     */
    private List<GroupDeviceVO> devices;

    public GroupVO() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public List<GroupDeviceVO> getDevices() {
        return devices;
    }

    public void setDevices(List<GroupDeviceVO> devices) {
        this.devices = devices;
    }
}
