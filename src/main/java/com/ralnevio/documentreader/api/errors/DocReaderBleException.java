package com.ralnevio.documentreader.api.errors;

/**
 * Class for detecting ble errors in DocReader processing methods.
 */
public class DocReaderBleException extends Throwable {

    /**
     * Extends Throwable rather than Exception, so it is a checked type that a catch (Exception e)
     * block will not catch.
     */
    public DocReaderBleException(String message) {
        super(message);
    }

}
