/*
 * Pairs an image path with a selection flag for use in an album list.
 */
package com.welteren.gcd10000.entity;

import java.io.Serializable;

/**
 * A snapshot file of the album, and whether it is selected.
 */
public class ImageScreenVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private String path;
    /**
     * Boxed but starts as false, so getIsSelected returns false rather than null until a setter
     * changes it; setIsSelected(null) makes it null.
     */
    private Boolean isSelected = false;

    public ImageScreenVO() {
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(Boolean isSelected) {
        this.isSelected = isSelected;
    }
}
