package com.ralnevio.documentreader.api.results;

/**
 * A progress notification of the chip reading: code (high 16 bits the kind, low 16 bits e.g. the
 * data group) and value (e.g. percent).
 */
public class DocumentReaderNotification {
    public int code;
    public int value;
}
