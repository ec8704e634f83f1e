/*
 * Builds the text-field part of a document reading result from the reader's JSON output.
 * parseExtendedValues turns the visual extended info blocks of result types 3, 17 and 18 into flat
 * entries keyed by fieldType and lcid. parseOcrLexicalAnalyze then walks the ListVerifiedFields
 * field maps. It writes per-source value, validity and cross-source comparison from each map's
 * Matrix into matching entries, and appends entries for sources it finds no match for.
 * getTextFieldsJSONObject finally groups the flat entries by fieldType and lcid and folds their
 * codes into per-field and overall statuses through DocReaderStatusVerifier. The flat array is
 * shared state that the first two steps change in place.
 */
package com.ralnevio.documentreader.api.parser;

import android.util.Log;

import androidx.annotation.Nullable;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.results.DocumentReaderJsonResultGroup;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "ConstantConditions"})
class DocReaderTextFieldsParser {

    // Enriches lexJsonArray in place and may append to it. An entry matches a field map only when
    // fieldType equals wFieldType and lcid equals wLCID, so entries collected earlier, for example
    // by parseExtendedValues, get extended rather than duplicated.
    static void parseOcrLexicalAnalyze(JSONArray lexJsonArray, JSONObject result) {
        if (result == null) return;

        if (!result.has("ListVerifiedFields")) return;

        JSONObject listVerifiedFields = result.optJSONObject("ListVerifiedFields");
        if (!listVerifiedFields.has("pFieldMaps")) return;

        JSONArray fieldMapsArray = listVerifiedFields.optJSONArray("pFieldMaps");
        if (fieldMapsArray == null) return;

        for (int i = 0; i < fieldMapsArray.length(); i++) {
            JSONObject ocrField = fieldMapsArray.optJSONObject(i);
            if (ocrField == null) continue;

            int mapFieldType = ocrField.optInt("wFieldType");
            int lcid = ocrField.optInt("wLCID");

            // Each flag starts true when the map has no text for that source, so nothing needs
            // adding. It starts false when the map has text that still has to land in some entry,
            // and a matching entry sets it to true.
            boolean addMrz = !ocrField.has("Field_MRZ");
            boolean addVisual = !ocrField.has("Field_Visual");
            boolean addBarcode = !ocrField.has("Field_Barcode");
            boolean addRfid = !ocrField.has("Field_RFID");

            // The bound is re-read on each pass, so entries appended for an earlier field map are
            // scanned too, and a later map with the same fieldType and lcid can extend them.
            for (int j = 0; j < lexJsonArray.length(); j++) {
                JSONObject jsonObject = lexJsonArray.optJSONObject(j);
                if (jsonObject == null) continue;

                int fieldType = jsonObject.optInt("fieldType");
                int entryLcid = jsonObject.optInt("lcid");
                int sourceType = jsonObject.optInt("sourceType");
                // Every matching entry of a source is extended, not just the first; for example,
                // two entries of sourceType 17 with the same type and lcid both get the
                // Field_Visual value.
                if (fieldType == mapFieldType && lcid == entryLcid) {
                    if (sourceType == 3 && ocrField.has("Field_MRZ")) {
                        extendMrzFieldWithLex(ocrField, jsonObject);
                        addMrz = true;
                    }
                    else if (sourceType == 17 && ocrField.has("Field_Visual")) {
                        extendVisualFieldWithLex(ocrField, jsonObject);
                        addVisual = true;
                    }
                    else if (sourceType == 18 && ocrField.has("Field_Barcode")) {
                        extendBarcodeFieldWithLex(ocrField, jsonObject);
                        addBarcode = true;
                    }
                    else if (sourceType == 102 && ocrField.has("Field_RFID")) {
                        extendRfidFieldWithLex(ocrField, jsonObject);
                        addRfid = true;
                    }
                }
            }

            // Sources present in the field map but without a matching text value get new entries
            if (!addMrz || !addVisual || !addBarcode || !addRfid) {
                // Example: a map holding Field_MRZ and Field_RFID where only an MRZ entry matched
                // leaves addRfid false, so one new entry with sourceType 102 is appended.
                JSONArray jsonArray = getNewOcrLexicalFields(ocrField, addMrz, addVisual, addBarcode, addRfid);
                for (int j = 0; j < jsonArray.length(); j++) {
                    lexJsonArray.put(jsonArray.optJSONObject(j));
                }
            }
        }
    }

    // Reads the result's page_idx and appends one entry per pArrayFields item, tagged with the
    // caller's sourceType. These entries carry no comparison, so verifyTextFieldStatus skips them
    // when computing status. Items that fail to build are logged and dropped.
    static void parseDocVisualExtendedInfo(JSONArray allFields, int sourceType, JSONObject result) {
        if (!result.has("DocVisualExtendedInfo")) return;

        JSONObject docVisualExtendedInfo = result.optJSONObject("DocVisualExtendedInfo");

        if (!docVisualExtendedInfo.has("pArrayFields")) return;

        int pageIdx = result.optInt("page_idx");
        if (allFields == null) allFields = new JSONArray();

        JSONArray arrayFields = docVisualExtendedInfo.optJSONArray("pArrayFields");
        for (int i = 0; i < arrayFields.length(); i++) {
            JSONObject field = arrayFields.optJSONObject(i);
            if (field == null) continue;

            int fieldType = field.optInt("wFieldType");
            int lcid = field.optInt("wLCID");

            try {
                JSONObject fieldObject = new JSONObject();
                fieldObject.put("page_idx", pageIdx);
                fieldObject.put("sourceType", sourceType);
                fieldObject.put("fieldType", fieldType);
                fieldObject.put("lcid", lcid);
                // Buf_Text fills both originalValue and value, so a later extend call can
                // overwrite value while originalValue keeps the recognized text.
                fieldObject.put("originalValue", field.opt("Buf_Text"));
                fieldObject.put("boundRect", field.opt("FieldRect"));
                fieldObject.put("validity", field.opt("Validity"));
                fieldObject.put("value", field.opt("Buf_Text"));

                // Lowest probability of the first candidate over all strings
                int charProbability = 100;
                JSONArray stringsResultArray = field.optJSONArray("StringsResult");
                if (stringsResultArray != null && stringsResultArray.length() > 0) {
                    JSONObject stringsResult = stringsResultArray.optJSONObject(0);
                    if (stringsResult != null) {
                        JSONArray stringResultArray = stringsResult.optJSONArray("StringResult");
                        if (stringResultArray != null) {
                            for (int j = 0; j < stringResultArray.length(); j++) {
                                JSONObject stringResult = stringResultArray.optJSONObject(j);
                                if (stringResult != null) {
                                    JSONArray candidatesArray = stringResult.optJSONArray("ListOfCandidates");
                                    if (candidatesArray != null && candidatesArray.length() > 0) {
                                        JSONObject candidate = candidatesArray.optJSONObject(0);
                                        // A missing SymbolProbability counts as 100. For example,
                                        // first candidates of 95, 80 and 99 give 80, and a field
                                        // with no strings or candidates keeps 100. Only the first
                                        // StringsResult is read.
                                        int symbolProbability = candidate.optInt("SymbolProbability", 100);
                                        if (charProbability > symbolProbability) charProbability = symbolProbability;
                                    }
                                }
                            }
                        }
                    }
                }
                fieldObject.put("symbolProbability", charProbability);
                allFields.put(fieldObject);
            }
            catch (JSONException e) {
                RegulaLog.d(e);
            }
        }
    }

    // Groups flat entries into one field per fieldType and lcid pair, each holding copies of its
    // entries under values and a status recomputed after every add. Returns {status, fields}, with
    // the overall status folded from the field statuses. Returns null only for a null input; an
    // empty input gives an empty fields array with the starting status 2.
    @Nullable
    static JSONObject getTextFieldsJSONObject(JSONArray jsonArray) {
        if (jsonArray == null) return null;

        JSONObject jsonObject;
        JSONArray fields = new JSONArray();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonResult = jsonArray.optJSONObject(i);
            if (jsonResult == null) continue;

            int valueType = jsonResult.optInt("fieldType");
            int lcid = jsonResult.optInt("lcid");
            boolean wasFound = false;
            // A linear search over the groups built so far, so the cost grows with the number of
            // entries times the number of distinct fields.
            for (int j = 0; j < fields.length(); j++) {
                JSONObject field = fields.optJSONObject(j);
                if (field == null) continue;

                int fieldType = field.optInt("fieldType");
                int fieldLcid = field.optInt("lcid");
                if (valueType == fieldType && lcid == fieldLcid) {
                    JSONArray array = field.optJSONArray("values");
                    if (array==null) array = new JSONArray();
                    try {
                        // The toString round trip stores a separate copy, so later changes to the
                        // input entry do not alter the grouped value.
                        array.put(new JSONObject(jsonResult.toString()));
                        field.put("status", verifyTextFieldStatus(field));
                        wasFound = true;
                        break;
                    }
                    catch (JSONException e) {
                        RegulaLog.d(e);
                    }
                }
            }

            // Reached for the first entry of each new pair. It is also reached when adding to an
            // existing group threw, in which case the entry starts a second group for the same
            // pair.
            if (!wasFound) {
                Log.e("Parser", "Missed LEX value");
                try {
                    jsonObject = new JSONObject();
                    jsonObject.put("fieldType", valueType);
                    jsonObject.put("lcid", lcid);
                    JSONArray array = new JSONArray();
                    array.put(new JSONObject(jsonResult.toString()));
                    jsonObject.put("values", array);
                    jsonObject.put("status", verifyTextFieldStatus(jsonObject));
                    fields.put(jsonObject);
                }
                catch (JSONException e) {
                    RegulaLog.d(e);
                }
            }
        }

        int status = verifyTextResultStatus(fields);
        jsonObject = new JSONObject();
        try {
            jsonObject.put("status", status);
            jsonObject.put("fields", fields);
        }
        catch (JSONException e) {
            RegulaLog.d(e);
        }
        return jsonObject;
    }

    // Builds entries only for sources whose flag is false and whose text the map holds, in MRZ,
    // Visual, Barcode, RFID order; the result may be empty.
    static JSONArray getNewOcrLexicalFields(JSONObject ocrField, boolean addMrz, boolean addVisual, boolean addBarcode, boolean addRfid) {
        JSONArray jsonArray = new JSONArray();
        // One object is reused for every source, and each extend call overwrites value, validity,
        // sourceType and comparison. A copy is therefore taken after each source; without it,
        // every appended element would be the same object showing the last source.
        JSONObject jsonObject = new JSONObject();
        int mapFieldType = ocrField.optInt("wFieldType");
        int lcid = ocrField.optInt("wLCID");
        try {
            jsonObject.put("fieldType", mapFieldType);
            jsonObject.put("lcid", lcid);
        } catch (Exception e) {
            RegulaLog.d(e);
        }

        if (!addMrz && ocrField.has("Field_MRZ")) {
            extendMrzFieldWithLex(ocrField, jsonObject);
            try {
                // originalValue mirrors value because these entries come only from the field map,
                // with no separately recognized text.
                jsonObject.put("originalValue", jsonObject.optString("value"));
                jsonArray.put(new JSONObject(jsonObject.toString()));
            } catch (Exception e) {
                RegulaLog.d(e);
            }
        }
        if (!addVisual && ocrField.has("Field_Visual")) {
            extendVisualFieldWithLex(ocrField, jsonObject);
            try {
                jsonObject.put("originalValue", jsonObject.optString("value"));
                jsonArray.put(new JSONObject(jsonObject.toString()));
            } catch (Exception e) {
                RegulaLog.d(e);
            }
        }
        if (!addBarcode && ocrField.has("Field_Barcode")) {
            extendBarcodeFieldWithLex(ocrField, jsonObject);
            try {
                jsonObject.put("originalValue", jsonObject.optString("value"));
                jsonArray.put(new JSONObject(jsonObject.toString()));
            } catch (Exception e) {
                RegulaLog.d(e);
            }
        }
        if (!addRfid && ocrField.has("Field_RFID")) {
            extendRfidFieldWithLex(ocrField, jsonObject);
            try {
                jsonObject.put("originalValue", jsonObject.optString("value"));
                jsonArray.put(new JSONObject(jsonObject.toString()));
            } catch (Exception e) {
                RegulaLog.d(e);
            }
        }

        return jsonArray;
    }

    // Dispatches each result by the resultType parsed through DocumentReaderJsonResultGroup and
    // passes that type on as the entries' sourceType. Types other than 3, 17 and 18, and results
    // that fail to parse, are skipped.
    @Nullable
    static void parseExtendedValues(JSONArray jsonArray, JSONArray allFields) {
        if (jsonArray == null) return;

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject result = jsonArray.optJSONObject(i);
            if (result == null) continue;
            DocumentReaderJsonResultGroup resultGroup = DocumentReaderJsonResultGroup.fromJson(result);
            if (resultGroup == null) continue;

            if (resultGroup.resultType == 3) parseDocVisualExtendedInfo(allFields, 3, result);
            else if (resultGroup.resultType == 17) parseDocVisualExtendedInfo(allFields, 17, result);
            else if (resultGroup.resultType == 18) parseDocVisualExtendedInfo(allFields, 18, result);
        }
    }

    // Matrix holds one validity per source at indices 0 to 3 (MRZ 0, RFID 1, Visual 2, Barcode 3).
    // It holds pairwise comparisons at 4 to 9 (MRZ–RFID 4, MRZ–Visual 5, MRZ–Barcode 6,
    // Visual–RFID 7, Visual–Barcode 8, Barcode–RFID 9). Each extend method reads its own validity
    // and its three pairs, keyed by the other source's type. Any failure is logged and leaves the
    // keys written before it in place.
    static void extendMrzFieldWithLex(JSONObject ocrField, JSONObject textObject) {
        try {
            JSONArray matrix = ocrField.getJSONArray("Matrix");
            String value = ocrField.getString("Field_MRZ");
            // An empty string is stored as empty text.
            textObject.put("value", value == null || value.isEmpty() ? "" : value);
            // get(0) throws on a short Matrix, stopping before sourceType and comparison are
            // written; the other three methods read validity with opt instead.
            textObject.put("validity", matrix.get(0));
            textObject.put("sourceType", 3);

            JSONObject compareObject = new JSONObject();
            compareObject.put(String.valueOf(17), matrix.get(5));
            compareObject.put(String.valueOf(18), matrix.get(6));
            compareObject.put(String.valueOf(102), matrix.get(4));
            textObject.put("comparison", compareObject);
        }
        catch (Exception e) {
            RegulaLog.d(e);
        }
    }

    // Uses the Visual validity at index 2 and pairs 5, 8 and 7 for MRZ, Barcode and RFID.
    static void extendVisualFieldWithLex(JSONObject ocrField, JSONObject textObject) {
        try {
            JSONArray matrix = ocrField.getJSONArray("Matrix");
            String value = ocrField.getString("Field_Visual");
            textObject.put("value", value == null || value.isEmpty() ? "" : value);
            textObject.put("validity", matrix.opt(2));
            textObject.put("sourceType", 17);

            JSONObject compareObject = new JSONObject();
            compareObject.put(String.valueOf(3), matrix.get(5));
            compareObject.put(String.valueOf(18), matrix.get(8));
            compareObject.put(String.valueOf(102), matrix.get(7));
            textObject.put("comparison", compareObject);
        }
        catch (Exception e) {
            RegulaLog.d(e);
        }
    }

    // Uses the Barcode validity at index 3 and pairs 6, 8 and 9 for MRZ, Visual and RFID.
    static void extendBarcodeFieldWithLex(JSONObject ocrField, JSONObject textObject) {
        try {
            JSONArray matrix = ocrField.getJSONArray("Matrix");
            String value = ocrField.getString("Field_Barcode");
            textObject.put("value", value == null || value.isEmpty() ? "" : value);
            textObject.put("validity", matrix.opt(3));
            textObject.put("sourceType", 18);

            JSONObject compareObject = new JSONObject();
            compareObject.put(String.valueOf(3), matrix.get(6));
            compareObject.put(String.valueOf(17), matrix.get(8));
            compareObject.put(String.valueOf(102), matrix.get(9));
            textObject.put("comparison", compareObject);
        }
        catch (Exception e) {
            RegulaLog.d(e);
        }
    }

    // Uses the RFID validity at index 1 and pairs 4, 7 and 9 for MRZ, Visual and Barcode.
    static void extendRfidFieldWithLex(JSONObject ocrField, JSONObject textObject) {
        try {
            JSONArray matrix = ocrField.getJSONArray("Matrix");
            String value = ocrField.getString("Field_RFID");
            textObject.put("value", value == null || value.isEmpty() ? "" : value);
            textObject.put("validity", matrix.opt(1));
            textObject.put("sourceType", 102);

            JSONObject compareObject = new JSONObject();
            compareObject.put(String.valueOf(3), matrix.get(4));
            compareObject.put(String.valueOf(17), matrix.get(7));
            compareObject.put(String.valueOf(18), matrix.get(9));
            textObject.put("comparison", compareObject);
        }
        catch (Exception e) {
            RegulaLog.d(e);
        }
    }

    // Starting from 2, folds the validity and each comparison code of every value that has both
    // keys through DocReaderStatusVerifier.verifyFieldStatus. A 0 from validity returns at once,
    // while a 0 from a comparison ends only that value's comparisons. A missing values array is
    // logged, and the status reached so far is returned.
    static int verifyTextFieldStatus(JSONObject jsonObject) {
        int status = 2;
        try {
            JSONArray values = jsonObject.getJSONArray("values");
            for (int i = 0; i < values.length(); i++) {
                JSONObject value = values.getJSONObject(i);
                if (value == null || !value.has("validity") || !value.has("comparison")) continue;

                int validity = value.optInt("validity");
                JSONObject comparison = value.optJSONObject("comparison");

                status = DocReaderStatusVerifier.verifyFieldStatus(status, validity);
                if (status == 0) return status;

                if (comparison != null) {
                    for (Iterator<String> iter = comparison.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        int compare = comparison.optInt(key);
                        status = DocReaderStatusVerifier.verifyFieldStatus(status, compare);
                        if (status == 0) break;
                    }
                }
            }
        }
        catch (JSONException e) {
            RegulaLog.d(e);
        }
        return status;
    }

    // Starting from 2, folds each field's status into the overall status with verifyResultStatus
    // and stops at the first 0; a null array returns 2.
    private static int verifyTextResultStatus(JSONArray jsonArray) {
        int status = 2;
        if (jsonArray == null) return status;

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject field = jsonArray.getJSONObject(i);
                if (field == null) continue;

                int textFieldStatus = field.optInt("status");
                status = DocReaderStatusVerifier.verifyResultStatus(status, textFieldStatus);
                if (status == 0) break;
            }
        }
        catch (JSONException e) {
            RegulaLog.d(e);
        }
        return status;
    }
}
