package com.ralnevio.documentreader.api;

import android.os.AsyncTask;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.completions.IDocumentReaderCompletion;
import com.ralnevio.documentreader.api.errors.DocReaderStateException;
import com.ralnevio.documentreader.api.errors.DocReaderWrongInputException;
import com.ralnevio.documentreader.api.params.ImageInputParam;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;

import java.util.ArrayList;
import java.util.Map;

/**
 * Runs one recognition off the UI thread and reports to the completion once, with code 3 for every
 * failure. Failures go through publishProgress so they reach the UI thread.
 */
class RecognitionTask extends AsyncTask<Void, Object, Map<String, Object>> {

    private ArrayList<byte[]> frames;
    private byte[] frame;
    private ImageInputParam[] imageInputParams;
    private ImageInputParam imageInputParam;
    private IDocumentReaderCompletion completion;
    private int command;

    private long start;
    private CoreImageData[] coreImageData;

    private boolean isFinished;

    static final String FRAME_PASSED_IS_NULL = "Frame passed in is null";
    private static final String IMAGE_INPUT_PARAMS_ARE_NULL = "ImageInputParams are null";
    private static final String IMAGE_INPUT_PARAMS_ARE_WRONG = "ImageInputParams are wrong";
    static final String NOT_INITIALIZED = "Not initialized";

    /**
     * Constructor for multiple images.
     * @param imageData multiple images, represented by {@link CoreImageData}
     * @param imageInputParam image input parameters, represented by {@link ImageInputParam}
     * @param command command in a form of {@link Integer}
     * @param completion client's completion, represented by {@link IDocumentReaderCompletion}
     */
    RecognitionTask(CoreImageData[] imageData, ImageInputParam imageInputParam, int command, IDocumentReaderCompletion completion) {
        coreImageData = imageData;
        this.imageInputParam = imageInputParam;
        this.completion = completion;
        this.command = command;
        isFinished = false;

        RegulaLog.d("******************** Recognition task created ********************");
        start = System.currentTimeMillis();
    }

    /**
     * Constructor for one image.
     * @param image one image as a byte array
     * @param imageInputParam image input parameters, represented by {@link ImageInputParam}
     * @param command command in a form of {@link Integer}
     * @param completion client's completion, represented by {@link IDocumentReaderCompletion}
     */
    RecognitionTask(byte[] image, ImageInputParam imageInputParam, int command, IDocumentReaderCompletion completion) {
        frame = image;
        this.imageInputParam = imageInputParam;
        this.completion = completion;
        this.command = command;

        RegulaLog.d("******************** Recognition task created ********************");
        start = System.currentTimeMillis();
    }

    @Override
    protected Map<String, Object> doInBackground(Void... voids) {
        if (!DocumentReader.Instance().getDocumentReaderIsReady()) {
            RegulaLog.d("Process: Started frame processing");
            RegulaLog.d(NOT_INITIALIZED);
            // Reported on the UI thread like every other failure. onPostExecute still runs
            // afterwards with null, so the task is still marked finished.
            publishProgress(
                    3,
                    null,
                    new DocReaderStateException(NOT_INITIALIZED));
            return null;
        }

        if (frame == null && coreImageData == null) {
            RegulaLog.d(FRAME_PASSED_IS_NULL);
            // Failure paths return the results already held by DocumentReader, not fresh ones.
            publishProgress(3, DocumentReader.Instance().documentReaderResults, new DocReaderWrongInputException(FRAME_PASSED_IS_NULL));
            return null;
        }

        // Only the single-frame path checks its parameters; the multi-image path passes
        // imageInputParam on as is, even when null.
        if (frame != null) {
            if (imageInputParam == null) {
                RegulaLog.d(IMAGE_INPUT_PARAMS_ARE_NULL);
                publishProgress(3, DocumentReader.Instance().documentReaderResults, new DocReaderWrongInputException(IMAGE_INPUT_PARAMS_ARE_NULL));
                return null;
            }
            // Zero or negative dimensions are rejected before any native work.
            if (imageInputParam.width <= 0 || imageInputParam.height <= 0) {
                RegulaLog.d("Image width or height is 0");
                publishProgress(3, DocumentReader.Instance().documentReaderResults, new DocReaderWrongInputException(IMAGE_INPUT_PARAMS_ARE_WRONG));
                return null;
            }
        }

        RegulaLog.d("Process: Input checks done, processing started");
        long nativeProcessStart = System.currentTimeMillis();
        String processResultString;
        try {
            // A frame takes precedence when both a frame and coreImageData are set.
            if (frame != null) {
                RegulaLog.d("Process: one frame");
                processResultString = DocumentReader.Instance().process(frame, imageInputParam, command);
            } else {
                RegulaLog.d("Process: more than one image");
                processResultString = DocumentReader.Instance().process(coreImageData, imageInputParam, command);
            }
            RegulaLog.d("Process: processing finished in: " + (System.currentTimeMillis() - nativeProcessStart) + " ms");
            RegulaLog.d("Process, result: " + processResultString);
        } catch (Exception e) {
            publishProgress(3, DocumentReader.Instance().documentReaderResults, e);
            return null;
        }
        RegulaLog.d("Parsing results started");
        long parsingStart = System.currentTimeMillis();
        Map<String, Object> responseMap  = DocumentReader.Instance().parseResults(processResultString);
        RegulaLog.d("Parsing results finished in: " + (System.currentTimeMillis() - parsingStart) + " ms");

        return responseMap;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // The order is fixed: code (Integer), results, then Throwable. A different order or type
        // makes these casts throw.
        completion.onCompleted((Integer) values[0], (DocumentReaderResults) values[1], (Throwable) values[2]);
    }

    @Override
    protected void onPostExecute(Map<String, Object> resultMap) {
        super.onPostExecute(resultMap);
        isFinished = true;
        // error paths already reported through onProgressUpdate
        if (resultMap == null) {
            return;
        }

        // The map must hold "action". A missing key makes the unboxing throw a
        // NullPointerException.
        int action = (Integer) resultMap.get("action");
        Throwable error = resultMap.containsKey("error") ? (Throwable) resultMap.get("error") : null;
        DocumentReaderResults results = resultMap.containsKey("docReaderResults") ? (DocumentReaderResults) resultMap.get("docReaderResults") : null;

        // This replaces the shared results even when they are null, so the next failure reports
        // these.
        DocumentReader.Instance().documentReaderResults = results;
        completion.onCompleted(action, results, error);
        // The references are dropped after delivery, so this task cannot report twice.
        frame = null;
        completion = null;
        RegulaLog.d("********************Recognition task finished in: " + (System.currentTimeMillis() - start) + " ms********************");
    }

    /**
     * This becomes true only in onPostExecute, on success and on failure alike.
     */
    public boolean isFinished() {
        return isFinished;
    }
}
