package com.rscja.deviceapi;

import com.rscja.deviceapi.exception.ConfigurationException;

/**
 * Stand-in for the rscja 2D barcode reader of old C4000 devices (a device SDK). scan blocks for a
 * read and returns the barcode in front of the open reader, or "" when there is none.
 */
public class Barcode2D {

    private static Barcode2D instance;
    private boolean opened;
    private String inFront;

    public static synchronized Barcode2D getInstance() throws ConfigurationException {
        if (instance == null) {
            instance = new Barcode2D();
        }
        return instance;
    }

    public synchronized boolean open() {
        opened = true;
        return true;
    }

    public synchronized void close() {
        opened = false;
    }

    public synchronized String scan() {
        String read = opened && inFront != null ? inFront : "";
        inFront = null;
        return read;
    }

    /**
     * The device side: a barcode is held in front of the reader.
     */
    public synchronized void putInFront(String barcode) {
        inFront = barcode;
    }
}
