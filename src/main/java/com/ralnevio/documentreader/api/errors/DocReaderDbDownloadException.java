package com.ralnevio.documentreader.api.errors;

/**
 * Class for detecting errors occurred during database download.
 */
public class DocReaderDbDownloadException extends Throwable {

    /**
     * Extends Throwable rather than Exception, so it is a checked type that a catch (Exception e)
     * block will not catch.
     */
    public DocReaderDbDownloadException(String message) {
        super(message);
    }

}
