package com.cyritor.sstptv;

/**
 * Receives the connecting state from StalkerThread, which always calls it with false once it
 * finishes.
 */
public interface StalkerThreadListener {

    void setConnecting(boolean connecting);
}
