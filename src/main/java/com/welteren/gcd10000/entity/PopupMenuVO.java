/*
 * Describes one popup menu entry and does not change after construction: an int tag, a title, an
 * icon resource id, and the icon and text paddings.
 */
package com.welteren.gcd10000.entity;

import java.io.Serializable;

/**
 * An entry of a popup menu: tag, text, icon and the paddings (dp) of icon and text.
 */
public class PopupMenuVO implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Stored as given; nothing here keeps tags unique across the entries of one menu.
     */
    private int tag;
    private String title;
    private int iconId;
    private int iconPadding;
    private int textPadding;

    public PopupMenuVO(int tag, String title, int iconId, int iconPadding, int textPadding) {
        this.tag = tag;
        this.title = title;
        this.iconId = iconId;
        this.iconPadding = iconPadding;
        this.textPadding = textPadding;
    }

    public int getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public int getIconId() {
        return iconId;
    }

    public int getIconPadding() {
        return iconPadding;
    }

    public int getTextPadding() {
        return textPadding;
    }
}
