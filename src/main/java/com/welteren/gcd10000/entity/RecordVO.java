package com.welteren.gcd10000.entity;

import java.io.Serializable;

/**
 * A row of a record schedule: type (1 timer, 2 alarm, 3 motion), days (0 Sunday to 6, comma separated), start and end.
 */
public class RecordVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private String type;
    private String week;
    private String startTime;
    private String endTime;

    public RecordVO(String type, String week, String startTime, String endTime) {
        this.type = type;
        this.week = week;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getType() {
        return type;
    }

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }
}
