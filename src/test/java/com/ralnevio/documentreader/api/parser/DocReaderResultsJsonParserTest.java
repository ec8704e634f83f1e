/*
 * Feeds hand-built core replies to DocReaderResultsJsonParser.parseCoreResults and checks the map
 * it returns: an action, and a DocumentReaderResults when the reply holds a container list. Small
 * builders assemble text containers and whole replies, so each test names only the containers it
 * needs. Parsed results are checked directly and again after a toJson/fromJson round trip, so both
 * the parser and the serialization have to keep each field. Other tests cover how cross-check
 * matrices turn into per-source validity and comparisons. They also cover how value, field, text,
 * authenticity and overall statuses combine, and which replies give an action only.
 */
package com.ralnevio.documentreader.api.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.ralnevio.documentreader.api.results.BarcodeData;
import com.ralnevio.documentreader.api.results.DocumentReaderBarcodeField;
import com.ralnevio.documentreader.api.results.DocumentReaderGraphicField;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;
import com.ralnevio.documentreader.api.results.DocumentReaderTextField;
import com.ralnevio.documentreader.api.results.DocumentReaderValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DocReaderResultsJsonParserTest {

    private static final String MRZ = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<";

    /**
     * Fails unless the reply's action matches, then returns the results, which may be null.
     */
    private static DocumentReaderResults parse(String reply, int action) {
        Map<String, Object> map = DocReaderResultsJsonParser.parseCoreResults(reply);
        assertEquals(action, map.get("action"));
        return (DocumentReaderResults) map.get("docReaderResults");
    }

    /**
     * NO_WRAP keeps the Base64 free of line breaks, which would break the JSON string it is pasted
     * into.
     */
    private static String png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** A text container (3 MRZ, 17 visual) holding one field. */
    private static String text(int resultType, int fieldType, String value, String extra) {
        // extra goes inside the field object right after Buf_Text, so a non-empty extra must start
        // with a comma.
        return "{\"result_type\":" + resultType + ",\"light\":6,\"page_idx\":0,\"DocVisualExtendedInfo\":{\"pArrayFields\":[{"
                + "\"wFieldType\":" + fieldType + ",\"wLCID\":0,\"Buf_Text\":\"" + value + "\"" + extra + "}]}}";
    }

    private static String reply(String... containers) {
        // Every reply built here is finished with white light only, lightType [6], which the
        // parser answers with action 1.
        return "{\"ProcessingFinished\":1,\"lightType\":[6],\"ContainerList\":{\"List\":[" + String.join(",", containers) + "]}}";
    }

    @Test
    public void coreReplyParsesIntoResultsThatSurviveJson() {
        Context context = RuntimeEnvironment.getApplication();
        // ProcessingFinished 2 still yields action 1, as the parse call below requires.
        String reply = "{\"ProcessingFinished\":2,\"ChipPage\":1,\"morePagesAvailable\":1,\"resultRfid\":1,"
                + "\"resolutionType\":1,\"elapsedTime\":42,\"lightType\":[6],\"ContainerList\":{\"List\":["
                + text(3, 8, "ERIKSSON", ",\"Validity\":1,\"FieldRect\":{\"left\":1,\"top\":2,\"right\":30,\"bottom\":10},"
                        + "\"StringsResult\":[{\"StringResult\":[{\"ListOfCandidates\":[{\"SymbolProbability\":97}]},"
                        + "{\"ListOfCandidates\":[{\"SymbolProbability\":88}]}]}]") + ","
                + text(3, 51, MRZ, "") + ","
                + "{\"result_type\":5,\"light\":6,\"page_idx\":0,\"DocBarCodeInfo\":{\"pArrayFields\":[{\"bcType_DECODE\":5,"
                + "\"bcCodeResult\":0,\"bcPDF417INFO\":{\"bcErrorLevel\":3,\"bcColumn\":10,\"bcRow\":20},"
                + "\"bcDataModule\":[{\"mData\":\"" + Base64.encodeToString("PDF417 DATA".getBytes(), Base64.NO_WRAP) + "\"}]}]}},"
                + "{\"result_type\":85,\"light\":6,\"page_idx\":1,\"DocumentPosition\":{\"width\":400,\"height\":250,"
                + "\"docFormat\":2,\"objArea\":80,\"objIntAngleDev\":3,\"center\":{\"x\":200,\"y\":125},"
                + "\"leftTop\":{\"x\":0,\"y\":0},\"rightBottom\":{\"x\":400,\"y\":250}}},"
                + "{\"result_type\":6,\"light\":6,\"page_idx\":0,\"DocGraphicsInfo\":{\"pArrayFields\":[{\"FieldType\":201,"
                + "\"image\":{\"format\":\"png\",\"image\":\"" + png(5, 3) + "\"},"
                + "\"FieldRect\":{\"left\":10,\"top\":20,\"right\":60,\"bottom\":80}}]}}]}}";
        DocumentReaderResults parsed = parse(reply, 1);
        // The loop runs every assertion on both the parsed results and their JSON copy, so any
        // field toJson drops fails the copy.
        DocumentReaderResults copy = DocumentReaderResults.fromJson(parsed.toJson());

        for (DocumentReaderResults results : new DocumentReaderResults[]{parsed, copy}) {
            assertEquals("ERIKSSON", results.getTextFieldValueByType(8));
            assertEquals(MRZ, results.getTextFieldValueByType(51));
            assertEquals(2, results.textResult.fields.size());
            // Fields keep their container order: surname first, MRZ line (type 51) second.
            assertEquals(51, results.textResult.fields.get(1).fieldType);
            DocumentReaderValue surname = results.getTextFieldByType(8).values.get(0);
            assertEquals(3, surname.sourceType);
            // Of the two symbol probabilities, 97 and 88, the value keeps 88.
            assertEquals(88, surname.probability);
            assertEquals(30, surname.boundRect.right);
            // With validity 1 and no cross-check container, the text result status is 2.
            assertEquals(2, results.textResult.status);

            DocumentReaderBarcodeField barcode = results.barcodeResult.fields.get(0);
            assertEquals(5, barcode.barcodeType);
            assertEquals(3, barcode.pdf417Info.errorLevel);
            assertEquals(10, barcode.pdf417Info.columns);
            assertEquals(20, barcode.pdf417Info.rows);
            // mData is Base64 in the reply and is decoded back to the original bytes.
            assertArrayEquals("PDF417 DATA".getBytes(), barcode.data);

            assertEquals(400, results.documentPosition.width);
            assertEquals(250, results.documentPosition.height);
            assertEquals(2, results.documentPosition.docFormat);
            assertEquals(80, results.documentPosition.objArea);
            assertEquals(3, results.documentPosition.objIntAngleDev);
            assertEquals(200, results.documentPosition.center.x);
            assertEquals(250, results.documentPosition.rightBottom.y);
            // The page index comes from the container's page_idx of 1, not from the document
            // position object.
            assertEquals(1, results.documentPosition.pageIndex);

            // Graphic fields are looked up by field type and light, here 201 under light 6.
            DocumentReaderGraphicField portrait = results.getGraphicFieldByType(201, 6);
            assertEquals(60, portrait.getRect().right);
            assertEquals(80, portrait.getRect().bottom);
            Bitmap image = results.getGraphicFieldImageByType(201);
            assertEquals(5, image.getWidth());
            // The PNG is decoded to a 5 by 3 bitmap.
            assertEquals(3, image.getHeight());

            assertEquals(1, results.chipPage);
            assertEquals(1, results.morePagesAvailable);
            assertEquals(1, results.rfidResult);
            assertEquals(42, results.elapsedTime);
            // resolutionType 1 turns into highResolution true.
            assertTrue(results.highResolution);
            // All five containers are kept in jsonResult, whatever their type.
            assertEquals(5, results.jsonResult.results.size());
        }

        DocumentReaderTextField surname = parsed.getTextFieldByType(8);
        // Field and LCID names come from the context's resources, so they are checked on the
        // parsed results only.
        assertEquals("Surname", surname.getFieldName(context));
        assertEquals("Latin", surname.getLcidName(context));
        assertEquals("Portrait", parsed.getGraphicFieldByType(201, 6).getFieldName(context));
    }

    @Test
    public void aBarcodeWithoutCornersKeepsItsDataThroughJson() {
        BarcodeData barcode = new BarcodeData();
        barcode.data = "PDF417 DATA";
        barcode.type = "PDF417";
        barcode.corners = null;
        BarcodeData copy = BarcodeData.fromJson(barcode.toJson());
        assertEquals("PDF417 DATA", copy.data);
        assertEquals("PDF417", copy.type);
    }

    @Test
    public void crossCheckMatrixGivesEachSourceItsValidityAndComparisons() {
        // Matrix: validity of MRZ, RFID, visual, barcode, then MRZ-RFID, MRZ-visual, MRZ-barcode,
        // visual-RFID, visual-barcode, barcode-RFID.
        String crossCheck = "{\"result_type\":15,\"light\":6,\"page_idx\":0,\"ListVerifiedFields\":{\"pFieldMaps\":[{"
                + "\"wFieldType\":8,\"wLCID\":0,\"Field_MRZ\":\"ERIKSSON\",\"Field_Visual\":\"ERIKSSON\","
                + "\"Field_RFID\":\"ERIKSON\",\"Matrix\":[1,0,1,2,0,1,2,0,2,2]}]}}";
        // Two text containers (MRZ and visual) plus the cross-check; its RFID value becomes a
        // third value of field 8.
        DocumentReaderResults results = parse(reply(text(3, 8, "ERIKSSON", ""), text(17, 8, "ERIKSSON", ""), crossCheck), 1);

        DocumentReaderTextField field = results.getTextFieldByType(8);
        assertEquals(3, field.values.size());
        // field.value() is the MRZ value, source 3.
        assertEquals(3, field.value().sourceType);
        DocumentReaderValue mrz = field.values.get(0), visual = field.values.get(1), rfid = field.values.get(2);
        // Matrix worked: MRZ validity 1 is entry 0; MRZ-visual 1 is entry 5, stored under visual's
        // source 17; MRZ-barcode 2 is entry 6, under 18; MRZ-RFID 0 is entry 4, under 102.
        assertEquals(1, mrz.validity);
        assertEquals(Integer.valueOf(1), mrz.comparison.get(17));
        assertEquals(Integer.valueOf(2), mrz.comparison.get(18));
        assertEquals(Integer.valueOf(0), mrz.comparison.get(102));
        assertEquals(17, visual.sourceType);
        assertEquals(1, visual.validity);
        assertEquals(Integer.valueOf(1), visual.comparison.get(3));
        assertEquals(Integer.valueOf(0), visual.comparison.get(102));
        assertEquals(102, rfid.sourceType);
        assertEquals("ERIKSON", rfid.value);
        // The RFID value takes validity 0 from entry 1, and its comparisons from the MRZ-RFID and
        // visual-RFID entries, both 0.
        assertEquals(0, rfid.validity);
        assertEquals(Integer.valueOf(0), rfid.comparison.get(3));
        assertEquals(Integer.valueOf(0), rfid.comparison.get(17));
        assertEquals("ERIKSON", results.getTextFieldValueByTypeAndSource(8, 102));
        // A failed comparison sets the field status to 0, and that 0 carries up to the text status
        // and the overall result.
        assertEquals(0, field.status);
        assertEquals(0, results.textResult.status);
        assertEquals(0, results.overallResult);
    }

    @Test
    public void statusesFoldFromValuesToFieldsToTheOverallResult() {
        String agreeing = "{\"result_type\":15,\"light\":6,\"page_idx\":0,\"ListVerifiedFields\":{\"pFieldMaps\":[{"
                + "\"wFieldType\":8,\"wLCID\":0,\"Field_MRZ\":\"ERIKSSON\",\"Field_Visual\":\"ERIKSSON\","
                + "\"Matrix\":[1,2,1,2,2,1,2,2,2,2]}]}}";
        String[] fields = {text(3, 8, "ERIKSSON", ""), text(17, 8, "ERIKSSON", ""), text(3, 2, "L898902C3", ""), agreeing};
        DocumentReaderResults results = parse(reply(fields), 1);
        // Field 8, checked and agreeing, has status 1.
        assertEquals(1, results.getTextFieldStatusByType(8));
        // no cross-check: not checked
        assertEquals(2, results.getTextFieldStatusByType(2));
        // Statuses 1 and 2 combine into a text status of 1.
        assertEquals(1, results.textResult.status);
        assertEquals(1, results.overallResult);
        // Without a type 20 container there is no authenticity result.
        assertNull(results.authenticityResult);

        String passed = "{\"result_type\":20,\"page_idx\":0,\"AuthenticityCheckList\":{\"List\":[{\"type\":1,\"status\":1},{\"type\":2,\"status\":2}]}}";
        String failed = "{\"result_type\":20,\"page_idx\":1,\"AuthenticityCheckList\":{\"List\":[{\"type\":4,\"status\":0}]}}";
        String[] withChecks = {fields[0], fields[1], fields[2], fields[3], passed};
        results = parse(reply(withChecks), 1);
        // Checks with statuses 1 and 2 give authenticity 1, which leaves the overall result at 1.
        assertEquals(1, results.authenticityResult.getStatus());
        assertEquals(1, results.overallResult);

        withChecks[4] = passed + "," + failed;
        results = parse(reply(withChecks), 1);
        // Checks from both pages' containers are merged into one list of 3.
        assertEquals(3, results.authenticityResult.checks.size());
        assertEquals(0, results.authenticityResult.getStatus());
        assertEquals(0, results.overallResult);
        assertEquals(0, results.getOverallResult());
        // The overall 0 survives the JSON round trip.
        assertEquals(0, DocumentReaderResults.fromJson(results.toJson()).getOverallResult());
    }

    @Test
    public void repliesWithoutResultsGiveOnlyTheAction() {
        // An empty reply gives action 1 with the No result error, while text that is not JSON
        // gives action 3.
        Map<String, Object> empty = DocReaderResultsJsonParser.parseCoreResults("");
        assertEquals(1, empty.get("action"));
        assertEquals("No result", ((Throwable) empty.get("error")).getMessage());
        assertEquals(3, DocReaderResultsJsonParser.parseCoreResults("not json").get("action"));

        // ProcessingFinished 0 gives action 0 and no results key at all.
        Map<String, Object> noList = DocReaderResultsJsonParser.parseCoreResults("{\"ProcessingFinished\":0,\"lightType\":[6]}");
        assertEquals(0, noList.get("action"));
        assertFalse(noList.containsKey("docReaderResults"));
        // A finished reply whose ContainerList has no List gives null results.
        assertNull(parse("{\"ProcessingFinished\":2,\"ContainerList\":{}}", 1));

        // a finished reply with an empty list still gives results, with nothing in them
        DocumentReaderResults results = parse(reply(), 1);
        assertTrue(results.textResult.fields.isEmpty());
        assertNull(results.getTextFieldValueByType(8));
        // With no fields at all the overall result is 2.
        assertEquals(2, results.overallResult);
    }

    @Test
    public void uvAndWhiteLightTogetherRequestAnImagePair() {
        Map<String, Object> pair = DocReaderResultsJsonParser.parseCoreResults(
                "{\"ProcessingFinished\":1,\"lightType\":[128,6],\"ContainerList\":{\"List\":[" + text(3, 8, "ERIKSSON", "") + "]}}");
        // With UV (128) and white light (6) together the map holds only action 6, with no results,
        // even though a text container is present.
        assertEquals(1, pair.size());
        assertEquals(6, pair.get("action"));

        // UV light alone is parsed as usual, giving action 1 and the text field.
        DocumentReaderResults uvOnly = parse("{\"ProcessingFinished\":1,\"lightType\":[128],\"ContainerList\":{\"List\":["
                + text(3, 8, "ERIKSSON", "") + "]}}", 1);
        assertEquals("ERIKSSON", uvOnly.getTextFieldValueByType(8));
    }
}
