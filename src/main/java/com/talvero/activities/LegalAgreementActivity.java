/*
 * Keeps the acceptance flag in the "ValentinePreferences" file and decides at creation whether the
 * Accept and Decline buttons show. The result starts as RESULT_CANCELED, so Decline, Back or any
 * other exit reports no acceptance. Only onAcceptClicked writes the flag and switches the result
 * to RESULT_OK before it finishes.
 */
package com.talvero.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.talvero.R;

/**
 * Shows the licence agreement. Until it is accepted, or when started with
 * EXTRA_FORCE_LEGAL_AGREEMENT_ACCEPTANCE, it offers Accept and Decline: only Accept stores the
 * acceptance and answers RESULT_OK. Once accepted and started plainly (About), it only shows the text.
 */
public class LegalAgreementActivity extends AppCompatActivity {
    public static final String EXTRA_FORCE_LEGAL_AGREEMENT_ACCEPTANCE = "com.talvero.activitiesEXTRA_FORCE_LEGAL_AGREEMENT_ACCEPTANCE";
    private static final String KEY_ACCEPTED = "com.talvero.LEGAL_AGREEMENT_ACCEPTED";

    /**
     * False until onAcceptClicked has run once; nothing here ever clears it.
     */
    public static boolean isDisclaimerAccepted(Context context) {
        return context.getSharedPreferences("ValentinePreferences", MODE_PRIVATE).getBoolean(KEY_ACCEPTED, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legal_agreement);
        // The buttons show when acceptance is forced or missing. For example, a first launch with
        // no extra still gets them, because the stored flag is false.
        boolean force = getIntent().getBooleanExtra(EXTRA_FORCE_LEGAL_AGREEMENT_ACCEPTANCE, false) || !isDisclaimerAccepted(this);
        findViewById(R.id.legal_buttons).setVisibility(force ? View.VISIBLE : View.GONE);
        findViewById(R.id.legal_accept).setOnClickListener(v -> onAcceptClicked());
        findViewById(R.id.legal_decline).setOnClickListener(v -> finish());
        setResult(RESULT_CANCELED);
    }

    public void onAcceptClicked() {
        getSharedPreferences("ValentinePreferences", MODE_PRIVATE).edit().putBoolean(KEY_ACCEPTED, true).apply();
        setResult(RESULT_OK);
        finish();
    }
}
