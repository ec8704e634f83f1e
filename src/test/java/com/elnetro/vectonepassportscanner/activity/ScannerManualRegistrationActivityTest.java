/*
 * Robolectric tests for the hand-typed registration form and the document reader it prepares. Each
 * setUp logs in, resets the shared reader and deletes its database, then builds the activity with
 * nextStep 35 and waits until its initialization dialog closes. The tests drive the form through
 * its views: they choose a document type in the chooser dialog, type into the fields and click
 * next or scan. They read the outcome from the next started intent, the field error texts and the
 * static filePath, which tests set before a submit and expect the activity to clear. tearDown
 * resets the reader again, since every test in the process shares it.
 */
package com.elnetro.vectonepassportscanner.activity;

import static com.elnetro.vectonepassportscanner.activity.FlowTestSupport.error;
import static com.ralnevio.documentreader.api.CoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elnetro.vectonepassportscanner.R;
import com.elnetro.vectonepassportscanner.StandIn;
import com.elnetro.vectonepassportscanner.model.RegistrationDetails;
import com.ralnevio.documentreader.api.DocumentReader;
import com.ralnevio.documentreader.api.ReaderTestAccess;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** A8: the registration form typed by hand; A9: the document reader it prepares. */
@RunWith(RobolectricTestRunner.class)
public class ScannerManualRegistrationActivityTest {
    /**
     * JUnit applies this rule around each test in the class.
     */
    @Rule
    public StandIn standIn = new StandIn();
    private ScannerManualRegistrationActivity activity;
    private Dialog initializing;

    @Before
    public void setUp() throws Exception {
        FlowTestSupport.login();
        ReaderTestAccess.reset(); // the reader is shared: not ready, first configuration
        // The activity starts its initialization with the database deleted; the database test
        // reads the progress title this produces from the dialog captured below.
        DocumentReader.Instance().removeDatabase(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(ScannerManualRegistrationActivity.class,
                new Intent().putExtra("nextStep", 35)).setup().get(); // PinActivity's route
        // Right after setup, the latest dialog is the initialization dialog. It must be captured
        // here, before a later dialog such as the document-type chooser becomes the latest.
        initializing = ShadowDialog.getLatestDialog();
        // waitFor runs the main looper until the dialog hides, so every test starts after
        // initialization has finished.
        waitFor(() -> !initializing.isShowing()); // the database prepared, the licence refused
    }

    @After
    public void tearDown() {
        ReaderTestAccess.reset();
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return field(id).getText().toString();
    }

    /**
     * Clicking idtype opens an AlertDialog list, and the item at index which is clicked in it;
     * index 0 yields the passport string, as the first test asserts.
     */
    private void chooseDocumentType(int which) {
        activity.findViewById(R.id.idtype).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(chooser.getListView()).performItemClick(which);
    }

    @Test
    public void filledFormGoesOnToTheCustomersPhotoWithTheDetails() throws Exception {
        chooseDocumentType(0);
        field(R.id.activity_edit_account_name_edit_text).setText("Anna");
        field(R.id.lastname).setText("Eriksson");
        field(R.id.dob).setText("12081974");
        field(R.id.email).setText("anna@example.com");
        field(R.id.id_no_et).setText("L898902C3");
        field(R.id.activity_edit_account_expdate_edit_text).setText("15042035");
        // filePath is a static field that the activity reads on submit. Setting it here does what
        // a saved scan would, and next passes it on as captured_photo.
        ScannerManualRegistrationActivity.filePath = "/data/document.jpg";
        activity.findViewById(R.id.next).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CapturePhotoIdActivity.class.getName(), next.getComponent().getClassName());
        RegistrationDetails details = (RegistrationDetails) next.getSerializableExtra("reg_details");
        assertEquals(activity.getString(R.string.passport), details.getmIdType());
        // Dates typed as eight digits are reformatted as they are typed, so "12081974" reaches
        // RegistrationDetails as 12/08/1974.
        assertEquals("Anna Eriksson 12/08/1974 15/04/2035 anna@example.com L898902C3",
                String.join(" ", details.getmFirstName(), details.getmLastName(), details.getmDob(),
                        details.getmDoe(), details.getmEmailId(), details.getmIdNo()));
        assertEquals("/data/document.jpg", next.getStringExtra("captured_photo"));
        // Once the path is handed to the next screen, the static is cleared, so a later
        // registration does not pick up this image.
        assertNull(ScannerManualRegistrationActivity.filePath);
        // A form opened with nextStep 35 passes on nextStep 45.
        assertEquals(45, next.getIntExtra("nextStep", 0));
    }

    @Test
    public void eachMissingOrMalformedFieldShowsItsError() throws Exception {
        // With nothing entered, each of the seven field errors shows its "missing" text.
        activity.findViewById(R.id.next).performClick();
        assertEquals(activity.getString(R.string.name_alert), error(activity, R.id.firstname_error));
        assertEquals(activity.getString(R.string.last_name_alert), error(activity, R.id.lastname_error));
        assertEquals(activity.getString(R.string.dob_alert), error(activity, R.id.dob_error));
        assertEquals(activity.getString(R.string.email_alert), error(activity, R.id.emaild_error));
        assertEquals(activity.getString(R.string.doc_type_alert), error(activity, R.id.doc_type_error));
        assertEquals(activity.getString(R.string.id_alert), error(activity, R.id.doc_id_error));
        assertEquals(activity.getString(R.string.exp_date_alert), error(activity, R.id.doc_expiry_date_error));

        field(R.id.activity_edit_account_name_edit_text).setText("Anna");
        // "0108" stays an incomplete date (01/08/YYYY) and is refused with valid_dob_alert. The
        // email without a domain suffix is refused as invalid, and an expiry of 01/01/2001 is
        // refused with valid_exp_date_alert.
        field(R.id.dob).setText("0108");
        field(R.id.email).setText("anna@example");
        field(R.id.activity_edit_account_expdate_edit_text).setText("01012001");
        activity.findViewById(R.id.next).performClick();
        // The first-name error is gone after the second click, so the errors are recomputed on
        // each click.
        assertNull(error(activity, R.id.firstname_error));
        assertEquals(activity.getString(R.string.valid_dob_alert), error(activity, R.id.dob_error));
        assertEquals(activity.getString(R.string.invalid_email_alert), error(activity, R.id.emaild_error));
        assertEquals(activity.getString(R.string.valid_exp_date_alert), error(activity, R.id.doc_expiry_date_error));
        // No activity starts while any field is invalid.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void dateFieldsFormatAsTyped() throws Exception {
        EditText dob = field(R.id.dob), expiry = field(R.id.activity_edit_account_expdate_edit_text);
        dob.setText("0108");
        assertEquals("01/08/YYYY", dob.getText().toString());
        // The digits are checked as they are formatted: month 13 becomes 12 and year 1850 becomes
        // 1900, giving 31/12/1900.
        dob.setText("31131850");
        assertEquals("31/12/1900", dob.getText().toString());
        // The day is capped at the month's length, so day 31 of April becomes 30.
        expiry.setText("31042099");
        assertEquals("30/04/2099", expiry.getText().toString());
    }

    @Test
    public void theDatabaseIsPreparedAndTheLicenceRefusedSoAScanIsRefused() throws Exception {
        // The title reports the database as fully prepared. Readiness stays false because the
        // licence was refused, so the scan click below starts nothing even with permissions
        // granted and a type chosen.
        assertEquals("Downloading database: 100%",
                ((TextView) initializing.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertFalse(DocumentReader.Instance().getDocumentReaderIsReady());
        FlowTestSupport.grantCameraAndStorage();
        chooseDocumentType(0);
        activity.findViewById(R.id.scan_doc).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void behindTheLicenceAScanFillsNamesNumberDatesAndPhoto() throws Exception {
        FlowTestSupport.grantCameraAndStorage();
        // setReady marks the reader ready despite the refused licence, so the scan can proceed.
        ReaderTestAccess.setReady(true);
        DocumentReader.Instance().processParams().scenario = "Mrz";
        DocumentReader.Instance().processParams().dateFormat = "dd-mm-yyyy"; // as the form's initialization sets it
        chooseDocumentType(0);
        activity.findViewById(R.id.scan_doc).performClick();
        // The sample document from the camera test is fed through the reader. Results reach the
        // form asynchronously, so the test waits until the last name is filled.
        ReaderTestAccess.scan(CaptureCameraActivityTest.KARIN);
        waitFor(() -> field(R.id.lastname).length() > 0);
        // Both given names go into the first-name field, and the dates are shown in the form's
        // dd/MM/yyyy layout.
        assertEquals("KARIN SOFIA LINDQVIST K47512683 23/11/1988 28/09/2031", String.join(" ",
                text(R.id.activity_edit_account_name_edit_text), text(R.id.lastname), text(R.id.id_no_et), text(R.id.dob),
                text(R.id.activity_edit_account_expdate_edit_text)));
        // The scan saves the document image to a file whose path lands in the static filePath.
        assertTrue(new File(ScannerManualRegistrationActivity.filePath).exists()); // the document image, saved
        assertNotNull(((ImageView) activity.findViewById(R.id.elnetro_logo)).getDrawable());
        field(R.id.email).setText("karin@example.com");
        activity.findViewById(R.id.next).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The scanned date of birth reaches RegistrationDetails unchanged.
        assertEquals("23/11/1988", ((RegistrationDetails) next.getSerializableExtra("reg_details")).getmDob());
    }
}
