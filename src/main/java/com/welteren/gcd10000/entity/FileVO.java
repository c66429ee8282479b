package com.welteren.gcd10000.entity;

import java.io.Serializable;

/**
 * A file that the app saved for a device.
 */
public class FileVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private String did;
    private String path;

    public FileVO(String did, String path) {
        this.did = did;
        this.path = path;
    }

    public String getDid() {
        return did;
    }

    public String getPath() {
        return path;
    }
}
