package com.ralnevio.documentreader.api.results;

import android.util.Base64;

import androidx.annotation.Nullable;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.enums.PDF417Info;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains results of barcode reading process.
 */
public class DocumentReaderBarcodeField {

    /**
     * This field describes barcode type
     */
    public int barcodeType;
    /**
     * This field provides barcode reading status
     */
    public int status;
    /**
     * This field contains raw data from barcode
     */
    @Nullable
    public byte[] data;
    /**
     * This field provides information extracted from PDF417 barcode
     */
    @Nullable
    public PDF417Info pdf417Info;
    /**
     * This field contains page index from which Barcode field was read
     */
    public int pageIndex;

    /**
     * Creates a class instance from JSON string as given from {@link #toJson()} method.
     */
    @Nullable
    public static DocumentReaderBarcodeField fromJson(String json) {

        if (json == null || json.isEmpty()) {
            return null;
        }

        try {
            JSONObject obj = new JSONObject(json);
            return fromJson(obj);
        } catch (Exception e) {
            RegulaLog.d(e);
            return null;
        }
    }

    /**
     * Creates class instance from JSON object string as given from {@link #toJson} method.
     */
    @Nullable
    public static DocumentReaderBarcodeField fromJson(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        DocumentReaderBarcodeField res = new DocumentReaderBarcodeField();
        // Missing keys read as 0, so a bare object gives type 0, status 0 and page 0.
        res.barcodeType = obj.optInt("bcType_DECODE");
        res.status = obj.optInt("bcCodeResult");
        res.pageIndex = obj.optInt("page_idx");

        // type 5 carries PDF417 details
        if (res.barcodeType == 5) {
            try {
                // getJSONObject throws when the block is absent. The error is logged, pdf417Info
                // stays null and the rest still parses.
                JSONObject bcPDF417 = obj.getJSONObject("bcPDF417INFO");
                res.pdf417Info = new PDF417Info();
                res.pdf417Info.errorLevel = bcPDF417.optInt("bcErrorLevel");
                res.pdf417Info.columns = bcPDF417.optInt("bcColumn");
                res.pdf417Info.rows = bcPDF417.optInt("bcRow");
            } catch (JSONException e) {
                RegulaLog.d(e);
            }
        }

        try {
            // Only the first data module is read, and toJson writes exactly one, so a round trip
            // keeps the payload. A missing or empty array is logged and leaves data null.
            JSONArray dataModules = obj.getJSONArray("bcDataModule");
            JSONObject dataModule = dataModules.getJSONObject(0);
            // Flag 3 is NO_PADDING | NO_WRAP. Malformed Base64 throws IllegalArgumentException,
            // which this catch does not take. It leaves this method, and the String overload turns
            // it into null.
            res.data = Base64.decode(dataModule.optString("mData"), Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (JSONException e) {
            RegulaLog.d(e);
        }

        return res;
    }

    /**
     * Converts the barcode data into JSON string representation
     */
    @Nullable
    public String toJson() {
        JSONObject bcObject;
        String data;
        try {
            bcObject = new JSONObject();

            bcObject.put("bcType_DECODE", this.barcodeType);
            bcObject.put("bcCodeResult", this.status);

            if (this.pdf417Info != null) {
                JSONObject bcInfo = new JSONObject();
                bcInfo.put("bcErrorLevel", pdf417Info.errorLevel);
                bcInfo.put("bcColumn", pdf417Info.columns);
                bcInfo.put("bcRow", pdf417Info.rows);
                bcObject.put("bcPDF417INFO", bcInfo);
            }

            JSONArray bcDataModules = new JSONArray();
            JSONObject bcDataModule = new JSONObject();
            // Flag 2 is NO_WRAP, keeping the payload on one line. Null data is written as an empty
            // string, which reads back as an empty array, not null.
            data = this.data != null ? Base64.encodeToString(this.data, Base64.NO_WRAP) : "";
            bcDataModule.put("mData", data);
            bcDataModules.put(bcDataModule);
            bcObject.put("bcDataModule", bcDataModules);
            bcObject.put("page_idx", pageIndex);

            return bcObject.toString();
        } catch (JSONException e) {
            RegulaLog.e(e);
            return null;
        }
    }

}
