package com.ralnevio.documentreader.api.errors;

/**
 * Class for detecting errors when method in document reader are invoked with wrong parameters
 */
public class DocReaderWrongInputException extends Throwable {

    /**
     * Extends Throwable rather than Exception, so it is a checked type that a catch (Exception e)
     * block will not catch.
     */
    public DocReaderWrongInputException(String message) {
        super(message);
    }

}
