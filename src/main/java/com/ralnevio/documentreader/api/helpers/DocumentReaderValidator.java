/*
 * Guards the document reader's entry points. Each static check tests a fixed sequence of
 * preconditions against the shared DocumentReader instance and its own arguments, and returns true
 * only when every one passes. On the first failure it logs a message and calls
 * completion.onCompleted with 3, no result and a DocReaderStateException or
 * DocReaderWrongInputException, then returns false. Callers therefore only need to stop when false
 * comes back. A null completion is the one failure that triggers no callback.
 */
package com.ralnevio.documentreader.api.helpers;

import android.content.Context;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.DocumentReader;
import com.ralnevio.documentreader.api.completions.IDocumentReaderCompletion;
import com.ralnevio.documentreader.api.errors.DocReaderStateException;
import com.ralnevio.documentreader.api.errors.DocReaderWrongInputException;

public class DocumentReaderValidator {
    /**
     * These messages are used both in the log lines and in the exceptions handed to the
     * completion.
     */
    private static final String NOT_INIT = "DocumentReader not init";
    private static final String WRONG_SCENARIO = "This scenario is not supported";
    private static final String IS_SHOWING_ALREADY = "Is started already";
    private static final String WRONG_INPUT_DATA = "The input data is incorrect";

    /**
     * Delegates with isRfid false, so the scenario check runs and the RFID availability check is
     * skipped.
     */
    public static boolean performProcessingInputCheck(IDocumentReaderCompletion completion, Object data) {
        return performProcessingInputCheck(completion, data, false);
    }

    public static boolean performProcessingInputCheck(IDocumentReaderCompletion completion, Object data, boolean isRfid) {
        // With no completion there is nowhere to report the failure, so it returns false without
        // logging or calling back.
        if (completion == null) return false;
        // Readiness is tested first, so an uninitialized reader is reported as NOT_INIT even when
        // the scenario or the data are also wrong.
        if (!DocumentReader.Instance().getDocumentReaderIsReady()) {
            RegulaLog.d(NOT_INIT);
            completion.onCompleted(3, null, new DocReaderStateException(NOT_INIT));
            return false;
        }

        // An empty scenario name passes; a non-empty one fails only when getScenario returns null
        // for it. For RFID reads this whole test is skipped.
        if (!isRfid && !DocumentReader.Instance().processParams().getScenario().isEmpty()
                && DocumentReader.Instance().getScenario(DocumentReader.Instance().processParams().getScenario()) == null) {
            RegulaLog.d("Not supported scenario!");
            completion.onCompleted(3, null, new DocReaderWrongInputException(WRONG_SCENARIO));
            return false;
        }

        // Only the log text depends on isRfid; both kinds of input report the same
        // WRONG_INPUT_DATA exception.
        if (data == null) {
            if (!isRfid)
                RegulaLog.d("Data to process ( image(s) ) is null!");
            else
                RegulaLog.d("Data to process ( TAG ) is null!");
            completion.onCompleted(3, null, new DocReaderWrongInputException(WRONG_INPUT_DATA));
            return false;
        }

        // RFID availability is checked last, only after the data is known to be non-null.
        if (isRfid && !DocumentReader.Instance().isRFIDAvailableForUse()) {
            RegulaLog.d("RFID not init");
            completion.onCompleted(3, null, new DocReaderStateException("This RFID capability is false"));
            return false;
        }

        return true;
    }

    /**
     * Delegates with checkRfid false, so starting does not require RFID to be available.
     */
    public static boolean performActivityStartInputCheck(Context context, IDocumentReaderCompletion completion, boolean isStarted){
        return performActivityStartInputCheck(context, completion, isStarted, false);
    }

    public static boolean performActivityStartInputCheck(Context context, IDocumentReaderCompletion completion, boolean isStarted, boolean checkRfid){
        // Unlike the processing check, a null completion is logged here before the silent false.
        if (completion == null) {
            RegulaLog.d("Completion is null, ignore");
            return false;
        }
        if (!DocumentReader.Instance().getDocumentReaderIsReady()) {
            RegulaLog.d("Show scanner failed: " + NOT_INIT);
            completion.onCompleted(3, null, new DocReaderStateException(NOT_INIT));
            return false;
        }

        // Context is checked after readiness, so a null context on an uninitialized reader still
        // reports NOT_INIT.
        if (context == null) {
            RegulaLog.d("Show scanner failed: Context cannot be null");
            completion.onCompleted(3, null, new DocReaderWrongInputException("Context cannot be null"));
            return false;
        }

        // isStarted comes from the caller; when it is true, a second start is rejected with a
        // state exception instead of starting again.
        if (isStarted) {
            RegulaLog.d(IS_SHOWING_ALREADY);
            completion.onCompleted(3, null, new DocReaderStateException(IS_SHOWING_ALREADY));
            return false;
        }

        // Only runs when checkRfid is true, and it comes after all the other conditions have
        // passed.
        if (checkRfid && !DocumentReader.Instance().isRFIDAvailableForUse()) {
            RegulaLog.d("RFID not init");
            completion.onCompleted(3, null, new DocReaderStateException("This RFID capability is false"));
            return false;
        }

        return true;
    }
}
