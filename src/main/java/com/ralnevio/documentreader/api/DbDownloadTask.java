/*
 * Downloads a database file in the background and installs it only after its MD5 matches.
 * doInBackground fetches a JSON description from the given URL, adds an initParam block and passes
 * it to the core wrapper. The core's reply says whether a download is needed and gives the file
 * URL and the expected hash. The file is streamed into rootFilePath/temp/db.dat with progress
 * reported in percent, then hashed. On a match it is copied to the update folder or the root
 * folder, depending on the update flag. Whether the task finishes or is cancelled, the result
 * becomes one callback on the current completion, which is then dropped.
 */
package com.ralnevio.documentreader.api;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.completions.IDocumentReaderPrepareCompletion;
import com.ralnevio.documentreader.api.errors.DocReaderDbDownloadException;
import com.ralnevio.documentreader.api.params.InitParam;
import com.ralnevio.documentreader.api.results.DbDownloadTaskResult;
import com.ralnevio.documentreader.api.utils.Common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * This task is intended to download serialised database for current Core instance from your server\API
 */

class DbDownloadTask extends AsyncTask<Void, Object, DbDownloadTaskResult>{
    /**
     * Receives progress and the final outcome. It is cleared after the single completion call and
     * can be replaced through setNewCompletion while the task runs.
     */
    private IDocumentReaderPrepareCompletion completion;
    private String dbUrl;
    /**
     * Chooses where a verified file goes: rootFilePath/update/db.dat when true,
     * rootFilePath/db.dat when false. It also makes an empty core reply count as success instead
     * of failure.
     */
    private boolean doUpdate;

    DbDownloadTask(@NonNull String url, @NonNull IDocumentReaderPrepareCompletion completion, boolean needUpdate){
        dbUrl = url;
        this.completion = completion;
        doUpdate = needUpdate;
    }

    @Override
    protected DbDownloadTaskResult doInBackground(Void[] voids) {
        DbDownloadTaskResult result;
        HttpURLConnection dbConnection = null;
        HttpURLConnection connection = null;
        BufferedReader br = null;
        InputStream input = null;
        File outputFile = null;
        FileOutputStream fos = null;

        try {
            URL url = new URL(dbUrl);
            connection = (HttpURLConnection) url.openConnection();

            // Any status other than 200 ends the task at once with a failure result, and the
            // finally block still disconnects.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                br= new BufferedReader(new InputStreamReader(connection.getInputStream()));

                String line;
                StringBuilder builder = new StringBuilder();

                // readLine strips line breaks, so the description is joined into one string before
                // it is parsed as JSON.
                while ((line = br.readLine()) != null){
                    builder.append(line);
                }

                JSONObject dbRequest = new JSONObject(builder.toString());
                Common.safePutKeyValue(dbRequest, "initParam",
                        new InitParam(DocumentReader.Instance().coreWrapper.rootFilePath).toJson());

                // The core decides from the description whether a download is needed and what to
                // download; its reply is parsed below.
                String coreMessage = DocumentReader.Instance().coreWrapper.Process(12109, null,
                        dbRequest.toString());
                if (coreMessage != null && !coreMessage.isEmpty()) {
                    JSONObject jsonObject = new JSONObject(coreMessage);
                    // A missing downloadDbJson key counts as true, so only an explicit false skips
                    // the download and reports success with "Database is ready".
                    if (!jsonObject.has("downloadDbJson") || jsonObject.optBoolean("downloadDbJson")) {

                        String dbFileUrl = jsonObject.optString("url");

                        String md5 = jsonObject.optString("hash");

                        File dir = new File(DocumentReader.Instance().coreWrapper.rootFilePath + "/temp/");

                        if (!dir.exists()) {
                            dir.mkdirs();
                        }

                        url = new URL(dbFileUrl);
                        dbConnection = (HttpURLConnection) url.openConnection();
                        dbConnection.connect();

                        int fileLength = dbConnection.getContentLength();

                        outputFile = new File(DocumentReader.Instance().coreWrapper.rootFilePath + "/temp/", "db.dat");

                        fos = new FileOutputStream(outputFile);
                        input = dbConnection.getInputStream();


                        byte data[] = new byte[1024];
                        double total = 0;
                        int count;

                        // total is a double, so the percentage is not cut to zero by integer
                        // division; for example, 512 bytes of a 2048-byte file gives 512 / 2048 *
                        // 100 = 25.
                        while ((count = input.read(data)) > 0) {
                            total += count;
                            publishProgress((int) (total /fileLength * 100));
                            fos.write(data, 0, count);
                        }

                        input.close();
                        // The written file is reopened and read back, so the hash covers exactly
                        // the bytes on disk.
                        input = new FileInputStream(DocumentReader.Instance().coreWrapper.rootFilePath + "/temp/db.dat");
                        count = 0;

                        MessageDigest md = MessageDigest.getInstance("MD5");

                        // Loops until read returns -1; a zero-length read skips the update but
                        // keeps the loop going.
                        while (count != -1){
                            if ((count = input.read(data)) > 0){
                                md.update(data,  0, count);
                            }
                        }

                        byte[] hash = md.digest();
                        StringBuilder sb = new StringBuilder();
                        // Adding 0x100 before formatting forces three hex digits, and dropping the
                        // first keeps two with any leading zero: byte 0x0A gives 266, then "10a",
                        // then "0a".
                        for (byte b: hash){
                            sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
                        }

                        // Only the computed string is upper-cased, so the hash from the core reply
                        // must be upper-case hex to match.
                        if (md5.equals(sb.toString().toUpperCase())) {
                            File f;
                            if (doUpdate) {
                                dir = new File(DocumentReader.Instance().coreWrapper.rootFilePath + "/update/");

                                if (!dir.exists()) {
                                    dir.mkdirs();
                                }
                                f = new File(DocumentReader.Instance().coreWrapper.rootFilePath + "/update/db.dat");
                            } else {
                                f = new File(DocumentReader.Instance().coreWrapper.rootFilePath + "/db.dat");
                            }

                            // Opening this stream truncates the destination first; the verified
                            // temp file is then read again from the start and copied over it in
                            // 1024-byte chunks.
                            FileOutputStream fo = new FileOutputStream(f);
                            input.close();
                            input = new FileInputStream(DocumentReader.Instance().coreWrapper.rootFilePath + "/temp/db.dat");

                            while ((count = input.read(data)) > 0){
                                fo.write(data, 0, count);
                            }
                            fo.close();

                            result = new DbDownloadTaskResult(true, null);
                        } else {
                            // A mismatch returns without touching the destination, and the finally
                            // block still deletes the temporary file.
                            return new DbDownloadTaskResult(false, "Error during downloading database, incorrect checksum value");
                        }
                    } else {
                        result = new DbDownloadTaskResult(true, "Database is ready");
                    }
                }
                else if (doUpdate) {
                    // An empty core reply is accepted as success, with an empty message, only when
                    // updating.
                    result = new DbDownloadTaskResult(true, "");
                }
                else {
                    result = new DbDownloadTaskResult(false, "Can't find compatible database with input ID for this Core");
                    return result;
                }
            }
            else {
                result = new DbDownloadTaskResult(false, "Couldn't find any database description for this ID");
                return result;
            }
        } catch (Exception e) {
            // Any exception, including malformed JSON and I/O errors, becomes a failed result that
            // carries the exception message.
            RegulaLog.d(e);
            result = new DbDownloadTaskResult(false, e.getMessage());
        } finally {
            // the temporary download is removed whatever the outcome
            if (outputFile != null)
                outputFile.delete();

            if (connection != null)
                connection.disconnect();

            if (dbConnection != null)
                dbConnection.disconnect();

            // Each close is guarded on its own, so one failing close does not stop the others.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) { RegulaLog.d(e); }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) { RegulaLog.d(e); }
            }
            if (input != null){
                try {
                    input.close();
                } catch (IOException e) { RegulaLog.d(e); }
            }
        }

        return result;
    }


    @Override
    protected void onProgressUpdate(Object... values) {
        // The single value is the int percentage passed to publishProgress, boxed as an Integer.
        completion.onPrepareProgressChanged((Integer)values[0]);
    }

    @Override
    protected void onPostExecute(DbDownloadTaskResult downloadTaskResult) {
        super.onPostExecute(downloadTaskResult);
        complete(downloadTaskResult);
    }

    @Override
    protected void onCancelled(DbDownloadTaskResult downloadTaskResult) {
        // The result passed here may be null, which complete reports as "No results".
        super.onCancelled(downloadTaskResult);
        complete(downloadTaskResult);
    }

    /**
     * Swaps the listener, for example when a new caller takes over a running download. It must
     * happen before the task finishes, because complete clears the field.
     */
    void setNewCompletion(IDocumentReaderPrepareCompletion completion){
        this.completion = completion;
    }

    private void complete(DbDownloadTaskResult downloadTaskResult){
        // Status is true only for a non-null successful result. The error is null on success,
        // carries the result message on failure, and reads "No results" when there is no result at
        // all.
        boolean status = downloadTaskResult != null && downloadTaskResult.status;
        DocReaderDbDownloadException error = downloadTaskResult != null ? (!downloadTaskResult.status ? new DocReaderDbDownloadException(downloadTaskResult.message) : null) : new DocReaderDbDownloadException("No results");

        completion.onPrepareCompleted(status, error);
        // Dropping the listener makes the callback happen once and releases the caller.
        completion = null;
    }
}
