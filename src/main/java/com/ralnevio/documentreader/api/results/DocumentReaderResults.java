package com.ralnevio.documentreader.api.results;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.parser.DocReaderStatusVerifier;
import com.ralnevio.documentreader.api.results.authenticity.DocumentReaderAuthenticityResult;
import com.ralnevio.documentreader.api.results.rfid.AccessControlProcedureType;
import com.ralnevio.documentreader.api.results.rfid.Application;
import com.ralnevio.documentreader.api.results.rfid.CertificateChain;
import com.ralnevio.documentreader.api.results.rfid.File;
import com.ralnevio.documentreader.api.results.rfid.RFIDSessionData;
import com.ralnevio.documentreader.api.results.rfid.SecurityObject;
import com.ralnevio.documentreader.api.results.rfid.SignerInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Aggregated output of one processing run. The lookup methods lock a single static mutex, so
 * lookups on different instances also wait for each other. Direct writes to the public fields do
 * not take that lock.
 */
@SuppressWarnings("unused")
public class DocumentReaderResults implements Cloneable{
    private final static Object mutex = new Object();

    @Nullable public DocumentReaderGraphicResult graphicResult = null;
    @Nullable public DocumentReaderTextResult textResult = null;
    @Nullable public ElementPosition documentPosition = null;
    @Nullable public ElementPosition barcodePosition = null;
    @Nullable public ElementPosition mrzPosition = null;
    @Nullable public ImageQualityGroup imageQuality = null;
    @NonNull public List<DocumentReaderDocumentType> documentType = new ArrayList<>();
    @Nullable public DocumentReaderJsonResult jsonResult = null;
    @Nullable public DocumentReaderNotification documentReaderNotification = null;
    /**
     * These defaults apply to instances built with new. When the keys are absent, fromJson sets
     * chipPage to -1, morePagesAvailable to 0 and rfidResult to 0 instead.
     */
    public int overallResult = 2;
    public int rfidResult = 1;
    public int processingFinishedStatus;
    public int chipPage = 1;
    public int morePagesAvailable = -1;
    public @Nullable RFIDSessionData rfidSessionData;
    public boolean highResolution;
    public @Nullable DocumentReaderAuthenticityResult authenticityResult;
    public @Nullable DocumentReaderBarcodeResult barcodeResult;
    public int elapsedTime = 0;
    public int elapsedTimeRFID = 0;

    /**
     * Returns a text field value for a given fieldType, LCID and source.<br>
     * The returned value is obtained according to the following rules:<br>
     * 1. Selects a text field with the fieldType value<br>
     * 2. Prefers a text field with the fieldType value and the correct lcid value<br>
     * 3. Selects a value with the source type; if source is -1, searches by source types 3 -> 18 -> 17<br>
     *
     * @param fieldType   Field type.
     * @param lcid        LCID of a text field.
     * @param source      Source type.
     * @param isWriteZone If true, returns the original value of the found value.
     * @return A text value. NULL, if:<br>
     * <b>textResult</b> is NULL or empty,<br>
     * a text field with the <b>fieldType</b> value is missed,<br>
     * a value with <b>source</b> type is missed<br>
     */
    public String getTextFieldValueByType(final int fieldType, final int lcid, final int source, final boolean isWriteZone) {
        // lcid only orders the candidates: if no field of the type has that lcid, the first field
        // of the type is used. A source of -1 tries 3, then 18, then 17. Source 102, which
        // DocumentReaderTextField.value() prefers, is never reached on this path.
        synchronized (mutex) {
            if (textResult != null) {
                DocumentReaderTextField tf = findByTypeAndLcid(fieldType, lcid);
                if (tf != null) {
                    DocumentReaderValue val = findBySource(tf, source);
                    if (val != null) {
                        return isWriteZone ? val.originalValue : val.value;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Returns a text field value for a given fieldType, LCID and source.<br>
     *
     * @param fieldType Field type.
     * @param lcid      LCID of a text field.
     * @param source    Source type.
     * @return A text value. NULL, if:<br>
     * <b>textResult</b> is NULL or empty,<br>
     * a text field with the <b>fieldType</b> value is missed,<br>
     * a value with <b>source</b> type is missed<br>
     * @see DocumentReaderResults#getTextFieldValueByType(int, int, int, boolean) getTextFieldValueByType(int fieldType, int lcid, int source, boolean isWriteZone)
     */
    public String getTextFieldValueByType(final int fieldType, final int lcid, final int source) {
        return getTextFieldValueByType(fieldType, lcid, source, false);
    }

    /**
     * Returns a text field value for a given fieldType and LCID.<br>
     * The returned value is obtained according to the following rules:<br>
     * 1. Selects a text field with the fieldType value and the correct lcid value<br>
     * 2. Selects a value searching by source types 3 -> 18 -> 17<br>
     *
     * @param fieldType Field type.
     * @param lcid      LCID of a text field.
     * @return A text value. NULL, if:<br>
     * <b>textResult</b> is NULL or empty,<br>
     * a text field with the <b>fieldType</b> value is missed,<br>
     * a value with any of the searched source types is missed<br>
     * @see DocumentReaderResults#getTextFieldValueByType(int, int, int, boolean) getTextFieldValueByType(int fieldType, int lcid, int source, boolean isWriteZone)
     */
    public String getTextFieldValueByType(final int fieldType, final int lcid) {
        // -1 is the marker that makes findBySource walk the 3 -> 18 -> 17 fallback.
        return getTextFieldValueByType(fieldType, lcid, -1);
    }

    /**
     * Returns a text field value for a given fieldType.<br>
     * The returned value is obtained according to the following rules<br>
     * 1. Selects a text field with the fieldType value<br>
     * 2. Selects a value searching by source types 3 -> 18 -> 17<br>
     *
     * @param fieldType Field type.
     * @return A text value. NULL, if:<br>
     * <b>textResult</b> is NULL or empty,<br>
     * a text field with the <b>fieldType</b> value is missed,<br>
     * a value with any of the searched source types is missed<br>
     * @see DocumentReaderResults#getTextFieldValueByType(int, int, int, boolean) getTextFieldValueByType(int fieldType, int lcid, int source, boolean isWriteZone)
     */
    public String getTextFieldValueByType(final int fieldType) {
        // lcid 0 prefers fields with lcid 0. That is also what DocumentReaderTextField.fromJson
        // stores when a field has no "lcid" key.
        return getTextFieldValueByType(fieldType, 0);
    }

    /**
     * Returns a text field value for a given fieldType and source.<br>
     * The returned value is obtained according to the following rules<br>
     * 1. Selects a text field with the <b>fieldType</b> value<br>
     * 2. Selects a value with the correct <b>source</b> value<br>
     *
     * @param fieldType Field type.
     * @param source    Source type.
     * @return A text value. NULL, if:<br>
     * <b>textResult</b> is NULL or empty,<br>
     * a text field with the <b>fieldType</b> value is missed,<br>
     * a value with <b>source</b> type is missed<br>
     * @see DocumentReaderResults#getTextFieldValueByType(int, int, int, boolean) getTextFieldValueByType(int fieldType, int lcid, int source, boolean isWriteZone)
     */
    public String getTextFieldValueByTypeAndSource(final int fieldType, final int source) {
        return getTextFieldValueByType(fieldType, 0, source);
    }

    /**
     * Returns a text field value for a given fieldType and source.<br>
     * The returned value is obtained according to the following rules:<br>
     * 1. Selects a text field with the <b>fieldType</b> value<br>
     * 2. Selects a value with the correct <b>source</b> value<br>
     *
     * @param fieldType   Field type.
     * @param source      Source type.
     * @param isWriteZone If true, returns the original value of the found value.
     * @return A text value. NULL, if:<br>
     * <b>textResult</b> is NULL or empty,<br>
     * a text field with the <b>fieldType</b> value is missed,<br>
     * a value with <b>source</b> type is missed<br>
     * @see DocumentReaderResults#getTextFieldValueByType(int, int, int, boolean) getTextFieldValueByType(int fieldType, int lcid, int source, boolean isWriteZone)
     */
    public String getTextFieldValueByTypeAndSource(final int fieldType, final int source, final boolean isWriteZone) {
        return getTextFieldValueByType(fieldType, 0, source, isWriteZone);
    }

    /**
     * Returns a text field for a given fieldType.<br>
     * The returned field is obtained according to the following rules:<br>
     * 1. Selects a text field with the <b>fieldType</b> value<br>
     * 2. Prefers a text field with the <b>fieldType</b> value and the <b>lcid</b> value 0<br>
     *
     * @param fieldType Field type.
     * @return A DocumentReaderTextField. NULL, if:<br>
     * <b>textResult</b> is NULL or empty,<br>
     * a text field with the <b>fieldType</b> value is missed,<br>
     */
    public DocumentReaderTextField getTextFieldByType(final int fieldType) {
        return getTextFieldByType(fieldType, 0);
    }

    /**
     * Returns a text field for a given fieldType and LCID.<br>
     * The returned field is obtained according to the following rules:<br>
     * 1. Selects a text field with the <b>fieldType</b> value<br>
     * 2. Prefers a text field with the <b>fieldType</b> value and the correct <b>lcid</b> value<br>
     *
     * @param fieldType Field type.
     * @param lcid      LCID of a text field.
     * @return A DocumentReaderTextField. NULL, if:<br>
     * <b>textResult</b> is NULL or empty,<br>
     * a text field with the <b>fieldType</b> value is missed,<br>
     */
    public DocumentReaderTextField getTextFieldByType(final int fieldType, final int lcid) {
        // Unlike the value and status getters, this path does not take the mutex.
        return findByTypeAndLcid(fieldType, lcid);
    }

    /**
     * Returns a text field status for a given fieldType and LCID.<br>
     * The check of the field is performed according to the following rules:<br>
     * 1. Selects a text field with the <b>fieldType</b> value<br>
     * 2. Prefers a text field with the <b>fieldType</b> value and the correct <b>lcid</b> value<br>
     *
     * @param fieldType Field type.
     * @param lcid      LCID of a text field.
     * @return a status of the found text field<br>
     * <b>2</b> - if:<br>
     * <br> - <b>textResult</b> is NULL or empty<br>
     * <br> - a field with the <b>fieldType</b> value is missed<br>
     */
    public int getTextFieldStatusByType(final int fieldType, final int lcid) {
        synchronized (mutex) {
            // 2 is returned both when textResult is null and when no field of the type exists. A
            // found field's status is returned unchanged.
            int ret = 2;
            if (textResult != null) {
                DocumentReaderTextField tf = findByTypeAndLcid(fieldType, lcid);
                if (tf != null) {
                    ret = tf.status;
                }
            }
            return ret;
        }
    }

    /**
     * Returns a text field status for a given fieldType.<br>
     * The check of the field is performed according to the following rules:<br>
     * 1. Selects a text field with the <b>fieldType</b> value<br>
     *
     * @param fieldType Field type.
     * @return a status of the found text field<br>
     * <b>2</b> - if:<br>
     * <br> - <b>textResult</b> is NULL or empty<br>
     * <br> - a field with the <b>fieldType</b> value is missed<br>
     */
    public int getTextFieldStatusByType(final int fieldType) {
        return getTextFieldStatusByType(fieldType, 0);
    }

    /**
     * Returns a graphic field for a given fieldType and source type.<br>
     * The check of the field is performed according to the following rules:<br>
     * 1. Selects a graphic field with the <b>fieldType</b> value<br>
     * 2. Selects a graphic field with the <b>fieldType</b> value and the <b>sourceType</b> type<br>
     *
     * @param fieldType  Field type.
     * @param sourceType Source type.
     * @return A DocumentReaderGraphicField. NULL, if:<br>
     * <br> - <b>graphicResult</b> is NULL or empty<br>
     * <br> - a field with the <b>fieldType</b> value is missed<br>
     */
    public DocumentReaderGraphicField getGraphicFieldByType(final int fieldType, final int sourceType) {
        // pageIndex -1 means any page.
        return getGraphicFieldByType(fieldType, sourceType, -1);
    }

    /**
     * Returns a graphic field for a given fieldType, source type and pageIndex.<br>
     * The check of the field is performed according to the following rules:<br>
     * 1. Selects a graphic field with the <b>fieldType</b> value and the correct <b>pageIndex</b> value<br>
     * 2. Selects a graphic field with the <b>fieldType</b> value, the correct <b>pageIndex</b> value and the
     * <b>sourceType</b> type<br>
     *
     * @param fieldType  Field type.
     * @param sourceType Source type.
     * @param pageIndex  Page index.
     * @return A DocumentReaderGraphicField. NULL, if:<br>
     * <br> - <b>graphicResult</b> is NULL or empty<br>
     * <br> - a field with the <b>fieldType</b> value is missed<br>
     */
    public DocumentReaderGraphicField getGraphicFieldByType(final int fieldType, final int sourceType, final int pageIndex) {
        // light 0 means any light. There is no way to select only the fields whose light is 0.
        return getGraphicFieldByType(fieldType, sourceType, pageIndex, 0);
    }

    /**
     * Returns a DocumentReaderGraphicField for a given type, source type, page index and illumination source.<br>
     * The check of the field is performed according to the following rules:<br>
     * 1. Selects a graphic field with the <b>fieldType</b> value and the correct <b>pageIndex</b> value<br>
     * 2. Selects a graphic field with the <b>fieldType</b> value, the correct <b>pageIndex</b> value and the
     * <b>sourceType</b> type<br>
     * 3. Selects a graphic field with the <b>fieldType</b> value, the correct <b>pageIndex</b> value, the
     * <b>sourceType</b> type and the correct <b>light</b> value<br>
     *
     * @param fieldType  Field type.
     * @param sourceType Source type.
     * @param pageIndex  Page index.
     * @param light      Illumination source.
     * @return A DocumentReaderGraphicField. NULL, if:<br>
     * <br> - <b>graphicResult</b> is NULL or empty<br>
     * <br> - a field with the <b>fieldType</b> value is missed<br>
     */
    public DocumentReaderGraphicField getGraphicFieldByType(final int fieldType, final int sourceType,
                                                            final int pageIndex, final int light) {
        // The filters narrow the list in a fixed order: type and page first, then source (skipped
        // for -1), then light (skipped for 0). The first survivor in graphicResult.fields order is
        // returned. For example, fields [A: page 1, B: page 0] of the same type with pageIndex -1
        // yield A. There is no fallback: if the source or light filter removes every candidate,
        // null is returned even though fields of the type exist.
        synchronized (mutex) {
            DocumentReaderGraphicField ret = null;
            if (graphicResult != null) {
                ArrayList<DocumentReaderGraphicField> li = new ArrayList<>();

                for (DocumentReaderGraphicField f : graphicResult.fields) {
                    if (f.fieldType == fieldType) {
                        if (pageIndex == -1 || f.pageIndex == pageIndex) {
                            li.add(f);
                        }
                    }
                }

                if (sourceType != -1) {
                    ListIterator<DocumentReaderGraphicField> iter = li.listIterator();
                    while (iter.hasNext()) {
                        if (iter.next().sourceType != sourceType) {
                            iter.remove();
                        }
                    }
                }

                if (light != 0) {
                    ListIterator<DocumentReaderGraphicField> iter = li.listIterator();
                    while (iter.hasNext()) {
                        if (iter.next().light != light) {
                            iter.remove();
                        }
                    }
                }

                if (li.size() > 0) {
                    ret = li.get(0);
                }
            }
            return ret;
        }
    }

    /**
     * Returns a graphic field image for a given fieldType, source type, pageIndex and illumination source.<br>
     * The check of the field is performed according to the following rules:<br>
     * 1. Selects a graphic field with the <b>fieldType</b> value and the correct <b>pageIndex</b> value<br>
     * 2. Selects a graphic field with the <b>fieldType</b> value, the correct <b>pageIndex</b> value and the
     * <b>sourceType</b> type<br>
     * 3. Selects a graphic field with the <b>fieldType</b> value, the correct <b>pageIndex</b> value, the
     * <b>sourceType</b> type and the correct <b>light</b> value<br>
     *
     * @param fieldType  Field type.
     * @param sourceType Source type.
     * @param pageIndex  Page index.
     * @param light      Illumination source.
     * @return An image Bitmap. NULL, if:<br>
     * <br> - <b>graphicResult</b> is NULL or empty<br>
     * <br> - a graphic field with the <b>fieldType</b> value is missed<br>
     * <br> - a bitmap graphic field is missed in a <b>graphicResult</b><br>
     */
    public Bitmap getGraphicFieldImageByType(final int fieldType, final int sourceType, final int pageIndex, final int light) {
        // The lookup holds the mutex; getBitmap runs after the lock is released.
        DocumentReaderGraphicField gf = getGraphicFieldByType(fieldType, sourceType, pageIndex, light);
        if (gf != null) {
            return gf.getBitmap();
        }
        return null;
    }

    /**
     * Returns a graphic field image for a given fieldType, source type and pageIndex.<br>
     * The check of the field is performed according to the following rules:<br>
     * 1. Selects a graphic field with the <b>fieldType</b> value and the correct <b>pageIndex</b> value<br>
     * 2. Selects a graphic field with the <b>fieldType</b> value, the correct <b>pageIndex</b> value and the
     * <b>sourceType</b> type<br>
     *
     * @param fieldType  Field type.
     * @param sourceType Source type.
     * @param pageIndex  Page index.
     * @return An image Bitmap. NULL, if:<br>
     * <br> - <b>graphicResult</b> is NULL or empty<br>
     * <br> - a graphic field with the <b>fieldType</b> value is missed<br>
     * <br> - a bitmap graphic field is missed in a <b>graphicResult</b><br>
     * @see DocumentReaderResults#getGraphicFieldImageByType(int, int, int, int) getGraphicFieldImageByType(int fieldType, int sourceType, int pageIndex, int light)
     */
    public Bitmap getGraphicFieldImageByType(final int fieldType, final int sourceType,
                                             final int pageIndex) {
        return getGraphicFieldImageByType(fieldType, sourceType, pageIndex, 0);
    }

    /**
     * Returns a graphic field image for a given fieldType and source type.<br>
     * The check of the field is performed according to the following rules:<br>
     * 1. Selects a graphic field with the <b>fieldType</b> value<br>
     * 2. Selects a graphic field with the <b>fieldType</b> value and the <b>sourceType</b> type;<br>
     *
     * @param fieldType  Field type.
     * @param sourceType Source type.
     * @return An image Bitmap. NULL, if:<br>
     * <br> - <b>graphicResult</b> is NULL or empty<br>
     * <br> - a graphic field with the <b>fieldType</b> value is missed<br>
     * <br> - a bitmap graphic field is missed in a <b>graphicResult</b><br>
     * @see DocumentReaderResults#getGraphicFieldImageByType(int, int, int, int) getGraphicFieldImageByType(int fieldType, int sourceType, int pageIndex, int light)
     */
    public Bitmap getGraphicFieldImageByType(final int fieldType, final int sourceType) {
        return getGraphicFieldImageByType(fieldType, sourceType, -1);
    }

    /**
     * Returns a graphic field image for a given field type<br>
     * The check of the field is performed according to the following rules:<br>
     * 1. Selects a graphic field with the <b>fieldType</b> value<br>
     *
     * @param fieldType Field type.
     * @return An image Bitmap. NULL, if:<br>
     * <br> - <b>graphicResult</b> is NULL or empty<br>
     * <br> - a graphic field with the <b>fieldType</b> value is missed<br>
     * <br> - a bitmap graphic field is missed in a <b>graphicResult</b><br>
     * @see DocumentReaderResults#getGraphicFieldImageByType(int, int, int, int) getGraphicFieldImageByType(int fieldType, int sourceType, int pageIndex, int light)
     */
    public Bitmap getGraphicFieldImageByType(final int fieldType) {
        return getGraphicFieldImageByType(fieldType, -1, -1);
    }

    /**
     * Returns an image quality check result for a given check type and feature type.<br>
     * If <b>featureType</b> is -1, returns 0 as soon as any check of the type has result 0,
     * otherwise 1 if any check of the type has result 1.
     *
     * @param qualityCheckType Quality check type.
     * @param featureType      Feature type.
     * @return Quality check result value.<br>
     * <b>2</b> - if:<br>
     * <br> - <b>imageQuality</b> is NULL or empty<br>
     * <br> - no matching check is found<br>
     */
    public int getQualityResult(final int qualityCheckType, final int featureType) {
        // With featureType -1, the checks of the type are folded: any 0 wins at once, otherwise 1
        // if any check has 1, otherwise 2. Other values are ignored, so results [1, 2, 0] give 0,
        // [1, 2] give 1 and [2] gives 2. With a concrete featureType, the first matching check's
        // result is returned as it is.
        synchronized (mutex) {
            if (imageQuality != null && imageQuality.imageQualityList != null) {
                int res = 2;

                // The loop variable shadows the imageQuality field; inside the loop the name means
                // the list element.
                for (ImageQuality imageQuality : imageQuality.imageQualityList) {
                    if (imageQuality.type == qualityCheckType) {
                        if (featureType == -1) {
                            if (imageQuality.result == 0) {
                                return 0;
                            } else if (imageQuality.result == 1) {
                                res = imageQuality.result;
                            }
                        } else if (imageQuality.featureType == featureType) {
                            return imageQuality.result;
                        }
                    }
                }

                // res only changes in the featureType -1 branch. An unmatched concrete feature
                // type therefore yields 2 here.
                return res;
            }
            return 2;
        }
    }

    /**
     * Returns an image quality check result for a given check type over all feature types.
     *
     * @param qualityCheckType Quality check type.
     * @return Quality check result value.<br>
     * <b>2</b> - if:<br>
     * <br> - <b>imageQuality</b> is NULL or empty<br>
     * <br> - no matching check is found<br>
     */
    public int getQualityResult(final int qualityCheckType) {
        return getQualityResult(qualityCheckType, -1);
    }

    /**
     * super.clone() is shallow: the copy shares every nested result object and list with this one,
     * so clear() on either empties both. Since the class implements Cloneable, the catch is not
     * expected to run.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            RegulaLog.d(e);
        }
        return null;
    }

    /**
     * Collects every text field of the type, then returns the one with a matching lcid or, failing
     * that, the first collected. With fields of the type carrying lcids [5, 0], lcid 0 returns the
     * second and lcid 7 the first. This method takes no lock itself.
     */
    private DocumentReaderTextField findByTypeAndLcid(final int fieldType, final int lcid) {
        ArrayList<DocumentReaderTextField> fields = new ArrayList<>();

        if ((textResult != null) && (textResult.fields != null))
            for (DocumentReaderTextField f : textResult.fields) {
                if (f.fieldType == fieldType) {
                    fields.add(f);
                }
            }

        if (fields.size() > 0) {
            for (DocumentReaderTextField f : fields) {
                if (f.lcid == lcid) {
                    return f;
                }
            }
            return fields.get(0);
        } else {
            return null;
        }
    }

    private DocumentReaderValue findBySource(DocumentReaderTextField tf, int source) {
        // Any value other than -1 is matched exactly against tf.values, and the first entry with
        // that source wins.
        if (source == -1) {
            // no source given: try source types 3, 18 and 17 in that order
            DocumentReaderValue res = findBySource(tf, 3);
            if (res != null) {
                return res;
            }
            res = findBySource(tf, 18);
            if (res != null) {
                return res;
            }
            res = findBySource(tf, 17);
            if (res != null) {
                return res;
            }
            return null;
        } else {
            // tf.values is declared non-null, so it is scanned without a check.
            for (DocumentReaderValue v : tf.values) {
                if (v.sourceType == source) {
                    return v;
                }
            }
            return null;
        }
    }

    /**
     * Converts a JSON string into a DocumentReaderResults object
     *
     * @return A DocumentReaderResults object or null if json is invalid
     */
    public static @Nullable
    DocumentReaderResults fromJson(String json) {
        // Null, empty or malformed text all yield null; parse errors are only logged.
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return fromJson(new JSONObject(json));
        } catch (Exception e) {
            RegulaLog.d(e);
        }
        return null;
    }

    /**
     * Converts a JSONObject into a DocumentReaderResults object
     *
     * @return A DocumentReaderResults object or null if jsonObject is null
     */
    public static @Nullable
    DocumentReaderResults fromJson(JSONObject jsonObject) {
        // Missing keys fall back to defaults rather than failing. Nested parts come from
        // optJSONObject, which passes null for a missing key or a non-object value. overallResult
        // is read as stored, while toJson writes the value recomputed by getOverallResult().
        if (jsonObject == null)
            return null;

        DocumentReaderResults results = new DocumentReaderResults();
        // -1 when "ChipPage" is absent, unlike the field default of 1.
        results.chipPage = jsonObject.optInt("ChipPage", -1);
        results.overallResult = jsonObject.optInt("OverallResult", 2);
        results.processingFinishedStatus = jsonObject.optInt("ProcessingFinished", 0);
        // optInt without a fallback gives 0 for a missing key, not the field default of -1. The
        // same holds for "RfidResult" below.
        results.morePagesAvailable = jsonObject.optInt("MorePagesAvailable");
        results.rfidResult = jsonObject.optInt("RfidResult");
        results.highResolution = jsonObject.optBoolean("HighResolution");
        results.graphicResult = DocumentReaderGraphicResult.fromJson(jsonObject.optJSONObject("GraphicResult"));
        results.textResult = DocumentReaderTextResult.fromJson(jsonObject.optJSONObject("TextResult"));
        results.documentPosition = ElementPosition.fromJson(jsonObject.optJSONObject("DocumentPosition"));
        results.barcodePosition = ElementPosition.fromJson(jsonObject.optJSONObject("BarcodePosition"));
        results.mrzPosition = ElementPosition.fromJson(jsonObject.optJSONObject("MrzPosition"));
        results.imageQuality = ImageQualityGroup.fromJson(jsonObject.optJSONObject("ImageQuality"));

        // Entries that are not objects, or for which DocumentReaderDocumentType.fromJson returns
        // null, are skipped. The list can then be shorter than the array, so indices do not line
        // up.
        JSONArray jsonArray = jsonObject.optJSONArray("DocumentType");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                DocumentReaderDocumentType type = DocumentReaderDocumentType.fromJson(jsonArray.optJSONObject(i));
                if (type != null) {
                    results.documentType.add(type);
                }
            }
        }
        results.jsonResult = DocumentReaderJsonResult.fromJson(jsonObject.optJSONObject("JsonResult"));
        results.rfidSessionData = RFIDSessionData.fromJson(jsonObject.optJSONObject("RfidSessionData"));
        results.authenticityResult = DocumentReaderAuthenticityResult.fromJson(jsonObject.optJSONObject("AuthenticityResult"));
        results.barcodeResult = DocumentReaderBarcodeResult.fromJson(jsonObject.optJSONObject("BarcodeResult"));
        // These two keys are lower camel case, unlike the rest. toJson writes the same names, so
        // both places must change together.
        results.elapsedTime = jsonObject.optInt("elapsedTime", 0);
        results.elapsedTimeRFID = jsonObject.optInt("elapsedTimeRFID", 0);
        return results;
    }

    /**
     * Converts DocumentReaderResults into a JSON string
     */
    public @Nullable
    String toJson() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("ChipPage", this.chipPage);
            // Written from getOverallResult(), not the overallResult field. A fromJson/toJson
            // round trip can therefore replace the stored value with the computed one.
            obj.put("OverallResult", this.getOverallResult());
            obj.put("ProcessingFinished", this.processingFinishedStatus);
            obj.put("MorePagesAvailable", this.morePagesAvailable);
            obj.put("RfidResult", this.rfidResult);
            obj.put("HighResolution", this.highResolution);
            obj.put("elapsedTime", this.elapsedTime);
            obj.put("elapsedTimeRFID", this.elapsedTimeRFID);
            // Each part goes through its own toJson string and is parsed back into an object, so
            // it nests as JSON rather than as a quoted string. A null string omits the key. Text
            // that fails to parse throws to the outer catch, and the whole method returns null.
            if (this.graphicResult != null) {
                String s = this.graphicResult.toJson();
                if (s != null) {
                    obj.put("GraphicResult", new JSONObject(s));
                }
            }
            if (this.textResult != null) {
                String s = this.textResult.toJson();
                if (s != null) {
                    obj.put("TextResult", new JSONObject(s));
                }
            }
            if (this.documentPosition != null) {
                String s = this.documentPosition.toJson();
                if (s != null) {
                    obj.put("DocumentPosition", new JSONObject(s));
                }
            }
            if (this.barcodePosition != null) {
                String s = this.barcodePosition.toJson();
                if (s != null) {
                    obj.put("BarcodePosition", new JSONObject(s));
                }
            }
            if (this.mrzPosition != null) {
                String s = this.mrzPosition.toJson();
                if (s != null) {
                    obj.put("MrzPosition", new JSONObject(s));
                }
            }
            if (this.imageQuality != null) {
                String s = this.imageQuality.toJson();
                if (s != null) {
                    obj.put("ImageQuality", new JSONObject(s));
                }
            }
            // An empty list writes no "DocumentType" key. fromJson then leaves the list empty, so
            // the round trip still matches.
            if (this.documentType != null && this.documentType.size() > 0) {
                JSONArray array = new JSONArray();
                for (DocumentReaderDocumentType type : this.documentType) {
                    if (type == null) {
                        continue;
                    }
                    String s = type.toJson();
                    if (s != null) {
                        array.put(new JSONObject(s));
                    }
                }
                obj.put("DocumentType", array);
            }
            if (this.jsonResult != null) {
                String s = this.jsonResult.toJson();
                if (s != null) {
                    obj.put("JsonResult", new JSONObject(s));
                }
            }
            if (this.rfidSessionData != null) {
                String s = this.rfidSessionData.toJson();
                if (s != null) {
                    obj.put("RfidSessionData", new JSONObject(s));
                }
            }
            if (this.authenticityResult != null) {
                String s = this.authenticityResult.toJson();
                if (s != null) {
                    obj.put("AuthenticityResult", new JSONObject(s));
                }
            }
            if (this.barcodeResult != null) {
                String s = this.barcodeResult.toJson();
                if (s != null) {
                    obj.put("BarcodeResult", new JSONObject(s));
                }
            }

            return obj.toString();
        } catch (Exception e) {
            RegulaLog.d(e);
        }
        return null;
    }

    /**
     * Empties the lists in place; the container objects themselves stay. The positions,
     * documentType, authenticity and barcode results and all scalar fields are left as they are.
     * Lists shared with a clone are emptied there too, and the mutex is not taken.
     */
    public void clear() {
        if (graphicResult != null) {
            if (graphicResult.fields != null) {
                graphicResult.fields.clear();
            }
        }
        if (textResult != null) {
            if (textResult.fields != null) {
                textResult.fields.clear();
            }
        }
        if (imageQuality != null) {
            if (imageQuality.imageQualityList != null) {
                imageQuality.imageQualityList.clear();
            }
        }
        if (jsonResult != null) {
            if (jsonResult.results != null) {
                jsonResult.results.clear();
            }
        }
        if (rfidSessionData != null) {
            if (rfidSessionData.accessControls != null) {
                // Children are cleared before their parent list, since once the parent is cleared
                // they can no longer be reached from here.
                for (AccessControlProcedureType item : rfidSessionData.accessControls) {
                    if (item.notifications != null) {
                        item.notifications.clear();
                    }
                }
                rfidSessionData.accessControls.clear();
            }
            if (rfidSessionData.applications != null) {
                for (Application application : rfidSessionData.applications) {
                    if (application.files != null) {
                        for (File file : application.files) {
                            if (file.docFieldsGraphics != null) {
                                file.docFieldsGraphics.clear();
                            }
                            if (file.docFieldsOriginals != null) {
                                file.docFieldsOriginals.clear();
                            }
                            if (file.docFieldsText != null) {
                                file.docFieldsText.clear();
                            }
                            if (file.notifications != null) {
                                file.notifications.clear();
                            }
                        }
                        application.files.clear();
                    }
                }
                rfidSessionData.applications.clear();
            }
            if (rfidSessionData.securityObjects != null) {
                for (SecurityObject securityObject : rfidSessionData.securityObjects) {
                    if (securityObject.notifications != null) {
                        securityObject.notifications.clear();
                    }
                    if (securityObject.signerInfos != null) {
                        for (SignerInfo signerInfo : securityObject.signerInfos) {
                            {
                                if (signerInfo.issuer != null) {
                                    if (signerInfo.issuer.attributes != null) {
                                        signerInfo.issuer.attributes.clear();
                                    }
                                }
                                if (signerInfo.signedAttributes != null) {
                                    signerInfo.signedAttributes.clear();
                                }
                                if (signerInfo.certificateChain != null) {
                                    for (CertificateChain certificateChain : signerInfo.certificateChain) {
                                        if (certificateChain.extensions != null) {
                                            certificateChain.extensions.clear();
                                        }
                                        if (certificateChain.issuer != null) {
                                            if (certificateChain.issuer.attributes != null) {
                                                certificateChain.issuer.attributes.clear();
                                            }
                                        }
                                        if (certificateChain.notifications != null) {
                                            certificateChain.notifications.clear();
                                        }

                                        if (certificateChain.subject != null) {
                                            if (certificateChain.subject.attributes != null) {
                                                certificateChain.subject.attributes.clear();
                                            }
                                        }
                                    }
                                    signerInfo.certificateChain.clear();
                                }
                                if (signerInfo.notifications != null) {
                                    signerInfo.notifications.clear();
                                }
                            }
                        }
                        securityObject.signerInfos.clear();
                    }
                }
                rfidSessionData.securityObjects.clear();
            }

        }
    }

    /**
     * Computed afresh on every call from the parts present, not from the overallResult field.
     * Starts at 2 and folds in, in this order, the text status, the authenticity status and the
     * RFID session overall status through DocReaderStatusVerifier. A missing part leaves the
     * running value unchanged, and no lock is taken.
     */
    public int getOverallResult() {

        int result = 2;
        if (textResult != null) {
            result = DocReaderStatusVerifier.verifyResultStatus(textResult.status, 2);
        }

        if (authenticityResult != null) {
            result = DocReaderStatusVerifier.verifyResultStatus(authenticityResult.getStatus(), result);
        }
        if (rfidSessionData != null) {
            if(rfidSessionData.sessionDataStatus != null) {
                result = DocReaderStatusVerifier.verifyResultStatus(rfidSessionData.sessionDataStatus.overallStatus, result);
            }
        }

        return result;
    }
}
