/*
 * Shows the ICCID received from ScanBarCodeActivity for confirmation and lets the user edit it
 * only in manual-entry mode. Confirm checks that the trimmed text is not empty and has at least 13
 * characters, then opens ScannerCompleteRegistrationActivity with all the incoming extras plus
 * that text as iccid. Retry reopens the scanner with the same extras.
 */
package com.elnetro.vectonepassportscanner.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elnetro.vectonepassportscanner.R;

public class ScannerBarCodeCompleteActivity extends AppCompatActivity {
    private Button scaniccidBtn, retryBtn;
    private EditText iccidEt;
    private String iccid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner_bar_code_complete);

        scaniccidBtn = findViewById(R.id.scaniccidBtn);
        iccidEt = findViewById(R.id.activity_edit_account_iccid_edit_text);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.ScanICCID);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        iccid = getIntent().getStringExtra("iccid");

        //enterManually = true when the ICCID has to be entered manually
        boolean enterManually = getIntent().getBooleanExtra("enterManually", false);
        iccidEt.setText(iccid);
        if (enterManually) {
            iccidEt.setEnabled(true);
            iccidEt.setCursorVisible(true);
        } else {
            iccidEt.setEnabled(false);
        }
        retryBtn = findViewById(R.id.retryBtn);
        scaniccidBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checks use trimmed text. For example, "  12345  " trims to 5 characters and
                // shows the valid-ICCID toast; 13 or more characters goes ahead.
                if (TextUtils.isEmpty(iccidEt.getText().toString().trim())) {
                    Toast.makeText(ScannerBarCodeCompleteActivity.this, getString(R.string.iccid_alert), Toast.LENGTH_SHORT).show();
                } else if (iccidEt.getText().toString().trim().length() < 13) {
                    Toast.makeText(ScannerBarCodeCompleteActivity.this, getString(R.string.valid_iccid_alert), Toast.LENGTH_SHORT).show();
                } else {
                    startRegistrationActivity(iccid);
                }
            }
        });
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryBarCodeActivity();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void startRegistrationActivity(String iccid) {
        Intent intent = new Intent(ScannerBarCodeCompleteActivity.this, ScannerCompleteRegistrationActivity.class);
        // Carries all the incoming extras forward; the next line then replaces iccid.
        intent.putExtras(getIntent());
        // The value sent is the trimmed field text, so a manually typed ICCID is what the next
        // screen receives.
        intent.putExtra("iccid", iccidEt.getText().toString().trim());
        startActivity(intent);
    }

    private void retryBarCodeActivity() {
        Intent intent = new Intent(ScannerBarCodeCompleteActivity.this, ScanBarCodeActivity.class);
        // The copied extras include iccid and enterManually, which ScanBarCodeActivity overwrites
        // before it forwards again.
        intent.putExtras(getIntent());
        startActivity(intent);
    }

}
