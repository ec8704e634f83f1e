/*
 * Runs a single shared reader that drives a native recognition core: it sets up the core, sends it
 * bitmaps, raw frames or multi-page image data, reads RFID chips and manages a downloadable
 * database. Public entry points check their input first. They then either open an activity
 * (scanner, RFID reader, manual crop) or start an AsyncTask subclass, whose core output goes
 * through parseResults and notifyClient to the registered completion. The configuration objects
 * are shared mutable state, read each time a request is turned into JSON for the core.
 * initializeReader must succeed before startNewSession or startNewPage do anything. Each
 * processing entry point checks its static task field before starting another task.
 */
package com.ralnevio.documentreader.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralnevio.common.CameraPermissionsActivity;
import com.ralnevio.common.CommonBaseActivity;
import com.ralnevio.common.enums.CommonKeys;
import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.completions.IDocumentReaderCompletion;
import com.ralnevio.documentreader.api.completions.IDocumentReaderInitCompletion;
import com.ralnevio.documentreader.api.completions.IDocumentReaderPrepareCompletion;
import com.ralnevio.documentreader.api.completions.IRfidReaderRequest;
import com.ralnevio.documentreader.api.enums.eGraphicFieldType;
import com.ralnevio.documentreader.api.errors.DocReaderDbDownloadException;
import com.ralnevio.documentreader.api.errors.DocReaderStateException;
import com.ralnevio.documentreader.api.errors.DocReaderWrongInputException;
import com.ralnevio.documentreader.api.helpers.DocumentReaderValidator;
import com.ralnevio.documentreader.api.nfc.EmptyTag;
import com.ralnevio.documentreader.api.nfc.IUniversalNfcTag;
import com.ralnevio.documentreader.api.nfc.IsoDepUniversalWrapper;
import com.ralnevio.documentreader.api.params.FaceMetaData;
import com.ralnevio.documentreader.api.params.Functionality;
import com.ralnevio.documentreader.api.params.ImageInputParam;
import com.ralnevio.documentreader.api.params.InitParam;
import com.ralnevio.documentreader.api.params.ParamsCustomization;
import com.ralnevio.documentreader.api.params.ProcessParam;
import com.ralnevio.documentreader.api.params.RfidScenario;
import com.ralnevio.documentreader.api.params.rfid.PKDCertificate;
import com.ralnevio.documentreader.api.parser.DocReaderResultsJsonParser;
import com.ralnevio.documentreader.api.results.DbDownloadTaskResult;
import com.ralnevio.documentreader.api.results.DocReaderVersion;
import com.ralnevio.documentreader.api.results.DocumentReaderGraphicField;
import com.ralnevio.documentreader.api.results.DocumentReaderGraphicResult;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;
import com.ralnevio.documentreader.api.results.DocumentReaderScenario;
import com.ralnevio.documentreader.api.results.DocumentReaderScenarioFull;
import com.ralnevio.documentreader.api.utils.Common;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DocumentReader {

    public static final int CAPTURE_ACTIVITY = 0;
    public static final int FACE_DETECT_ACTIVITY = 1;

    /**
     * Key under which the process-parameter JSON goes into every core request built here:
     * startNewSession, startNewPage and getProcessParams.
     */
    public static final String PROCESS_PARAM = "processParam";
    public static final String DOC_READER_ACTION = "docReaderAction";
    public static final String DOC_READER_ERROR_MSG = "docReaderErrorMsg";
    public static final String DOCUMENT_READER_CALLBACK = "documentReaderCallback";
    /**
     * Message reported with status 3 when copying or buffering a bitmap throws OutOfMemoryError;
     * the error's stack trace is moved onto the reported exception.
     */
    private static final String IMAGE_TOO_BIG = "Image too big, causing OutOfMemory error";

    /**
     * runAutoUpdate appends the database name and "/db.json" to this base to build the download
     * address.
     */
    private static final String DB_BASE_URL = "https://software.docreader.example/mobile_sdk_db/";

    /**
     * Guards only the clear-and-null of documentReaderResults in startNewSession; no other access
     * in this class takes this lock.
     */
    private static final Object mutex = new Object();

    /**
     * When true, initializeReader returns at once with a state exception. When false,
     * startNewSession and startNewPage return without calling the core. deinitializeReader resets
     * it to false.
     */
    private boolean documentReaderIsReady = false;
    /**
     * Set to "Not initialized" when initializeReader rejects a null context or a null license;
     * otherwise it is left as it was.
     */
    String documentReaderStatus = null;

    /**
     * These two flags go to the activity-start validator so that a second scanner or RFID screen
     * is refused. Each is set only after startActivity returns without error, and
     * unregisterReceiver clears both.
     */
    private boolean isShowing;
    private boolean isReading;

    /**
     * Created lazily by Instance(); the constructor is protected, so outside code goes through
     * Instance().
     */
    private static DocumentReader mInstance = null;

    /*
       Wrapper for the native core
     */
    CoreWrapper coreWrapper;
    /**
     * The last known processing action. startNewSession resets it to 0. Waiting on a running
     * recognition task overwrites it with that task's "action" entry. While it is 1, 2 or 3,
     * recognizeImage and recognizeImages return without processing or calling back.
     */
    private int mCurrentProcessingStatus = 0;
    /**
     * Start time for the total-duration log in parseResults, written only for action 1. It is set
     * by showScanner, recognizeImage and recognizeImages, but not by the frame methods.
     */
    private long scannerStart;
    /**
     * startNewSession sets this to null rather than to an empty object, so every reader must
     * handle null. startManualCrop refuses to run while it is null.
     */
    DocumentReaderResults documentReaderResults = new DocumentReaderResults();
    @NonNull
    public List<DocumentReaderScenario> availableScenarios = new ArrayList<>();
    /**
     * May be null. getScenario then returns null, and isAuthenticatorAvailableForUse returns
     * false.
     */
    List<DocumentReaderScenarioFull> availableScenariosFull;
    /**
     * Holds the scenario that showScanner replaced with "Locate". notifyClient puts it back and
     * clears it on status 1, 2 or 3.
     */
    String savedScenario;
    /**
     * Static handles, one per kind of background work. Entry points compare them with null and
     * with their AsyncTask status before starting a new task, so an unfinished task is waited on,
     * skipped or reused depending on the method.
     */
    private static AsyncTask<Void, Object, Map<String, Object>> recognitionTask;
    private static AsyncTask<Void, Object, Map<String, Object>> rfidReadingTask;
    private static AsyncTask<Void, Object, Void> initializationTask;
    private static AsyncTask<Void, Object, DbDownloadTaskResult> dbDownloadTask;

    private Functionality functionalityInstance = new Functionality();
    private ParamsCustomization customizationInstance = new ParamsCustomization();
    private ProcessParam processParamInstance = new ProcessParam();
    private RfidScenario rfidScenarioInstance = new RfidScenario();
    /**
     * Receives scanner, image and crop results through notifyClient. registerCompletion replaces
     * it and unregisterReceiver clears it.
     */
    IDocumentReaderCompletion documentReaderCompletion;
    /**
     * Receives results only through notifyRfidClient. Unlike the main completion, it is not
     * cleared when a result is delivered.
     */
    private IDocumentReaderCompletion rfidReaderCompletion;
    IRfidReaderRequest rfidRequestCompletion;
    @Nullable
    public DocReaderVersion version;
    /**
     * readRFID writes the current tag into its nfcTag field before starting an RFID task, so this
     * must be non-null by the time readRFID runs.
     */
    UniversalDataTransceiver universalDataTransceiver;
    /**
     * Reset to false each time readRFID starts a new RFID task.
     */
    boolean rfidSessionWasInvalidated;
    /**
     * One of two ways isRFIDAvailableForUse can pass its transport check; the other is the
     * external device API on a newer platform.
     */
    boolean isNativeNfcAvailable;

    InitializationResponse initializationResponse = new InitializationResponse();

    License license = new License();

    /**
     * Searches the full scenario list in order and returns the first entry whose name equals the
     * argument exactly. It returns null when the list is null or nothing matches.
     */
    public DocumentReaderScenarioFull getScenario(String name) {
        if (availableScenariosFull != null) {
            for (DocumentReaderScenarioFull scenario : availableScenariosFull) {
                if (scenario.name.equals(name))
                    return scenario;
            }
        }
        return null;
    }

    @NonNull
    public static DocumentReader Instance() {
        if (mInstance == null)
            mInstance = new DocumentReader();
        return mInstance;
    }

    @NonNull
    public ProcessParam processParams() {
        return processParamInstance;
    }

    @NonNull
    public License license() {
        return license;
    }

    @NonNull
    public ParamsCustomization customization() {
        return customizationInstance;
    }

    @NonNull
    public Functionality functionality() {
        return functionalityInstance;
    }

    @NonNull
    public RfidScenario rfidScenario() {
        return rfidScenarioInstance;
    }

    public boolean getDocumentReaderIsReady() {
        return documentReaderIsReady;
    }

    void setDocumentReaderIsReady(boolean isReady) {
        documentReaderIsReady = isReady;
    }

    @Nullable
    public String getDocumentReaderStatus() {
        return documentReaderStatus;
    }

    /**
     * All three parts must hold: the init response allows RFID, the license allows RFID, and there
     * is a transport. The transport is either native NFC, or the external device API on an API
     * level above JELLY_BEAN_MR2 (18). Example: with no native NFC and the device API present, API
     * 18 gives false and API 19 gives true.
     */
    public boolean isRFIDAvailableForUse(){
        return initializationResponse.isRfidAvailable() && license.isRfidAvailable() && (isNativeNfcAvailable
                || (Instance().functionality().isBTDeviceApiPresent() && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2));
    }

    /**
     * Without scenarios or the external device API the answer is false. Usable RFID is enough for
     * true. Otherwise any scenario with uvTorch set gives true on API 18 or higher; note this
     * check uses >=, while the RFID check needs a level above 18.
     */
    public boolean isAuthenticatorAvailableForUse() {
        if (availableScenariosFull == null || !functionality().isBTDeviceApiPresent()) return false;
        if (isRFIDAvailableForUse()) return true;
        for (DocumentReaderScenarioFull scenario : availableScenariosFull) {
            if (scenario.uvTorch && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                return true;
        }
        return false;
    }

    /**
     * Checks run in a fixed order: already initialized, then null context, then native wrapper
     * creation, then migration, then null license. Each failing check reports through the
     * completion and returns. Only when all pass is an init task started, or a running one reused.
     */
    public void initializeReader(Context context, byte[] license,
                                 @NonNull final IDocumentReaderInitCompletion completion) {
        if (this.documentReaderIsReady) {
            RegulaLog.d("===Document Reader initialized already===");
            // This path reports success as true together with an exception, because the ready flag
            // is already set.
            completion.onInitCompleted(this.documentReaderIsReady,
                    new DocReaderStateException("Document Reader initialized already"));
            return;
        }
        RegulaLog.d("===Document Reader init started===");
        if (context == null) {
            RegulaLog.d("Context passed is null, exiting");
            this.documentReaderStatus = "Not initialized";
            completion.onInitCompleted(this.documentReaderIsReady,
                    new DocReaderWrongInputException("Context passed is null"));
            return;
        }
        try {
            checkNativeWrapper(context);
        } catch (Exception e) {
            RegulaLog.d(e);
            completion.onInitCompleted(false, new DocReaderStateException("Cannot create native wrapper"));
            return;
        }
        // Must come after checkNativeWrapper, because it reads coreWrapper.rootFilePath; with a
        // non-null context the wrapper either exists here or creation has thrown.
        performMigration();
        if (license == null) {
            RegulaLog.d("Result_License passed is null, exiting");
            this.documentReaderStatus = "Not initialized";
            completion.onInitCompleted(this.documentReaderIsReady,
                    new DocReaderWrongInputException("License passed is null"));
            return;
        }

        // A new init task starts only when none exists or the last one has finished. A pending or
        // running task is handed the new completion through setNewCompletion instead of a second
        // task being started.
        if (initializationTask == null || initializationTask.getStatus() == AsyncTask.Status.FINISHED) {
            initializationTask = new InitTask(context, license, completion).execute();
        } else {
            ((InitTask) initializationTask).setNewCompletion(completion);
        }
    }

    /**
     * Resets the processing status and drops the previous results, then tells the core to open a
     * session with the current process parameters. The only thing read back is sessionLogFolder,
     * which is copied into the process parameters.
     */
    public void startNewSession() {
        if (!documentReaderIsReady) {
            RegulaLog.d("Start new session failed: DocumentReader not init");
            return;
        }

        // The status reset and the clearing of results are done together under the lock. Afterward
        // the results field is null, not empty.
        synchronized (mutex) {
            this.mCurrentProcessingStatus = 0;
            if (documentReaderResults != null)
                documentReaderResults.clear();
            documentReaderResults = null;
            RegulaLog.d("Start new session, results cleared");
        }

        String coreResult;
        JSONObject json = new JSONObject();
        Common.safePutKeyValue(json, PROCESS_PARAM, processParams().getCoreJson());
        try {
            // Action code 12105 carries no image, only the parameter JSON. A reflection failure is
            // logged and treated as an empty answer, so sessionLogFolder is left unchanged.
            coreResult = coreWrapper.Process(12105, null,
                    json.toString());
        } catch (InvocationTargetException e) {
            RegulaLog.d(e);
            coreResult = null;
        } catch (IllegalAccessException e) {
            RegulaLog.d(e);
            coreResult = null;
        }
        if (coreResult != null && !coreResult.isEmpty()) {
            try {
                JSONObject jsonResult = new JSONObject(coreResult);
                processParams().sessionLogFolder = jsonResult.optString("sessionLogFolder");
            } catch (Exception e) {
                RegulaLog.d(e);
            }
        }
    }

    /**
     * Sends action code 12106 with the same parameter JSON as startNewSession and ignores the
     * answer. Unlike startNewSession, it keeps the current results and processing status.
     */
    public void startNewPage() {
        if (!documentReaderIsReady) {
            RegulaLog.d("Start new page failed: DocumentReader not init");
            return;
        }

        JSONObject json = new JSONObject();
        Common.safePutKeyValue(json, PROCESS_PARAM, processParams().getCoreJson());
        try {
            coreWrapper.Process(12106, null, json.toString());
        } catch (InvocationTargetException e) {
            RegulaLog.d(e);
        } catch (IllegalAccessException e) {
            RegulaLog.d(e);
        }
    }

    public void recognizeImage(@NonNull Bitmap image, IDocumentReaderCompletion completion) {
        if (!DocumentReaderValidator.performProcessingInputCheck(completion, image)) return;
        // Builds a default input parameter from the bitmap's own width and height, with type 254,
        // and delegates to the overload below.
        recognizeImage(image, new ImageInputParam(image.getWidth(), image.getHeight(), 254), completion);
    }

    public void recognizeImage(@NonNull Bitmap image, ImageInputParam imageInputParam, IDocumentReaderCompletion completion) {
        if (!DocumentReaderValidator.performProcessingInputCheck(completion, image)) {
            return;
        }

        try {
            // If a recognition task has not finished, get() blocks the calling thread until it
            // does. Its "action" entry then becomes the current status. A missing entry would fail
            // the unboxing cast and end up in the generic catch as status 3.
            if (recognitionTask != null && recognitionTask.getStatus() != AsyncTask.Status.FINISHED) {
                final Map<String, Object> result = recognitionTask.get();
                mCurrentProcessingStatus = (int) result.get("action");
                recognitionTask = null;
                RegulaLog.d("Recognition task cancelled to give priority for image processing");
            }

            RegulaLog.d("Current state: " + mCurrentProcessingStatus);
            // As long as the status is 1, 2 or 3, for example after waiting on a task that ended
            // that way, the call returns without any callback. Only a startNewSession made
            // elsewhere clears that status, because the reset below comes after this check.
            if (recognitionTask != null && recognitionTask.getStatus() != AsyncTask.Status.FINISHED
                    || mCurrentProcessingStatus == 1
                    || mCurrentProcessingStatus == 2
                    || mCurrentProcessingStatus == 3) {
                return;
            }
            startNewSession();

            // Converting to ARGB_8888 gives 4 bytes per pixel, so the buffer size from
            // getByteCount is width × height × 4. A 1000×800 image gives 3,200,000 bytes.
            if (image.getConfig() != Bitmap.Config.ARGB_8888) {
                image = image.copy(Bitmap.Config.ARGB_8888, false);
            }
            ByteBuffer buffer = ByteBuffer.allocate(image.getByteCount());
            image.copyPixelsToBuffer(buffer);
            // The bitmap is recycled right after its pixels are copied, so the caller must not
            // draw it again. When a copy was made, only the copy is recycled.
            image.recycle();
            RegulaLog.d("Starting bitmap processing, bitmap size: " + imageInputParam.width + "*" + imageInputParam.height);
            scannerStart = System.currentTimeMillis();
            // Whole images use action code 12104, while live frames use 12101; the session was
            // already restarted above.
            recognitionTask = new RecognitionTask(buffer.array(), imageInputParam,
                    12104, completion).execute();
        } catch (OutOfMemoryError e) {
            RegulaLog.d(e.getMessage());
            DocReaderWrongInputException throwable = new DocReaderWrongInputException(IMAGE_TOO_BIG);
            throwable.setStackTrace(e.getStackTrace());
            completion.onCompleted(3, null, throwable);
        } catch (Exception e) {
            RegulaLog.d(e);
            completion.onCompleted(3, null, e);
        }
    }

    /**
     * Same waiting and status rules as the single-image overload. Each bitmap becomes one page,
     * with its index in the array as the page index, its own size, type 254 and light 6.
     */
    public void recognizeImages(@NonNull Bitmap[] images, IDocumentReaderCompletion completion) {
        if (!DocumentReaderValidator.performProcessingInputCheck(completion, images)) {
            return;
        }

        try {

            if (recognitionTask != null && recognitionTask.getStatus() != AsyncTask.Status.FINISHED) {
                final Map<String, Object> result = recognitionTask.get();
                mCurrentProcessingStatus = (int) result.get("action");
                recognitionTask = null;
                RegulaLog.d("Recognition task cancelled to give priority for image processing");
            }

            RegulaLog.d("Current state: " + mCurrentProcessingStatus);
            if (recognitionTask != null && recognitionTask.getStatus() != AsyncTask.Status.FINISHED
                    || mCurrentProcessingStatus == 1
                    || mCurrentProcessingStatus == 2
                    || mCurrentProcessingStatus == 3) {
                return;
            }
            startNewSession();

            CoreImageData[] pages = new CoreImageData[images.length];
            for (int i = 0; i < images.length; i++) {
                if (images[i].getConfig() != Bitmap.Config.ARGB_8888) {
                    // Converted copies are written back into the caller's array, so after the call
                    // the array may hold different, now recycled, bitmaps.
                    images[i] = images[i].copy(Bitmap.Config.ARGB_8888, false);
                }
                ByteBuffer buffer = ByteBuffer.allocate(images[i].getByteCount());
                images[i].copyPixelsToBuffer(buffer);
                CoreImageData ci = new CoreImageData();
                ci.imgBytes = buffer.array();
                ci.pageIndex = i;
                ci.width = images[i].getWidth();
                ci.height = images[i].getHeight();
                ci.type = 254;
                ci.light = 6;
                pages[i] = ci;
                images[i].recycle();
            }
            scannerStart = System.currentTimeMillis();

            // No ImageInputParam is passed, so getProcessParams leaves out the image-related keys
            // and keeps processParams().uvTorchEnabled as it is.
            recognitionTask = new RecognitionTask(pages, null,
                    12104, completion).execute();
        } catch (OutOfMemoryError e) {
            RegulaLog.d(e.getMessage());
            DocReaderWrongInputException throwable = new DocReaderWrongInputException(IMAGE_TOO_BIG);
            throwable.setStackTrace(e.getStackTrace());
            completion.onCompleted(3, null, throwable);
        } catch (Exception e) {
            RegulaLog.d(e);
            completion.onCompleted(3, null, e);
        }
    }

    /**
     * Wraps the caller's completion. When processing reports action 1 and manual crop is enabled,
     * the crop screen opens instead of the result being passed on, and the caller's completion
     * later receives the crop outcome.
     */
    public void recognizeImage(@NonNull final Context context, Bitmap image, final IDocumentReaderCompletion completion) {
        if (!DocumentReaderValidator.performProcessingInputCheck(completion, image)) return;

        recognizeImage(image, new IDocumentReaderCompletion() {
            @Override
            public void onCompleted(int action, DocumentReaderResults results, Throwable error) {
                if (action == 1 && Instance().processParams().isManualCropAvailable()) {
                    startManualCrop(context, completion);
                } else {
                    completion.onCompleted(action, results, error);
                }
            }
        });

    }

    /**
     * Returns false without any callback when a recognition task is still running. It does not
     * start a new session or reset the status and scanner start time. It returns true only after a
     * task with action code 12101 has been started.
     */
    public boolean recognizeImageFrame(Bitmap image, ImageInputParam imageInputParam, IDocumentReaderCompletion completion) {
        if (!DocumentReaderValidator.performProcessingInputCheck(completion, image)) return false;
        try {
            if (recognitionTask != null && recognitionTask.getStatus() != AsyncTask.Status.FINISHED) {
                RegulaLog.d("Skip recognizeImageFrame");
                return false;
            }

            if (image.getConfig() != Bitmap.Config.ARGB_8888) {
                image = image.copy(Bitmap.Config.ARGB_8888, false);
            }
            ByteBuffer buffer = ByteBuffer.allocate(image.getByteCount());
            image.copyPixelsToBuffer(buffer);
            image.recycle();
            RegulaLog.d("Starting bitmap processing, bitmap size: " + imageInputParam.width + "*" + imageInputParam.height);
            recognitionTask = new RecognitionTask(buffer.array(), imageInputParam,
                    12101, completion).execute();
            return true;
        } catch (OutOfMemoryError e) {
            RegulaLog.d(e.getMessage());
            DocReaderWrongInputException throwable = new DocReaderWrongInputException(IMAGE_TOO_BIG);
            throwable.setStackTrace(e.getStackTrace());
            completion.onCompleted(3, null, throwable);
        } catch (Exception e) {
            RegulaLog.d(e);
            completion.onCompleted(3, null, e);
        }
        return false;
    }

    public void recognizeVideoFrame(byte[] image, ImageInputParam imageInputParam, IDocumentReaderCompletion completion) {
        if (!DocumentReaderValidator.performProcessingInputCheck(completion, image)) return;

        // Busy-checking uses RecognitionTask.isFinished rather than the AsyncTask status, as the
        // CoreImageData overload does. A frame that arrives while busy is dropped with no
        // callback, and the bytes are passed on unconverted.
        if (recognitionTask != null && !((RecognitionTask) recognitionTask).isFinished()) {
            RegulaLog.d("Skip video frame");
            return;
        }

        recognitionTask = new RecognitionTask(image, imageInputParam,
                12101, completion).execute();
    }

    /**
     * Multi-page frames are dropped while a task is unfinished, and they are processed with action
     * code 12104 rather than 12101.
     */
    protected void recognizeVideoFrame(CoreImageData[] image, ImageInputParam imageInputParam, IDocumentReaderCompletion completion) {
        if (!DocumentReaderValidator.performProcessingInputCheck(completion, image)) return;

        if (recognitionTask != null && recognitionTask.getStatus() != AsyncTask.Status.FINISHED) {
            RegulaLog.d("Skip video frame");
            return;
        }

        recognitionTask = new RecognitionTask(image, imageInputParam,
                12104, completion).execute();
    }

    public void showScanner(@NonNull Context context, final @NonNull IDocumentReaderCompletion completion) {
        // A camera id of -1 is passed on to the permissions activity.
        showScanner(context, -1, completion);
    }

    /**
     * The validator refuses to start while a scanner is already showing. The completion is
     * registered before the session restarts and the activity starts, so results from the camera
     * screen reach it through notifyClient. isShowing is set only after startActivity succeeds.
     */
    public void showScanner(@NonNull Context context, int cameraId, final @NonNull IDocumentReaderCompletion completion) {
        if (!DocumentReaderValidator.performActivityStartInputCheck(context, completion, isShowing))
            return;
        // When this check is true, the scenario is switched to "Locate" for the camera run and the
        // previous scenario is kept in savedScenario, which notifyClient restores on status 1, 2
        // or 3.
        if (ProxyFunctionality.isPictureOnBoundsReady()) {
            savedScenario = processParams().getScenario();
            processParams().setScenario("Locate");
        }
        try {
            registerCompletion(completion);

            startNewSession();
            Intent intent = new Intent(context, CameraPermissionsActivity.class);
            intent.putExtra(CommonKeys.CAMERA_ID, cameraId);
            // The permissions activity receives the capture activity class as an extra.
            intent.putExtra("camActivityType", CaptureActivity2.class);

            context.startActivity(intent);

            isShowing = true;
            scannerStart = System.currentTimeMillis();
        } catch (Exception e) {
            RegulaLog.d(e);
            completion.onCompleted(3, null, e);
            unregisterReceiver();
        }
    }

    /**
     * Broadcasts the finish action and clears every registered completion. The scanner's
     * completion gets no further results after this, just as with stopRFIDReader.
     */
    public void stopScanner(final @NonNull Context context) {
        finishActivity(context);
    }

    public void readRFID(IsoDep tag, IDocumentReaderCompletion completion
    ) {
        // These overloads wrap an IsoDep in IsoDepUniversalWrapper and pass a null request
        // listener, which leaves any earlier request listener in place.
        readRFID(new IsoDepUniversalWrapper(tag), completion, null);
    }

    public void readRFID(IUniversalNfcTag tag, IDocumentReaderCompletion completion
    ) {
        readRFID(tag, completion, null);
    }

    public void readRFID(IsoDep tag, IDocumentReaderCompletion completion, IRfidReaderRequest rfidReaderRequest
    ) {
        readRFID(new IsoDepUniversalWrapper(tag), completion, rfidReaderRequest);
    }

    public void readRFID(IUniversalNfcTag tag, IDocumentReaderCompletion completion, IRfidReaderRequest rfidReaderRequest
    ) {
        // Completions are registered and the tag is put into the transceiver before the busy
        // check. A call made while a task is running therefore redirects that task's callbacks and
        // tag, but starts nothing new.
        if (!DocumentReaderValidator.performProcessingInputCheck(completion, tag, true)) return;

        registerRfidCompletions(completion, rfidReaderRequest);
        universalDataTransceiver.nfcTag = tag;

        if (rfidReadingTask != null && rfidReadingTask.getStatus() != AsyncTask.Status.FINISHED)
            return;

        rfidSessionWasInvalidated = false;
        // The task receives the tag itself only when it is an IsoDepUniversalWrapper; any other
        // tag type is given to the task as an EmptyTag, while the transceiver still holds the real
        // tag.
        rfidReadingTask = new RfidTask(tag instanceof IsoDepUniversalWrapper ? tag : new EmptyTag()).execute();
    }

    public void startRFIDReader(@NonNull Context context, IDocumentReaderCompletion completion
    ) {
        startRFIDReader(context, completion, null);
    }

    public void startRFIDReader(@NonNull Context context, IDocumentReaderCompletion completion,
                                final IRfidReaderRequest rfidReaderRequest) {
        // The validator receives isReading, so a second RFID screen is refused while one is open.
        if (!DocumentReaderValidator.performActivityStartInputCheck(context, completion, isReading, true))
            return;

        try {
            registerCompletion(completion);

            registerRfidReaderRequestCompletion(rfidReaderRequest);

            Intent intent = new Intent(context, RfidActivity.class);

            // FLAG_ACTIVITY_NEW_TASK allows starting from a context that is not an activity. When
            // the functionality setting asks for it, CLEAR_TASK is added as well.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (functionality().getStartDocReaderForResult()) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }

            context.startActivity(intent);

            isReading = true;
        } catch (Exception e) {
            RegulaLog.d(e);
            completion.onCompleted(3, null, e);
            unregisterReceiver();
        }
    }

    public void stopRFIDReader(final @NonNull Context context) {
        finishActivity(context);
    }

    /**
     * The finish broadcast is sent only when there is a context, but completions and flags are
     * cleared either way.
     */
    private void finishActivity(final @NonNull Context context) {
        Intent intent = new Intent(CommonBaseActivity.FINISH);
        if (context != null) {
            context.sendBroadcast(intent);
        }
        unregisterReceiver();
    }

    /**
     * Rejects a null completion silently, and reports null context and null database through it.
     * Then it asks the core, with action code 12109 and the wrapper's root path, whether a
     * database download is needed. Any non-empty answer counts as success: a set downloadDbJson
     * flag starts runAutoUpdate, otherwise success is reported at once.
     */
    public void prepareDatabase(@NonNull final Context context, @NonNull String database,
                                @NonNull final IDocumentReaderPrepareCompletion completion
    ) {
        if (completion == null) {
            RegulaLog.d("Completion is null, ignore");
            return;
        }
        if (context == null) {
            RegulaLog.d("Show scanner failed: Context cannot be null");
            if (completion != null)
                completion.onPrepareCompleted(false,
                        new DocReaderWrongInputException("Context cannot be null"));
            return;
        }
        if (database == null) {
            RegulaLog.d("Completion is null, ignore");
            if (completion != null)
                completion.onPrepareCompleted(false,
                        new DocReaderWrongInputException("Database cannot be null"));
            return;
        }
        try {
            checkNativeWrapper(context);
            JSONObject inputData = new JSONObject();
            InitParam initParam = new InitParam(coreWrapper.rootFilePath);
            Common.safePutKeyValue(inputData, "initParam", initParam.toJson());
            String res = coreWrapper.Process(12109, null, inputData.toString());
            boolean isSuccess = false;
            boolean isDownloadDbJson = false;
            // A null or empty core answer is reported as a download exception with "No results";
            // an answer that is not valid JSON is reported through the catch instead.
            if (res != null && !res.isEmpty()) {
                isSuccess = true;
                JSONObject jsonResult = new JSONObject(res);
                isDownloadDbJson = jsonResult.optBoolean("downloadDbJson");
            }
            if (isSuccess) {
                if (isDownloadDbJson) {
                    runAutoUpdate(context, database, completion);
                } else
                    completion.onPrepareCompleted(true, null);
            } else
                completion.onPrepareCompleted(false, new DocReaderDbDownloadException("No results"));
        } catch (Exception e) {
            RegulaLog.d(e);
            completion.onPrepareCompleted(false, e);
        }
    }

    /**
     * Uses the wrapper's root path when the wrapper exists or can be created. With a null context
     * it returns false. A wrapper creation failure throws and also returns false, without trying
     * the fallback path.
     */
    public boolean removeDatabase(final @NonNull Context context) {
        try {
            String rootFilePath;
            if (checkNativeWrapper(context))
                rootFilePath = coreWrapper.rootFilePath;
            else if (context == null)
                return false;
            else
                rootFilePath = new File(context.getExternalFilesDir(null), "Regula").getPath();
            return removeExternalResources(rootFilePath);
        } catch (Exception e) {
            RegulaLog.e(e);
            return false;
        }
    }

    /**
     * Null context and null database are reported through the completion, and a null completion is
     * ignored. Since the context is non-null here, checkNativeWrapper either returns true or
     * throws, and the exception goes to the completion.
     */
    public void runAutoUpdate(@NonNull Context context, @NonNull String database, @NonNull final IDocumentReaderPrepareCompletion completion) {
        if (context == null) {
            RegulaLog.d("Show scanner failed: Context cannot be null");
            if (completion != null)
                completion.onPrepareCompleted(false, new DocReaderWrongInputException("Context cannot be null"));
            return;
        }
        if (database == null) {
            RegulaLog.d("Completion is null, ignore");
            if (completion != null)
                completion.onPrepareCompleted(false, new DocReaderWrongInputException("Database cannot be null"));
            return;
        }
        if (completion == null) {
            RegulaLog.d("Completion is null, ignore");
            return;
        }
        try {
            if (checkNativeWrapper(context)) {
                // A new download task starts only when none exists or the previous one has
                // finished. Otherwise the pending or running task gets the new completion through
                // setNewCompletion.
                if (dbDownloadTask == null || dbDownloadTask.getStatus() == AsyncTask.Status.FINISHED) {
                    String dbJsonUrl = DB_BASE_URL + database + "/db.json";
                    dbDownloadTask = new DbDownloadTask(dbJsonUrl, completion, true).execute();
                } else {
                    ((DbDownloadTask) dbDownloadTask).setNewCompletion(completion);
                }
            }
        } catch (Exception e) {
            completion.onPrepareCompleted(false, e);
        }
    }

    /**
     * Cancels only a task whose status is RUNNING; a PENDING task is left alone and the method
     * returns false. After cancelling, it deletes the database files under the root path and
     * returns the result of cancel.
     */
    public boolean cancelDBUpdate() {
        if (dbDownloadTask != null && dbDownloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            boolean res = dbDownloadTask.cancel(true);
            if (coreWrapper != null) {
                 removeExternalResources(coreWrapper.rootFilePath);
            }
            return res;
        }
        return false;
    }

    /**
     * Sends action code 12107 and clears the ready flag even if the call fails, including when no
     * wrapper was created yet. The wrapper itself is kept, so a later initializeReader reuses it.
     */
    public void deinitializeReader() {
        try {
            coreWrapper.Process(12107, null, null);
        } catch (Exception e) {
            RegulaLog.d(e);
        }
        this.documentReaderIsReady = false;
    }

    /**
     * Replaces all four configuration objects with new defaults. References obtained earlier from
     * the accessors stop affecting the reader.
     */
    public void resetConfiguration() {
        customizationInstance = new ParamsCustomization();
        processParamInstance = new ProcessParam();
        functionalityInstance = new Functionality();
        rfidScenarioInstance = new RfidScenario();
    }

    protected DocumentReader() {
        // Constructor hidden because this is a singleton
    }

    /**
     * Static, but always works on the singleton. It creates the core wrapper once, from the
     * application context, and applies the current log setting to it. A creation failure is logged
     * and rethrown. It returns false only for a null context.
     */
    static boolean checkNativeWrapper(Context context) throws Exception {
        if (context == null) return false;
        final Context appContext = context.getApplicationContext();
        if (Instance().coreWrapper == null) {
            try {
                Instance().coreWrapper = new CoreWrapper(appContext);
                Instance().setEnableCoreLogs(Instance().processParams().isLogEnable());
            } catch (Exception e) {
                RegulaLog.d(e);
                throw e;
            }
        }
        return Instance().coreWrapper != null;
    }

    /**
     * Builds the JSON for one core call. Image keys are added only when an input parameter is
     * given, and that parameter also overwrites processParams().uvTorchEnabled as a side effect.
     * Online mode and database auto-update are sent as the strings "true", not booleans. The
     * service URL is sent only when it is non-empty.
     */
    protected String getProcessParams(ImageInputParam imageInputParam) {
        JSONObject inputData = new JSONObject();
        if (imageInputParam != null) {
            Common.safePutKeyValue(inputData, "imageInputParam", imageInputParam.toJson());
            Common.safePutKeyValue(inputData, "cameraType", imageInputParam.cameraType);
            processParams().uvTorchEnabled = imageInputParam.uvTorchEnabled;
        }
        if (functionality().isOnlineMode()) {
            Common.safePutKeyValue(inputData, "online", "true");
        }
        if (functionality().getServiceURL() != null && !functionality().getServiceURL().isEmpty()) {
            Common.safePutKeyValue(inputData, "serviceURL", functionality().getServiceURL());
        }
        if (functionality().isDatabaseAutoupdate()) {
            Common.safePutKeyValue(inputData, "dbAutoUpdate", String.valueOf(true));
        }
        Common.safePutKeyValue(inputData, PROCESS_PARAM, processParams().getCoreJson());
        // The face metadata array is added only when it has at least one entry, so an empty array
        // and null both leave the key out.
        if (processParams().faceMetaData != null && processParams().faceMetaData.length > 0) {
            JSONArray jsonFaceMetaArray = new JSONArray();
            for (FaceMetaData aFaceMetadata : processParams().faceMetaData) {
                jsonFaceMetaArray.put(aFaceMetadata.toJsonObject());
            }
            try {
                inputData.put("faceMetadata", jsonFaceMetaArray);
            } catch (JSONException e) {
                RegulaLog.e(e);
            }
        }
        return inputData.toString();
    }

    /**
     * Returns null when the core call throws, so callers must treat null as a failed call. Only
     * the duration is logged, not the result.
     */
    protected String process(byte[] image, ImageInputParam imageInputParam, int action) {
        RegulaLog.d("Process: Passing to CORE");
        long processStart = System.currentTimeMillis();
        String inputParams = getProcessParams(imageInputParam);
        RegulaLog.d("InputParams: " + inputParams);
        String coreResult;
        try {
            coreResult = coreWrapper.Process(action, image, inputParams);
        } catch (Exception e) {
            RegulaLog.d(e);
            coreResult = null;
        }
        RegulaLog.d(String.format("Process: Received from CORE in %1$d ms",
                (System.currentTimeMillis() - processStart)));
        return coreResult;
    }

    /**
     * The multi-page version of process. It passes an extra null argument to the core and, like
     * the single-image version, returns null on failure.
     */
    protected String process(CoreImageData[] image, ImageInputParam imageInputParam, int action) {
        RegulaLog.d("Process: Passing to CORE");
        long processStart = System.currentTimeMillis();
        String inputParams = getProcessParams(imageInputParam);
        RegulaLog.d("InputParams: " + inputParams);
        String coreResult = null;
        try {
            coreResult = coreWrapper.Process(action, image, inputParams, null);
        } catch (Exception e) {
            RegulaLog.d(e);
        }
        RegulaLog.d(String.format("Process: Received from CORE in %1$d ms",
                (System.currentTimeMillis() - processStart)));
        return coreResult;
    }

    /**
     * Parses the core JSON into a map. When that map contains document results, the cropped
     * document images are fetched from the core and added as graphic fields. The method ends by
     * unboxing "action", so the parsed map must contain an integer under that key.
     */
    Map<String, Object> parseResults(String result) {
        long parsingStart = System.currentTimeMillis();
        RegulaLog.d("Process: Parsing Core results started");
        Map<String, Object> results = DocReaderResultsJsonParser.parseCoreResults(result);
        // This local variable hides the field of the same name, so parsed results are returned
        // only in the map and are not stored on the instance here.
        DocumentReaderResults documentReaderResults = null;

        if (results.containsKey("docReaderResults"))
            documentReaderResults = (DocumentReaderResults) results.get("docReaderResults");

        //GET CROPPED IMAGES
        if (documentReaderResults != null) {
            RegulaLog.d("Process: Getting cropped images");

            try {
                CoreImageData[] images = coreWrapper.GetRichDocumentImages();
                if (images != null) {
                    RegulaLog.d("Process: Cropped images got: " + images.length);
                    if (images.length > 0) {
                        // The graphic result is created on demand, so cropped images still have a
                        // field list to join when the parser produced none.
                        if (documentReaderResults.graphicResult == null) {
                            documentReaderResults.graphicResult = new DocumentReaderGraphicResult();
                        }
                        for (CoreImageData image : images) {
                            // Null entries from the core are skipped. Each image keeps its light,
                            // source type and page index, and its pixels are stored as "raw" data
                            // with the core's width and height.
                            if (image != null) {
                                DocumentReaderGraphicField field = new DocumentReaderGraphicField();
                                field.fieldType = eGraphicFieldType.GF_DOCUMENT_IMAGE;
                                field.light = image.light;
                                field.setData(image.imgBytes, image.width, image.height, "raw");
                                field.sourceType = image.type;
                                field.pageIndex = image.pageIndex;
                                documentReaderResults.graphicResult.fields.add(field);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                RegulaLog.d(e);
                // A failure while fetching images overrides the parsed action with 3 and puts the
                // exception under "error", while keeping the parsed results in the map.
                results.put("action", 3);
                results.put("error", e);

                RegulaLog.d("Process: Parsing Core results finished with exception in: " +
                        (System.currentTimeMillis() - parsingStart) + " ms");
                return results;
            }
        }

        RegulaLog.d("Process: Parsing Core results finished in: " +
                (System.currentTimeMillis() - parsingStart) + " ms");

        if ((int) results.get("action") == 1) {
            RegulaLog.d("Process: PROCESSING_FINISHED in: "
                    + (System.currentTimeMillis() - scannerStart) + " ms");
        }

        return results;
    }

    /**
     * Replaces any earlier completion without notifying it; only the latest registered completion
     * receives results.
     */
    private void registerCompletion(IDocumentReaderCompletion completion) {
        documentReaderCompletion = completion;
    }

    /**
     * Clears both completions and both activity flags, which lets a new scanner or RFID screen
     * start.
     */
    void unregisterReceiver() {
        documentReaderCompletion = null;
        unregisterRfidReceivers();
        isShowing = false;
        isReading = false;
    }

    private void registerRfidReaderRequestCompletion(IRfidReaderRequest cmpl) {
        rfidRequestCompletion = cmpl;
    }

    private void unregisterRfidReaderRequestCompletion() {
        rfidRequestCompletion = null;
    }

    /**
     * The reader completion is always replaced. A null request listener leaves the earlier one in
     * place, so it carries over into later RFID reads.
     */
    private void registerRfidCompletions(@NonNull IDocumentReaderCompletion readerCompletion,
                                         IRfidReaderRequest rfidReaderRequestCompletion) {
        rfidReaderCompletion = readerCompletion;

        if (rfidReaderRequestCompletion != null) {
            rfidRequestCompletion = rfidReaderRequestCompletion;
        }
    }

    private void unregisterRfidReceivers() {
        rfidReaderCompletion = null;
        unregisterRfidReaderRequestCompletion();
    }

    protected void notifyClient(int status, Throwable error) {
        notifyClient(status, documentReaderResults, error);
    }

    /**
     * The completion is copied before anything is cleared, so the final callback still reaches the
     * client. Statuses 1, 2 and 3 clear the registration and restore a saved scenario. Any other
     * status leaves both in place, so more callbacks can follow.
     */
    protected void notifyClient(int status, DocumentReaderResults results, Throwable error) {
        IDocumentReaderCompletion saved = documentReaderCompletion;
        if (status == 3 ||
                status == 2 ||
                status == 1) {
            unregisterReceiver();
            if (savedScenario != null) {
                processParams().setScenario(savedScenario);
                savedScenario = null;
            }
        }
        if (saved != null)
            saved.onCompleted(status, results, error);
    }

    /**
     * Unlike notifyClient, this never clears the RFID completion, whatever the status.
     */
    protected void notifyRfidClient(int status, DocumentReaderResults results, Throwable error) {
        IDocumentReaderCompletion saved = rfidReaderCompletion;
        if (saved != null) {
            saved.onCompleted(status, results, error);
        }
    }

    /**
     * The global log flag is set even when no wrapper exists yet. The wrapper receives this value
     * now if it exists, and checkNativeWrapper applies the process-parameter log setting when it
     * creates one.
     */
    public void setEnableCoreLogs(boolean enableCoreLogs) {
        if (coreWrapper != null)
            coreWrapper.setEnableLogs(enableCoreLogs);
        RegulaLog.isEnableLog = enableCoreLogs;
    }

    /**
     * Does nothing before a wrapper exists; reflection failures are only logged.
     */
    public void addPKDCertificates(@NonNull List<PKDCertificate> certificates) {
        if (coreWrapper != null) {
            try {
                coreWrapper.AddPKDCertificates(certificates);
            } catch (InvocationTargetException e) {
                RegulaLog.d(e);
            } catch (IllegalAccessException e) {
                RegulaLog.d(e);
            }
        }
    }

    /**
     * Same rules as addPKDCertificates: nothing happens without a wrapper, and errors are only
     * logged.
     */
    public void clearPKDCertificates() {
        if (coreWrapper != null) {
            try {
                coreWrapper.ClearPKDCertificates();
            } catch (InvocationTargetException e) {
                RegulaLog.d(e);
            } catch (IllegalAccessException e) {
                RegulaLog.d(e);
            }
        }
    }

    /**
     * Refuses to start while a scanner is showing or when manual crop is off. It also refuses when
     * no results are held, which is always the case right after startNewSession. Each refusal is
     * reported with status 3.
     */
    void startManualCrop(@NonNull Context context, @NonNull IDocumentReaderCompletion cropCompletion) {
        if (!DocumentReaderValidator.performActivityStartInputCheck(context, cropCompletion, isShowing))
            return;
        if (!Instance().processParams().isManualCropAvailable()) {
            cropCompletion.onCompleted(3, null, new Throwable("ManualCrop setting is not turn on in the processParams"));
            return;
        }
        if (documentReaderResults == null) {
            cropCompletion.onCompleted(3, null, new Throwable("Latest document reader results are empty"));
            return;
        }
        try {
            // The crop completion replaces any registered completion, so the crop screen's result
            // goes to it through notifyClient.
            registerCompletion(cropCompletion);

            Intent cropActivity = new Intent(context, CropImageActivity.class);
            cropActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(cropActivity);
        } catch (Exception e) {
            RegulaLog.d(e);
            cropCompletion.onCompleted(3, null, e);
            unregisterReceiver();
        }
    }

    /**
     * Deletes four database and resource files under the given root in a fixed order. Because &&
     * short-circuits, the first deletion that returns false stops the rest. The result is true
     * only if all four succeed.
     */
    boolean removeExternalResources(String path) {
        return
                Common.deleteFile(path + "/temp/db.dat")
                        && Common.deleteFile(path + "/update/db.dat")
                        && Common.deleteFile(path + "/db.dat")
                        && Common.deleteFile(path + "/resource.dat");
    }

    /**
     * Deletes the "db" subdirectory under the wrapper's root path, if it exists. This needs
     * coreWrapper to be set, which is why it runs only after checkNativeWrapper.
     */
    private void performMigration() {
        String oldDir = coreWrapper.rootFilePath + "/db";
        File oldDirFile = new File(oldDir);
        if (oldDirFile.isDirectory() && oldDirFile.exists()) {
            Common.deleteDirectory(oldDir);
        }
    }
}
