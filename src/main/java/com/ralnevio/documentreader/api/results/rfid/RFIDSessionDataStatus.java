package com.ralnevio.documentreader.api.results.rfid;

/**
 * The summary of a chip reading: overallStatus 0 failed, 1 passed, 2 not checked.
 */
public class RFIDSessionDataStatus {
    public int overallStatus = 2;
}
