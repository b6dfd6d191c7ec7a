package com.rscja.deviceapi.exception;

/**
 * Stand-in for the rscja device library's exception (a device SDK): the reader is not configured.
 */
public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }
}
