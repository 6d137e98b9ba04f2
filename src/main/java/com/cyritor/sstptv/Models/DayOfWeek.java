package com.cyritor.sstptv.Models;

/**
 * One day of a channel's programme guide: its label, its date as YYYY-MM-DD and whether it is
 * today (1).
 */
public class DayOfWeek {
    public String f_human;
    public String f_mysql;
    /**
     * 1 on today's entry. optInt leaves 0 when the field is absent.
     */
    public int today;

    public String getF_human() {
        return f_human;
    }

    public String getF_mysql() {
        return f_mysql;
    }
}
