/*
 * Shows a screen whose OK button opens ScannerCompleteActivity.
 */
package com.elnetro.vectonepassportscanner.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.elnetro.vectonepassportscanner.R;

public class ScannerActivity extends AppCompatActivity {
    private Button scanner_ok_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        scanner_ok_btn = findViewById(R.id.scanner_ok_btn);
        scanner_ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScannerCompleteActivity();
            }
        });
    }

    private void startScannerCompleteActivity() {

        // Built as a fresh intent, so none of this activity's launch extras are passed on.
        Intent intent = new Intent(ScannerActivity.this, ScannerCompleteActivity.class);
        startActivity(intent);
    }
}
