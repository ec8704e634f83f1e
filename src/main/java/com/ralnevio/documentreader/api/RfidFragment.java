/*
 * Runs one RFID chip read through DocumentReader and relays its outcome to the host activity,
 * which must implement NfcReadingCallbacks. readNfcTag starts the read and routes each completion
 * action. Progress actions go through rfidProgress, which tracks the data group being read and the
 * names of finished ones, while completed and error actions report a final result code. Because
 * the fragment is retained across activity recreation, a completion that arrives while no
 * callbacks are set is stored and delivered by the next onAttach. readNfcTag must run before
 * rfidProgress, since it creates the finished-group list.
 */
package com.ralnevio.documentreader.api;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ralnevio.documentreader.api.completions.IDocumentReaderCompletion;
import com.ralnevio.documentreader.api.enums.eRFID_DataFile_Type;
import com.ralnevio.documentreader.api.enums.eRFID_NotificationAndErrorCodes;
import com.ralnevio.documentreader.api.nfc.IUniversalNfcTag;
import com.ralnevio.documentreader.api.results.DocumentReaderNotification;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;

import java.util.ArrayList;
import java.util.List;

public class RfidFragment extends Fragment {

    private Context appContext;
    /**
     * Host activity cast to the callback interface in onAttach; the activity must implement it or
     * the cast throws ClassCastException.
     */
    private NfcReadingCallbacks mCallbacks;

    /**
     * Fallback tag used by readNfcTag when it is passed null; cleared when a read completes or is
     * cancelled.
     */
    public IUniversalNfcTag nfcTag;

    /**
     * Display text for the data group being read; set when a group starts and cleared when it
     * reaches 100 or the read completes.
     */
    public String currentDataGroup;
    /**
     * Recreated by each readNfcTag, so rfidProgress relies on that call having run first.
     */
    private List<String> finishedDataGroups;

    /**
     * Last reported progress, with the low four bits cleared by rfidProgress.
     */
    public int progress = 0;

    public boolean inProgress;

    /**
     * Set when a read completes with no callbacks; onAttach then delivers readingResultToBeSent
     * and clears the flag.
     */
    private boolean needSendFinishedCallback;
    private int readingResultToBeSent;


    interface NfcReadingCallbacks {
        void onRfidReadingFinished(int result);
        void onRfidNotification(int progress, List<String> finishedDataGroups);
        String onRfidRequest(String requestData);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it the state of a running read, when the activity is
        // recreated.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.appContext = context.getApplicationContext();
        this.mCallbacks = (NfcReadingCallbacks) getActivity();
        // Delivers a result that completed while no callbacks were set, once, then clears the flag
        // so a later attach does not repeat it.
        if (needSendFinishedCallback && mCallbacks != null) {
            needSendFinishedCallback = false;
            mCallbacks.onRfidReadingFinished(readingResultToBeSent);
            inProgress = false;
        }
    }

    public void readNfcTag(IUniversalNfcTag nfcTag) {
        finishedDataGroups = new ArrayList<>();
        inProgress = true;

        DocumentReader.Instance().readRFID(nfcTag == null ? this.nfcTag : nfcTag, new IDocumentReaderCompletion() {
            @Override
            public void onCompleted(int action, DocumentReaderResults results, Throwable error) {
                // Every action except completion is also forwarded to DocumentReader's client
                // notification.
                if (action != 1) {
                    DocumentReader.Instance().notifyClient(action, results, error);
                }
                switch (action){
                    case 1: // completed
                        RfidFragment.this.nfcTag = null;
                        SyncManager.getInstance().clearData();
                        currentDataGroup = null;
                        if (mCallbacks != null) {
                            // Null results are reported as RFID_ERROR_FAILED instead of a chip
                            // result code.
                            mCallbacks.onRfidReadingFinished(results != null ? results.rfidResult : eRFID_NotificationAndErrorCodes.RFID_ERROR_FAILED);
                            inProgress = false;
                        } else {
                            // No callbacks yet, so the result is kept for onAttach, and inProgress
                            // stays set until it is delivered there.
                            needSendFinishedCallback = true;
                            readingResultToBeSent = results != null ? results.rfidResult : eRFID_NotificationAndErrorCodes.RFID_ERROR_FAILED;
                        }
                        break;
                    case 2: // cancelled
                        RfidFragment.this.nfcTag = null;
                        SyncManager.getInstance().clearData();
                        break;
                    case 3: // error
                        SyncManager.getInstance().clearData();
                        inProgress = false;
                        if (mCallbacks != null) {
                            // Unlike completion, an error is not kept for a later attach when no
                            // callbacks are set.
                            mCallbacks.onRfidReadingFinished(eRFID_NotificationAndErrorCodes.RFID_ERROR_FAILED);
                        }
                        break;

                    case 5: // progress notification
                        if(results != null && results.documentReaderNotification != null){
                            DocumentReaderNotification notification = results.documentReaderNotification;
                            rfidProgress(notification.code, notification.value);
                        }
                        break;
                }
            }
        });
    }

    public void rfidProgress(int code, int value){
        // The low 16 bits of code carry the data group id; e.g. code 0x00030005 gives id 5 with an
        // upper half of 0x0003.
        int dataGroupID = code & 0x0000FFFF;
        // Clears the low four bits, so value 57 becomes 48 and 100 becomes 96.
        progress = value & 0xFFFFFFF0;
        // Only notifications whose upper 16 bits equal 0x0003 update data-group tracking; all
        // others just report progress.
        if ((code & 0xFFFF0000) == 0x00030000) {
            // Tests the raw value, not the rounded progress. A group's name joins
            // finishedDataGroups only if it was marked as started, so a repeated 100 adds nothing.
            if (value == 100) {
                if (currentDataGroup != null) {
                    finishedDataGroups.add(eRFID_DataFile_Type.getTranslation(appContext, dataGroupID));
                    currentDataGroup = null;
                }
            } else {
                // Any other value marks the group as being read, formatted through the
                // strReadingRFIDDG string resource.
                currentDataGroup = String.format(appContext.getString(R.string.strReadingRFIDDG), eRFID_DataFile_Type.getTranslation(appContext, dataGroupID));
            }
        }

        if(mCallbacks != null){
            // Passes a copy, so the callback cannot change the fragment's own list.
            mCallbacks.onRfidNotification(progress, new ArrayList<>(finishedDataGroups));
        }
    }
}
