package com.ralnevio.documentreader.api.errors;

/**
 * Class for detecting errors when DocReader is in a wrong state (e.g. not initialized).
 */
public class DocReaderStateException extends Throwable{

    /**
     * Extends Throwable rather than Exception, so it is a checked type that a catch (Exception e)
     * block will not catch.
     */
    public DocReaderStateException(String message) {
        super(message);
    }

}
