/*
 * Lists each band's custom boxes and lets the user reset a band to its defaults, returning the
 * boxes when leaving. Defaults come from a new FrequencyBandAlerts filled by applyAllActive with
 * the euro flag from the intent. Tapping a band opens a confirmation, and confirming copies that
 * band's defaults into customBoxes and the adapter.
 */
package com.talvero.activities;

import com.talvero.R;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ItemListAdapter;
import app.alerts3.FrequencyBandAlerts;
import app.bluetooth.BaseActivity;
import app.radar.model.Band;

import java.util.List;

public class DefaultCustomBoxesActivity extends BaseActivity {
    public FrequencyBandAlerts customBoxes;
    public FrequencyBandAlerts defaultBoxes;
    public ItemListAdapter adapter;
    /**
     * The open confirmation, kept so onPause can dismiss it.
     */
    public AlertDialog dialog;

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back returns RESULT_OK with the current customBoxes whether or not any band was reset.
        Intent returnData = new Intent();
        setResult(RESULT_OK, returnData);
        returnData.putExtra("EXTRA_CUSTOM_BOXES", customBoxes);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_custom_boxes);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        customBoxes = (FrequencyBandAlerts) getIntent().getParcelableExtra("EXTRA_CUSTOM_BOXES");

        boolean europeMode = getIntent().getBooleanExtra("EXTRA_EURO_MODE", false);
        defaultBoxes = new FrequencyBandAlerts();
        FrequencyBandAlerts.applyAllActive(defaultBoxes, europeMode);

        // The adapter's callback opens the reset confirmation for the tapped band.
        adapter = new ItemListAdapter(customBoxes, (band, boxes) -> showResetConfirm(band, boxes));

        RecyclerView list = (RecyclerView) findViewById(R.id.recyclerview_default_custom_box);
        LinearLayoutManager llManager = new LinearLayoutManager(this);
        list.setLayoutManager(llManager);
        list.setAdapter(adapter);
    }


    @Override
    public void onPause() {
        super.onPause();
        // An open confirmation is dismissed on pause and the reference cleared, so a later pause
        // does nothing.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public final void resetBand(Band band, DialogInterface d, int which) {
        // The band's default list goes into both customBoxes and the adapter, so the shown row and
        // the returned data agree.
        List defaultBoxesForBand = defaultBoxes.getAlerts(band);
        customBoxes.setAlerts(band, defaultBoxesForBand);
        adapter.updateItem(band, defaultBoxesForBand);
        Toast.makeText(DefaultCustomBoxesActivity.this, band.toString() + " boxes reset...", Toast.LENGTH_SHORT).show();
    }

    public final void showResetConfirm(Band band, List customBoxesInBand) {
        // Stored for onPause; only the positive button runs resetBand, and cancel just closes the
        // dialog.
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.RESET)
            .setMessage(R.string.RESET_DEFAULT_BOXES_MESSAGE)
            .setPositiveButton(R.string.RESET , (d, whichButton) -> { DefaultCustomBoxesActivity.this.resetBand(band, d, whichButton); } )
            .setNegativeButton(R.string.CANCEL, null)
            .show();
    }
}
