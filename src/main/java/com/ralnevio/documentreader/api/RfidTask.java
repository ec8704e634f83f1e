/*
 * Performs an RFID chip read on an AsyncTask background thread for a given tag. doInBackground
 * connects the tag, raises its transceive timeout to at least 2000, sends the core a JSON of RFID
 * process parameters and scenario, and returns the parsed result map. An exception is reported
 * through publishProgress as action 3, and onPostExecute then only clears tag references.
 * Otherwise onPostExecute stores the results on DocumentReader and notifies the RFID client. Every
 * ending, cancellation included, clears the transceiver's tag.
 */
package com.ralnevio.documentreader.api;

import android.os.AsyncTask;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.nfc.IUniversalNfcTag;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;
import com.ralnevio.documentreader.api.utils.Common;

import java.util.Map;

import org.json.JSONObject;

class RfidTask extends AsyncTask<Void, Object, Map<String, Object>> {

    private IUniversalNfcTag tag;

    RfidTask(IUniversalNfcTag tag) {
        this.tag = tag;
    }

    @Override
    protected Map<String, Object> doInBackground(Void... voids) {
        try {
            tag.connect();

            // E.g. a timeout of 1000 is raised to 2000, while 5000 is kept.
            if(tag.getTranscieveTimeout() < 2000) {
                tag.setTranscieveTimeout(2000);
            }

            JSONObject json = new JSONObject();
            Common.safePutKeyValue(json, DocumentReader.PROCESS_PARAM, DocumentReader.Instance().processParams().getRfidCoreJson());
            // The scenario is built against the results of the current DocumentReader session.
            Common.safePutKeyValue(json, "RFIDTEST_OPTIONS", DocumentReader.Instance().rfidScenario().toCoreJson(DocumentReader.Instance().documentReaderResults));
            return DocumentReader.Instance().parseResults(DocumentReader.Instance().coreWrapper.ReadRFID(json.toString()));
        } catch (Exception e) {
            RegulaLog.d(e);

            // Values are action 3, no results and the exception; onProgressUpdate casts them in
            // that order on the main thread.
            publishProgress(3, null, e);
        }

        return null;
    }



    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute after cancellation, so the tag reference
        // is cleared here as well.
        super.onCancelled();
        DocumentReader.Instance().universalDataTransceiver.nfcTag = null;
    }


    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        DocumentReader.Instance().notifyRfidClient((int) values[0], (DocumentReaderResults) values[1], (Throwable) values[2]);
    }

    @Override
    protected void onPostExecute(Map<String, Object> res) {
        super.onPostExecute(res);
        // the error has already been reported from doInBackground
        if (res == null) {
            tag = null;
            DocumentReader.Instance().universalDataTransceiver.nfcTag = null;
            return;
        }
        // The map must contain action; a missing key fails when the null is unboxed.
        int action = (int) res.get("action");
        Throwable error = null;
        if (res.containsKey("error")) {
            error = (Throwable) res.get("error");
        }
        DocumentReaderResults results = null;
        if (res.containsKey("docReaderResults")) {
            results = (DocumentReaderResults) res.get("docReaderResults");
        }
        // Overwrites the session results, with null when the map has no docReaderResults.
        DocumentReader.Instance().documentReaderResults = results;
        DocumentReader.Instance().notifyRfidClient(action, results, error);
        tag = null;
        DocumentReader.Instance().universalDataTransceiver.nfcTag = null;
    }
}
