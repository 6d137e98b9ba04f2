package com.cyritor.sstptv;

/**
 * HomeActivity keeps one; it makes no calls on it.
 */
public class JSONParser {
}
