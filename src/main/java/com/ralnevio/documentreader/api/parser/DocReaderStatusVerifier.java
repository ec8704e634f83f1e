package com.ralnevio.documentreader.api.parser;

/**
 * Folds check statuses: 0 (failed) wins over everything, then 1 (passed); 2 (not checked) is the
 * neutral start and changes nothing.
 */
public final class DocReaderStatusVerifier {

    public static int verifyResultStatus(int status, int other) {
        return verifyFieldStatus(status, other);
    }

    public static int verifyFieldStatus(int status, int other) {
        if (status == 0 || other == 0) return 0;
        if (status == 1 || other == 1) return 1;
        return 2;
    }
}
