/*
 * Turns the JSON text produced by the document processing core into a DocumentReaderResults and an
 * action code, and returns both in a string-keyed map. parseCoreResults reads the top-level status
 * fields first. It then walks the ContainerList entries and sends each container, by its result
 * type, to a helper method. Most helpers copy the container's page index (and, for graphics, its
 * result type) into the nested JSON object before passing it to a result class's fromJson, so the
 * caller's JSON tree is modified in place. Text fields are gathered before the loop and turned
 * into the text result after it.
 */
package com.ralnevio.documentreader.api.parser;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.results.DocumentReaderBarcodeResult;
import com.ralnevio.documentreader.api.results.DocumentReaderDocumentType;
import com.ralnevio.documentreader.api.results.DocumentReaderGraphicField;
import com.ralnevio.documentreader.api.results.DocumentReaderGraphicResult;
import com.ralnevio.documentreader.api.results.DocumentReaderJsonResult;
import com.ralnevio.documentreader.api.results.DocumentReaderJsonResultGroup;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;
import com.ralnevio.documentreader.api.results.DocumentReaderTextResult;
import com.ralnevio.documentreader.api.results.ElementPosition;
import com.ralnevio.documentreader.api.results.ImageQualityGroup;
import com.ralnevio.documentreader.api.results.authenticity.DocumentReaderAuthenticityResult;
import com.ralnevio.documentreader.api.results.rfid.RFIDSessionData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DocReaderResultsJsonParser {

    /**
     * Key under which a container's page index is copied into the nested objects that the result
     * classes parse.
     */
    static final String JSON_PAGE_INDEX = "page_idx";

    @SuppressLint("SwitchIntDef")
    @NonNull
    public static Map<String, Object> parseCoreResults(String jsonText) {
        // The returned map may hold "action", "error" and "docReaderResults"; "docReaderResults"
        // is only added when the container list is fully walked.
        Map<String, Object> actionMap = new HashMap<>();
        // Missing or empty input reports action 1 together with an error and no results.
        if (jsonText == null || jsonText.isEmpty()) {
            actionMap.put("error", new Throwable("No result"));
            actionMap.put("action", 1);
            return actionMap;
        }

        DocumentReaderResults results = new DocumentReaderResults();

        JSONObject jResults;
        try {
            // Malformed JSON reports action 3 and carries the JSONException as the error.
            jResults = new JSONObject(jsonText);
        } catch (JSONException e) {
            RegulaLog.d(e);
            actionMap.put("action", 3);
            actionMap.put("error", e);
            return actionMap;
        }

        // optInt returns 0 for an absent key, so a missing ProcessingFinished is treated as status
        // 0.
        final int processingFinished = jResults.optInt("ProcessingFinished");
        RegulaLog.d("Process: Completed from JSON = " + processingFinished);
        results.processingFinishedStatus = processingFinished;
        results.chipPage = jResults.optInt("ChipPage", 0);
        results.elapsedTime = jResults.optInt("elapsedTime", 0);
        results.elapsedTimeRFID = jResults.optInt("elapsedTimeRFID", 0);
        results.morePagesAvailable = jResults.optInt("morePagesAvailable");
        results.rfidResult = jResults.optInt("resultRfid");
        results.highResolution = jResults.optInt("resolutionType") == 1;

        boolean isRFID = false;
        boolean isVisual = false;
        // Only two flags come out of this scan: whether value 128 or value 6 appears anywhere in
        // lightType.
        JSONArray lightJArr = jResults.optJSONArray("lightType");
        if (lightJArr != null) {
            final int[] lights = new int[lightJArr.length()];
            for (int i = 0; i < lightJArr.length(); i++) {
                lights[i] = lightJArr.optInt(i);
                if (lights[i] == 128) {
                    isRFID = true;
                } else if (lights[i] == 6) {
                    isVisual = true;
                }
            }
        }

        // If both light values are present, the method returns action 6 at once, with no results
        // and no container processing.
        if (isRFID && isVisual) {
            actionMap.put("action", 6);
            return actionMap;
        }

        // Status 2 is reported as action 1; any other status is passed through unchanged, so 0
        // stays 0 and 3 stays 3.
        actionMap.put("action", processingFinished == 2 ? 1 : processingFinished);

        JSONObject jContainerList = jResults.optJSONObject("ContainerList");
        // Without a ContainerList or its List array, only the action is returned and the results
        // object is discarded.
        if (jContainerList == null) {
            return actionMap;
        }

        DocumentReaderJsonResult jsonResult = new DocumentReaderJsonResult();
        results.jsonResult = jsonResult;

        JSONArray jContainerListArr = jContainerList.optJSONArray("List");
        if (jContainerListArr == null) {
            return actionMap;
        }

        // Text fields are collected from every container before the loop, so the lexical-analysis
        // container (type 15) and the final text result both see fields from all containers,
        // whatever their order.
        JSONArray allTextFields = new JSONArray(); //for replacing extended char values
        DocReaderTextFieldsParser.parseExtendedValues(jContainerListArr, allTextFields);

        RegulaLog.d("Process: Iterating Container List");

        for (int i = 0; i < jContainerListArr.length(); i++) {
            JSONObject container = jContainerListArr.optJSONObject(i);
            // Null or empty containers are skipped and do not appear in jsonResult.
            if (container == null || container.length() == 0) {
                continue;
            }

            DocumentReaderJsonResultGroup documentReaderJsonResultGroup =
                    DocumentReaderJsonResultGroup.fromJson(container);
            if (documentReaderJsonResultGroup == null) {
                continue;
            }
            // Every container that parses into a group is kept here, including types the switch
            // below ignores.
            jsonResult.results.add(documentReaderJsonResultGroup);

            switch (documentReaderJsonResultGroup.resultType) {
                case 15: {
                    DocReaderTextFieldsParser.parseOcrLexicalAnalyze(allTextFields, container);
                    break;
                }
                case 5:
                    DocumentReaderBarcodeResult newBarcodeResult = parseBarcodes(container);
                    // The first barcode container supplies the result object, and later barcode
                    // containers only append their fields to it.
                    if (results.barcodeResult == null) {
                        results.barcodeResult = newBarcodeResult;
                    } else {
                        if (newBarcodeResult != null) {
                            results.barcodeResult.fields.addAll(newBarcodeResult.fields);
                        }
                    }
                    break;
                case 104:
                    // Only one RFID session is kept; a later type-104 container overwrites an
                    // earlier one, as also happens for image quality and the three positions.
                    results.rfidSessionData = parseRfidSessionData(container);
                    break;
                case 20: {
                    // The authenticity result is created even when parsing yields nothing, so any
                    // type-20 container makes authenticityResult non-null, which changes how
                    // overallResult is computed below.
                    if (results.authenticityResult == null) {
                        results.authenticityResult = new DocumentReaderAuthenticityResult();
                    }
                    DocumentReaderAuthenticityResult result = parseAuthenticityResults(container);
                    if (result != null) {
                        results.authenticityResult.checks.addAll(result.checks);
                    }
                    break;
                }
                case 30:
                    results.imageQuality = parseImageQa(container);
                    break;
                case 9:
                    // A candidate that fails to parse is added as null, so the list can contain
                    // null entries.
                    results.documentType.add(parseOneCandidate(container));
                    break;
                case 6:
                case 19:
                case 103: {
                    // Types 6, 19 and 103 are merged into one graphic result; each field is tagged
                    // with its container's result_type as sourceType, so the fields can be told
                    // apart.
                    List<DocumentReaderGraphicField> graphicFields = parseGraphics(container);
                    if (graphicFields != null) {
                        if (results.graphicResult == null) {
                            results.graphicResult = new DocumentReaderGraphicResult();
                        }
                        results.graphicResult.fields.addAll(graphicFields);
                    }
                    break;
                }
                case 61: {
                    results.mrzPosition = parseBounds(container, 61);
                    break;
                }
                case 62: {
                    results.barcodePosition = parseBounds(container, 62);
                    break;
                }
                case 85: {
                    results.documentPosition = parseBounds(container, 85);
                    break;
                }
            }
        }
        JSONObject textFields = DocReaderTextFieldsParser.getTextFieldsJSONObject(allTextFields);
        // The text result is built from the merged fields. overallResult is only set when it
        // exists, and it combines the text status with the authenticity status when both exist.
        results.textResult = DocumentReaderTextResult.fromJson(textFields);
        if (results.textResult != null) {
            results.textResult.sortByFieldType(false);
            results.overallResult = results.textResult.status;
            if (results.authenticityResult != null) {
                results.overallResult = DocReaderStatusVerifier.verifyResultStatus(results.textResult.status, results.authenticityResult.getStatus());
            }
        }

        RegulaLog.d("Process: Container List iteration finished");
        actionMap.put("docReaderResults", results);
        return actionMap;
    }

    @Nullable
    static ElementPosition parseBounds(JSONObject container, int resultType) {
        String position_key;
        // Each position type reads its own key; any other type falls back to an empty key.
        switch (resultType) {
            case 61:
                position_key = "MrzPosition";
                break;
            case 62:
                position_key = "BarcodePosition";
                break;
            case 85:
                position_key = "DocumentPosition";
                break;
            default:
                position_key = "";
        }
        // If the key exists but is not an object, bounds is null and the put throws; the broad
        // catch turns that into a null result.
        if (container != null && container.has(position_key)) {
            try {
                JSONObject bounds = container.optJSONObject(position_key);
                // The container's page index is always written here, overwriting any page index
                // the bounds object already has; a missing index becomes 0.
                bounds.put(JSON_PAGE_INDEX, container.optInt(JSON_PAGE_INDEX));
                return ElementPosition.fromJson(bounds);
            } catch (Exception e) {
                RegulaLog.d(e);
            }
        }
        return null;
    }

    @Nullable
    static ImageQualityGroup parseImageQa(JSONObject container) {
        if (container != null) {
            return ImageQualityGroup.fromJson(container.optJSONObject("ImageQualityCheckList"));
        }
        return null;
    }

    @Nullable
    static DocumentReaderDocumentType parseOneCandidate(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return parseOneCandidate(new JSONObject(json));
        } catch (Exception e) {
            RegulaLog.d(e);
            return null;
        }
    }

    @Nullable
    static DocumentReaderDocumentType parseOneCandidate(JSONObject container) {
        if (container != null) {
            try {
                JSONObject candidateJson = container.optJSONObject("OneCandidate");
                // A page index already present in the candidate is kept; otherwise the container's
                // is copied in, defaulting to 0.
                if (candidateJson != null && !candidateJson.has(JSON_PAGE_INDEX)) {
                    candidateJson.put(JSON_PAGE_INDEX, container.optInt(JSON_PAGE_INDEX));
                }
                return DocumentReaderDocumentType.fromJson(candidateJson);
            } catch (Exception e) {
                RegulaLog.d(e);
            }
        }
        return null;
    }

    @Nullable
    static DocumentReaderBarcodeResult parseBarcodes(JSONObject container) {
        if (container != null) {
            // When DocBarCodeInfo is absent, null is passed on to fromJson, which decides the
            // result.
            JSONObject barCodeInfo = container.optJSONObject("DocBarCodeInfo");
            if (barCodeInfo != null) {
                // A failure to add the page index is only logged; parsing still continues with the
                // object as it is.
                if (!barCodeInfo.has(JSON_PAGE_INDEX)) {
                    try {
                        barCodeInfo.put(JSON_PAGE_INDEX, container.optInt(JSON_PAGE_INDEX));
                    } catch (Exception e) {
                        RegulaLog.d(e);
                    }
                }
            }
            return DocumentReaderBarcodeResult.fromJson(barCodeInfo);
        }
        return null;
    }

    @Nullable
    static List<DocumentReaderGraphicField> parseGraphics(JSONObject container) {
        if (container != null && container.has("DocGraphicsInfo")) {
            JSONObject graphicsJson = container.optJSONObject("DocGraphicsInfo");
            if (graphicsJson != null) {
                JSONArray pArrayFields = graphicsJson.optJSONArray("pArrayFields");
                if (pArrayFields != null) {
                    for (int i = 0; i < pArrayFields.length(); i++) {
                        JSONObject pArrayField = pArrayFields.optJSONObject(i);
                        if (pArrayField != null) {
                            try {
                                // A field without sourceType inherits the container's result_type.
                                // For example, in a type-19 container every untagged field gets
                                // sourceType 19.
                                if (!pArrayField.has("sourceType")) {
                                    pArrayField.put("sourceType", container.optInt("result_type"));
                                }
                                if (!pArrayField.has(JSON_PAGE_INDEX)) {
                                    pArrayField.put(JSON_PAGE_INDEX, container.optInt(JSON_PAGE_INDEX));
                                }
                            } catch (JSONException e) {
                                RegulaLog.e(e);
                            }
                        }
                    }
                }
                // The page and source tags must be added before this call, because fromJson reads
                // the fields after they have been mutated.
                DocumentReaderGraphicResult readerGraphicResult = DocumentReaderGraphicResult.fromJson(graphicsJson);
                if (readerGraphicResult != null) {
                    return readerGraphicResult.fields;
                }
            }
        }
        return null;
    }

    @Nullable
    static RFIDSessionData parseRfidSessionData(JSONObject container) {
        try {
            // Each getJSONObject throws when a level is missing, so any gap in the TDocBinaryInfo
            // path makes the method return null.
            JSONObject sessionData = container.getJSONObject("TDocBinaryInfo").getJSONObject("RFID_BINARY_DATA").getJSONObject("RFID_Session_Data");
            // The status object sits beside the session data in the JSON, so it is attached to the
            // session data where RFIDSessionData.fromJson can read it.
            sessionData.put("RFID_Session_Data_Status", container.getJSONObject("TDocBinaryInfo").getJSONObject("RFID_BINARY_DATA").getJSONObject("RFID_Session_Data_Status"));
            return RFIDSessionData.fromJson(sessionData);
        } catch (Exception e) {
            RegulaLog.d(e);
            return null;
        }
    }

    @Nullable
    static DocumentReaderAuthenticityResult parseAuthenticityResults(JSONObject itemJson) {
        if (itemJson != null) {
            JSONObject authenticityCheckList = itemJson.optJSONObject("AuthenticityCheckList");
            // The page index is only filled in when it is missing; a JSONException while adding it
            // is logged and parsing still proceeds.
            if (authenticityCheckList != null && !authenticityCheckList.has(JSON_PAGE_INDEX)) {
                try {
                    authenticityCheckList.put(JSON_PAGE_INDEX, itemJson.optInt(JSON_PAGE_INDEX));
                } catch (JSONException e) {
                    RegulaLog.e(e);
                }
            }
            return DocumentReaderAuthenticityResult.fromJson(authenticityCheckList);
        }
        return null;
    }
}
