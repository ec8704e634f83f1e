/*
 * Answers requests that the core library makes through CoreWrapper.DataTransceiver during an RFID
 * read. send dispatches on the request's command: APDU exchange with nfcTag, progress
 * notifications forwarded to the RFID client, HTTP requests run on a worker thread, and
 * certificate or signature requests passed to the client's IRfidReaderRequest callback. Each call
 * gets a random UUID hash. Every command except 101 is synchronous and registers a latch under
 * that hash with SyncManager. Calls not answered inline wait up to 10 seconds for the worker
 * thread or notifyCommandExecuted to fill the response stored under the hash and release the
 * latch. Synchronous paths remove the hash's entries before returning.
 */
package com.ralnevio.documentreader.api;

import android.util.Base64;

import androidx.annotation.Keep;

import com.ralnevio.common.http.HttpRequestHelper;
import com.ralnevio.common.http.RequestResponseData;
import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.completions.IRfidPKDCertificateCompletion;
import com.ralnevio.documentreader.api.completions.IRfidReaderRequest;
import com.ralnevio.documentreader.api.completions.IRfidTASignatureCompletion;
import com.ralnevio.documentreader.api.nfc.IUniversalNfcTag;
import com.ralnevio.documentreader.api.params.rfid.PKDCertificate;
import com.ralnevio.documentreader.api.params.rfid.authorization.PAResourcesIssuer;
import com.ralnevio.documentreader.api.params.rfid.authorization.TAChallenge;
import com.ralnevio.documentreader.api.results.DocumentReaderNotification;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UniversalDataTransceiver implements CoreWrapper.DataTransceiver{

    final static String UNIVERSAL_DATA_TRANSCEIVER = "UDT_ExtraParam";
    final static String UNIVERSAL_DATA_TRANSCEIVER_HASH = "UDT_ExtraParam_Hash";
    final static String UNIVERSAL_DATA_TRANSCEIVER_INTENT = "UDT_Intent";
    final static String UNIVERSAL_DATA_TRANSCEIVER_SYNC = "UDT_ExtraParam_Sync";

    private final String RFID_RESOURCES_TYPE_PA_RESOURCES = "PA_Resources";
    private final String RFID_RESOURCES_TYPE_TA_RESOURCES = "TA_Resources";
    private final String RFID_RESOURCES_TYPE_TA_SIGNATURE = "TA_Signature";
    private final String RFID_RESOURCES_TYPE_KEY_MANAGEMENT = "KeyManagement";

    /**
     * Receives the APDUs of command 100; RfidTask sets it to null when a read ends.
     */
    IUniversalNfcTag nfcTag;

    /**
     * Keep marks this method to be preserved through code shrinking.
     */
    @Override
    @Keep
    public RequestResponseData send(RequestResponseData request){
        RequestResponseData res;
        // A UUID string is 36 characters, the same length notifyCommandExecuted trims incoming
        // hashes to.
        final String hash = UUID.randomUUID().toString();

        final CountDownLatch countDownLatch = new CountDownLatch(1);
        boolean sync = isSyncRequest(request.command);

        // Registered before dispatch, so that an answer released by the HTTP thread or
        // notifyCommandExecuted finds the latch.
        if (sync) {
            SyncManager.getInstance().addResponseCountDownLatch(countDownLatch, hash);
        }

        RegulaLog.d("Core code command: " +  request.command + ", hash: " + hash);

        switch (request.command) {
            case 100: //get apdu answer
                res = new RequestResponseData();
                // Command 1 is the failure answer; it stays when no tag is set or the tag returns
                // nothing.
                res.command = 1;
                if(nfcTag != null) {
                    res.buffer = nfcTag.sendApduCommand(request.buffer);
                    if (res.buffer == null || res.buffer.length == 0) {
                        // An empty or null answer is replaced by the two bytes 0x6F 0x00, and the
                        // session is flagged as invalidated.
                        res.buffer = new byte[]{0x6f, 0x00};
                        DocumentReader.Instance().rfidSessionWasInvalidated = true;
                    } else {
                        res.command = 0;
                    }
                }

                // APDU answers return at once, so the entries registered for this hash are dropped
                // here instead of after a wait.
                SyncManager.getInstance().removeResponseData(hash);
                SyncManager.getInstance().removeResponseCountDownLatch(hash);
                RegulaLog.d("Return value for hash: " + hash);
                return res;
            case 101: // progress notification
                DocumentReaderNotification documentReaderNotification = new DocumentReaderNotification();
                // On malformed JSON the notification keeps its default code and value and is still
                // sent.
                try {
                    JSONObject jsonObject = new JSONObject(request.getJson());
                    int code = jsonObject.getInt("code");
                    int value = jsonObject.getInt("value");
                    RegulaLog.d("Core code command: " + request.command + " | code: " + code + " | value: " + value);
                    documentReaderNotification.code = code;
                    documentReaderNotification.value = value;
                } catch (JSONException e) {
                    RegulaLog.d(e);
                }
                // The notification is attached to the session results when they exist, otherwise
                // to a fresh results object, and is sent as action 5.
                if(DocumentReader.Instance().documentReaderResults != null){
                    DocumentReader.Instance().documentReaderResults.documentReaderNotification = documentReaderNotification;
                    DocumentReader.Instance().notifyRfidClient(5, DocumentReader.Instance().documentReaderResults, null);
                }else{
                    DocumentReaderResults results = new DocumentReaderResults();
                    results.documentReaderNotification = documentReaderNotification;
                    DocumentReader.Instance().notifyRfidClient(5, results, null);
                }
                // Command 101 is not synchronous, so after this break send returns an empty
                // response without waiting.
                break;

            case 300: //get request from network
                // The worker fills the response stored under this hash and releases the latch,
                // while send falls through to the timed wait below.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        RequestResponseData result = executeHttpRequest(request);
                        SyncManager.getInstance().getResponseData(hash).command = result.command;
                        SyncManager.getInstance().getResponseData(hash).json = result.json;
                        SyncManager.getInstance().getResponseData(hash).buffer = result.buffer;
                        SyncManager.getInstance().getCountDownLatch(hash).countDown();
                    }
                }).start();
                break;
            case 102: // certificate or signature request to the client callback

                JSONObject sdkRequest = null;
                String rfidResourcesType = null;
                try {
                    sdkRequest = new JSONObject(request.getJson()).optJSONObject("SDK_Scenario_Step").optJSONObject("SDK_Request");
                    rfidResourcesType = sdkRequest.optString("@Type");

                } catch (JSONException e) {
                    RegulaLog.e(e);
                }
                RegulaLog.d("Certificate type: " + rfidResourcesType);

                // Default answer: command 0 with the SDK request echoed back. It is used when
                // there is no callback, no type, a type needing no client data, or no data
                // returned.
                RequestResponseData returnValue = new RequestResponseData();
                returnValue.command = 0;
                if (sdkRequest != null) {
                    returnValue.json = sdkRequest.toString().getBytes();
                }

                final IRfidReaderRequest callback = DocumentReader.Instance().rfidRequestCompletion;

                if (rfidResourcesType != null && callback != null) {

                    final CountDownLatch countDownLatchCert = new CountDownLatch(1);
                    // A one-slot array lets the completion callbacks, which may run on another
                    // thread, hand their result back to the waiting thread.
                    final Object[][] certificates = new Object[1][1];
                    certificates[0] = null;

                    boolean needWaitForCallback;

                    switch (rfidResourcesType) {
                        case RFID_RESOURCES_TYPE_PA_RESOURCES:
                            needWaitForCallback = true;

                            PAResourcesIssuer paResourcesIssuer = PAResourcesIssuer.fromJson(sdkRequest.optJSONObject("Issuer"));
                            // The SerialNumber #text string is passed to the client as the bytes
                            // of that string.
                            String serialNumber = sdkRequest.optJSONObject("SerialNumber").optString("#text");
                            callback.onRequestPACertificates(serialNumber.getBytes(), paResourcesIssuer, new IRfidPKDCertificateCompletion() {
                                @Override
                                public void onCertificatesReceived(PKDCertificate[] pkdCertificates) {
                                    certificates[0] = pkdCertificates;
                                    countDownLatchCert.countDown();
                                }
                            });
                            break;

                        case RFID_RESOURCES_TYPE_TA_RESOURCES:
                            needWaitForCallback = true;

                            String car = sdkRequest.optString("CAR");
                            callback.onRequestTACertificates(car, new IRfidPKDCertificateCompletion() {
                                @Override
                                public void onCertificatesReceived(PKDCertificate[] pkdCertificates) {
                                    certificates[0] = pkdCertificates;
                                    countDownLatchCert.countDown();
                                }
                            });
                            break;

                        case RFID_RESOURCES_TYPE_TA_SIGNATURE:
                            needWaitForCallback = true;

                            TAChallenge taChallenge = TAChallenge.fromJson(sdkRequest.optJSONObject("Challenge"));

                            callback.onRequestTASignature(taChallenge, new IRfidTASignatureCompletion() {
                                @Override
                                public void onSignatureReceived(byte[] signature) {
                                    // A null signature leaves the slot empty, so the default
                                    // echoed request is returned.
                                    if (signature != null) {
                                        certificates[0] = new Object[]{signature};
                                    }
                                    countDownLatchCert.countDown();
                                }
                            });
                            break;

                        case RFID_RESOURCES_TYPE_KEY_MANAGEMENT:
                            // Key management and unknown types return at once with the default
                            // answer.
                            needWaitForCallback = false;
                            break;

                        default:
                            needWaitForCallback = false;
                            break;
                    }

                    if (needWaitForCallback) {
                        try {
                            // Waits with no time limit, so this thread stays blocked until the
                            // client calls its completion; an interrupt ends the wait early and
                            // may leave the slot empty.
                            countDownLatchCert.await();
                        } catch (InterruptedException e) {
                            RegulaLog.d(e);
                        }
                    }

                    if (certificates[0] != null) {
                        // E.g. two PA certificates become one PA_Certificate array with two Data
                        // entries.
                        String json = getCertificatesJson(certificates[0], rfidResourcesType);
                        returnValue.json = json.getBytes();
                    }
                }

                SyncManager.getInstance().removeResponseData(hash);
                SyncManager.getInstance().removeResponseCountDownLatch(hash);
                RegulaLog.d("Return value for hash: " + hash);
                return returnValue;
        }

        // Only command 101 is non-synchronous and returns here.
        if (!sync) {
            RegulaLog.d("Return sync value for hash: " + hash);
            return new RequestResponseData();
        }
        try {
            // Other commands, 300 among them, wait up to 10 seconds; on timeout the response entry
            // is read as it stands.
            countDownLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            RegulaLog.d(e);
        }
        res = SyncManager.getInstance().getResponseData(hash);

        SyncManager.getInstance().removeResponseData(hash);
        SyncManager.getInstance().removeResponseCountDownLatch(hash);
        RegulaLog.d("Return async value for hash: " + hash);
        return res;
    }

    /**
     * Builds the HTTP call from the request JSON fields url, method and optional http_headers.
     * Parse failures leave the defaults already set.
     */
    private RequestResponseData executeHttpRequest(RequestResponseData request) {
        String url = "";
        String method = "GET";
        Map<String, String> headers = null;

        try {
            JSONObject json = new JSONObject(request.getJson());
            url = json.optString("url");
            // optString yields an empty string when method is missing, which is not POST, so a GET
            // is made.
            method = json.optString("method");

            if(json.has("http_headers")) {

                headers = new HashMap<>();
                JSONArray jsonArray = json.getJSONArray("http_headers");
                for(int i = 0; i < jsonArray.length(); i++) {
                    String item = jsonArray.optString(i);
                    String[] data = item.split(": ");
                    // E.g. "Accept: text/xml" maps Accept to text/xml; with "X: a: b", only "a"
                    // between the first and second separator becomes the value.
                    headers.put(data[0], data[1]);
                }
            }

        } catch (JSONException e) {
            RegulaLog.d(e);
        }

        // Only POST sends the request buffer as the body; every other method string leads to a
        // GET.
        return method.equals("POST") ? HttpRequestHelper.executePostHttpRequest(url, request.getBuffer(), headers) : HttpRequestHelper.executeGetHttpRequest(url, headers);
    }

    /**
     * Counterpart of the timed wait in send: stores an answer under the hash and releases the
     * waiting call. Hashes longer than 36 characters are cut to 36, e.g. a 40-character hash loses
     * its last four.
     */
    synchronized static void notifyCommandExecuted(final RequestResponseData data, String hash) {

        if(hash.length() > 36){
            hash = hash.substring(0, 36);
        }
        RegulaLog.d("notifyCommandExecuted: " + hash);

        // A null answer only releases the latch, so send returns the response entry unchanged.
        if (data == null) {
            SyncManager.getInstance().getCountDownLatch(hash).countDown();
            return;
        }

        // Fields are copied before countDown, so the released thread reads the complete answer.
        SyncManager.getInstance().getResponseData(hash).command = data.command;
        SyncManager.getInstance().getResponseData(hash).json = data.json;
        SyncManager.getInstance().getResponseData(hash).buffer = data.buffer;

        SyncManager.getInstance().getCountDownLatch(hash).countDown();
    }

    /**
     * Wraps the client's data as {SDK_Scenario_Step: {stepName: [...]}} with one element per item,
     * bytes Base64-encoded without line wrapping. PA items give Data, TA items give Data and
     * PrivateKey, and a signature gives one Data element.
     */
    private String getCertificatesJson(Object[] certificates, String rfidResourcesType) {

        JSONObject jsonRequest = new JSONObject();
        try {
            // An empty input array leaves the step name empty, giving an empty array under an
            // empty key.
            String stepName = "";

            JSONArray array = new JSONArray();
            for (Object object : certificates) {
                JSONObject cert = new JSONObject();

                if (rfidResourcesType.equals(RFID_RESOURCES_TYPE_PA_RESOURCES) || rfidResourcesType.equals(RFID_RESOURCES_TYPE_TA_RESOURCES)) {
                    cert.put("Data", Base64.encodeToString(((PKDCertificate) object).binaryData, Base64.NO_WRAP));
                }

                switch (rfidResourcesType) {
                    case RFID_RESOURCES_TYPE_PA_RESOURCES:
                        stepName = "PA_Certificate";
                        break;
                    case RFID_RESOURCES_TYPE_TA_RESOURCES:
                        cert.put("PrivateKey", Base64.encodeToString(((PKDCertificate) object).privateKey, Base64.NO_WRAP));
                        stepName = "TA_Certificate";
                        break;
                    case RFID_RESOURCES_TYPE_TA_SIGNATURE:
                        cert.put("Data", Base64.encodeToString((byte[]) object, Base64.NO_WRAP));
                        stepName = "TA_Signature";
                        break;
                }
                array.put(cert);
            }

            JSONObject jsonObject = new JSONObject();

            jsonObject.put(stepName, array);

            jsonRequest.put("SDK_Scenario_Step", jsonObject);

        } catch (JSONException e) {
            RegulaLog.e(e);
        }
        return jsonRequest.toString();
    }

    /**
     * Only progress notifications, command 101, are answered without a latch.
     */
    private boolean isSyncRequest(int command) {

        switch (command) {
            case 101:
                return false;
            default:
                return true;
        }
    }
}
