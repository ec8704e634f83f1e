package com.ralnevio.documentreader.api.results;

import androidx.annotation.Nullable;

/**
 * This class provides the results of document database download task.
 */
public class DbDownloadTaskResult {

    public boolean status;
    @Nullable
    public String message;

    /**
     * message may be null whatever status is, and both fields stay mutable.
     */
    public DbDownloadTaskResult(boolean status, @Nullable String message) {
        this.status = status;
        this.message = message;
    }
}
