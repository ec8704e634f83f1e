package com.ralnevio.documentreader.api.results;

import androidx.annotation.Nullable;

import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Document type as read from the FDSIDList block, plus the predefined ID and name kept outside it.
 */
public class DocumentReaderDocumentType {

    /**
     * This field contains the document's type
     */
    public int dType;
    /**
     * This field indicates if document has MRZ zone
     */
    public boolean dMRZ;
    /**
     * This field contains the document's issuing state name
     */
    @Nullable
    public String dCountryName;
    /**
     * This field contains the document's series
     */
    @Nullable
    public String dYear;
    /**
     * This field contains the document's format
     */
    public int dFormat;
    /**
     * This field contains the document's ISO country code
     */
    @Nullable
    public String ICAOCode;
    /**
     * This field contains the document's description
     */
    @Nullable
    public String dDescription;

    /**
     * This field contains the document's FDSID
     */
    @Nullable
    public int[] FDSID;

    /**
     * Predefined document type without packet data
     */
    public int documentID;

    /**
     * Predefined document name
     */
    @Nullable
    public String name;

    /**
     * This field contains page index from which DocumentType field was read
     */
    public int pageIndex;

    /**
     * Returns class instance from JSON as given from {@link #toJson()} method.
     */
    @Nullable
    public static DocumentReaderDocumentType fromJson(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }

        try {
            final JSONObject obj = new JSONObject(json);
            return fromJson(obj);
        } catch (Exception e) {
            RegulaLog.d(e);
            return null;
        }
    }

    /**
     * Returns class instance from JSON as given from {@link #toJson()} method.
     */
    @Nullable
    public static DocumentReaderDocumentType fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        try {
            DocumentReaderDocumentType res = new DocumentReaderDocumentType();

            res.documentID = json.optInt("ID");
            // A missing name reads as an empty string, not null.
            res.name = json.optString("DocumentName");

            JSONObject obj = json.optJSONObject("FDSIDList");

            // Without FDSIDList only ID and name are set. The FDSID fields and pageIndex keep
            // their defaults.
            if (obj != null) {
                res.dType = obj.optInt("dType");
                res.dMRZ = obj.optBoolean("dMRZ");
                res.dCountryName = obj.optString("dCountryName");
                res.dYear = obj.optString("dYear");
                res.dFormat = obj.optInt("dFormat");
                res.ICAOCode = obj.optString("ICAOCode");
                // The null fallback keeps an absent description null, unlike the other strings
                // here, which read as empty.
                res.dDescription = obj.optString("dDescription", null);
                res.pageIndex = json.optInt("page_idx");

                JSONArray fdsidArray = obj.optJSONArray("List");

                // An empty List leaves FDSID null, so a zero-length array comes back as null after
                // a round trip.
                if (fdsidArray != null && fdsidArray.length() > 0) {
                    res.FDSID = new int[fdsidArray.length()];
                    for (int i = 0; i < fdsidArray.length(); i++) {
                        res.FDSID[i] = fdsidArray.optInt(i);
                    }
                }
            }

            return res;
        } catch (Exception e) {
            RegulaLog.d(e);
            return null;
        }
    }

    /***
     * Returns class instance as JSON string
     */
    @Nullable
    public String toJson() {

        try {
            JSONObject obj = new JSONObject();
            obj.put("ID", documentID);
            // put with a null value removes the key, so a null name is omitted and reads back as
            // an empty string.
            obj.put("DocumentName", name);

            JSONObject fdsidListObj = new JSONObject();

            fdsidListObj.put("dType", dType);
            fdsidListObj.put("dMRZ", dMRZ);
            fdsidListObj.put("dCountryName", dCountryName);
            fdsidListObj.put("dYear", dYear);
            fdsidListObj.put("dFormat", dFormat);
            fdsidListObj.put("ICAOCode", ICAOCode);
            // A null description is omitted in the same way and reads back as null.
            fdsidListObj.put("dDescription", dDescription);

            JSONArray list = new JSONArray();

            if (FDSID != null) {
                for (int i : FDSID) {
                    list.put(i);
                }
                fdsidListObj.put("List", list);
            }

            // FDSIDList is always written, so pageIndex, which fromJson reads only inside that
            // branch, is restored on reading.
            obj.put("FDSIDList", fdsidListObj);
            obj.put("page_idx", pageIndex);

            return obj.toString();

        } catch (JSONException e) {
            RegulaLog.e(e);
            return null;
        }
    }

}
