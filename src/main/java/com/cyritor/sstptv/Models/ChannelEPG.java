package com.cyritor.sstptv.Models;

import java.util.Vector;

/**
 * One page of a channel's programme table for a day, as the portal returns it. selectedItem is
 * one-based on that page; epgPageInc is the last page loaded.
 */
public class ChannelEPG {
    public Vector<Program> programs = new Vector<>();
    public int currentPage;
    public int totalItems;
    public int maxPageItems;
    /**
     * Counts from one, e.g. 3 is the program at index 2 of programs.
     */
    public int selectedItem;
    /**
     * Starts equal to currentPage when the page is parsed.
     */
    public int epgPageInc;

    public Vector<Program> getPrograms() {
        return programs;
    }

    public static class Program {
        public String name;
        public String descr;
        public String t_time;
        public String t_time_to;
        public int duration;
        public String cmd;
        public int mark_archive;
        /**
         * Read from the reply's "open" field.
         */
        public int open_archive;
    }
}
