/*
 * Runs core initialization off the main thread and copies the outcome into the DocumentReader
 * singleton. It first registers a new UniversalDataTransceiver with the core wrapper. It then
 * sends the license bytes along with initParam and processParam JSON. The reply fills the license,
 * the initialization response, the version, the ready flag, the status text, the scenario lists
 * and NFC availability. onPostExecute reports the ready flag and the status to the completion
 * once.
 */
package com.ralnevio.documentreader.api;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.completions.IDocumentReaderInitCompletion;
import com.ralnevio.documentreader.api.errors.DocReaderStateException;
import com.ralnevio.documentreader.api.params.InitParam;
import com.ralnevio.documentreader.api.results.DocReaderVersion;
import com.ralnevio.documentreader.api.results.DocumentReaderScenario;
import com.ralnevio.documentreader.api.results.DocumentReaderScenarioFull;
import com.ralnevio.documentreader.api.utils.Common;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class InitTask extends AsyncTask<Void, Object, Void>{
    private IDocumentReaderInitCompletion completion;
    private byte[] license;
    /**
     * Held weakly so the task does not keep a Context alive; get() may return null once the
     * Context has been collected.
     */
    WeakReference<Context> context;

    InitTask(Context ctx, byte[] license, IDocumentReaderInitCompletion completion){
        this.context = new WeakReference<>(ctx);
        this.license = license;
        this.completion = completion;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        UniversalDataTransceiver transceiver = new UniversalDataTransceiver();
        try {
            DocumentReader.Instance().coreWrapper.SetSender(transceiver);
        } catch (InvocationTargetException e) {
            RegulaLog.d(e);
        } catch (IllegalAccessException e) {
            RegulaLog.d(e);
        }
        // Stored on the singleton even if SetSender threw, because those exceptions are only
        // logged.
        DocumentReader.Instance().universalDataTransceiver = transceiver;

        JSONObject jsonObject = new JSONObject();
        Common.safePutKeyValue(jsonObject, "initParam", new InitParam(DocumentReader.Instance().coreWrapper.rootFilePath).toJson());
        Common.safePutKeyValue(jsonObject, "processParam", DocumentReader.Instance().processParams().getCoreJson());

        String licenseResult = null;
        try {
            // If this call throws, licenseResult stays null and the JSON parse below fails.
            licenseResult = DocumentReader.Instance().coreWrapper.Process(context.get(), 12100, license, jsonObject.toString());
            RegulaLog.d("License result: " + licenseResult);
        } catch (InvocationTargetException e) {
            RegulaLog.d(e);
        } catch (IllegalAccessException e) {
            RegulaLog.d(e);
        }

        JSONObject license = null;
        try {
            // A null or malformed reply throws here and leaves license null, which leads to the
            // "Init error" branch.
            license = new JSONObject(licenseResult);
        } catch (Exception e) {
            RegulaLog.d(e);
        }

        if (license != null) {
            DocumentReader.Instance().license.fromJson(license.optJSONObject("license"));
            DocumentReader.Instance().initializationResponse.fromJson(license);
            DocumentReader.Instance().version = DocReaderVersion.fromJson(license.optJSONObject("coreInfo"));
            // The ready state follows the status parsed by initializationResponse.fromJson just
            // above, so that call must come first.
            DocumentReader.Instance().setDocumentReaderIsReady(DocumentReader.Instance().initializationResponse.isStatus());
            DocumentReader.Instance().documentReaderStatus = DocumentReader.Instance().initializationResponse.getMessage();

            JSONArray jsonArray = license.optJSONArray("scenario");

            // The lists are rebuilt only when the reply has a scenario array; otherwise the
            // previous lists stay as they were.
            if (jsonArray != null){
                DocumentReader.Instance().availableScenariosFull = new ArrayList<>();
                DocumentReader.Instance().availableScenarios.clear();
                for (int i = 0; i < jsonArray.length(); i++){
                    // Entries that fail to parse come back as null and are skipped.
                    DocumentReaderScenarioFull scenarioFull = DocumentReaderScenarioFull.fromJson(jsonArray.optString(i));
                    if (scenarioFull != null) {
                        // Scenarios that need the UV torch are left out on releases below API 18.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && scenarioFull.uvTorch){
                            continue;
                        }

                        DocumentReader.Instance().availableScenariosFull.add(scenarioFull);
                        DocumentReaderScenario scenario = new DocumentReaderScenario();
                        scenario.name = scenarioFull.name;
                        scenario.caption = scenarioFull.caption;
                        scenario.description = scenarioFull.description;
                        scenario.uvTorch = scenarioFull.uvTorch && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
                        scenario.seriesProcessMode = scenarioFull.seriesProcessMode;
                        DocumentReader.Instance().availableScenarios.add(scenario);
                    }
                }
            }

            Context ctx = null;
            if (context != null){
                ctx = context.get();
            }
            // NFC counts as available only when a Context is still reachable and the device
            // returns a default adapter.
            NfcAdapter adapter = ctx != null ? NfcAdapter.getDefaultAdapter(ctx) : null;
            DocumentReader.Instance().isNativeNfcAvailable = adapter != null;

            RegulaLog.d("API version: 5.2.2995");
        } else {
            DocumentReader.Instance().documentReaderStatus = "Init error";
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // A DocReaderStateException carrying the status text is passed whether or not
        // initialization succeeded. The listener is then cleared, so it is called once.
        completion.onInitCompleted(DocumentReader.Instance().getDocumentReaderIsReady(), new DocReaderStateException(DocumentReader.Instance().documentReaderStatus));
        completion = null;
    }

    /**
     * Replaces the listener; this must happen before onPostExecute, which clears the field.
     */
    void setNewCompletion(IDocumentReaderInitCompletion completion){
        this.completion = completion;
    }
}
