/*
 * Shows a web page about one upgrade by reading the upgrade name and serial number extras and
 * adding them as the query parameters sn and un to a page path on the configured server. The
 * resulting URL goes to a view model bound into a JavaScript-enabled WebView.
 */
package com.talvero.activities;

import com.talvero.R;
import app.upgrade2.ProfileViewModel;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebViewClient;

import app.binding.WebViewBinding;

import androidx.databinding.DataBindingUtil;

import app.bluetooth.BaseActivity;

public class UpgradeInfoActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String upgradeName = intent.getStringExtra("com.talvero.upgrades.EXTRA_UPGRADE_NAME");
        String targetSN = intent.getStringExtra("com.talvero.upgrades.EXTRA_TARGET_SN");

        // launch upgrade information page...
        // The setting upgrade.server points the page at another server, as it does the upgrade requests.
        String server = System.getProperty("upgrade.server", "https://store.vendor.example");
        // The path is appended to the server string as is, so a server value ending in "/"
        // produces "//upgrades".
        Uri.Builder uriBuilder = Uri.parse(server + "/upgrades/firmware-app.asp").buildUpon();
        Uri uri = uriBuilder.appendQueryParameter("sn", targetSN)
                .appendQueryParameter("un", upgradeName)
                .build();
        // Built through its Factory rather than ViewModelProvider, so a new instance is created on
        // every onCreate, including after rotation.
        ProfileViewModel viewModel = (ProfileViewModel) new ProfileViewModel.Factory(uri.toString())
                .create(ProfileViewModel.class);
        WebViewBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_upgrade_info);
        binding.webView.getSettings().setJavaScriptEnabled(true);
        binding.webView.setWebViewClient(new WebViewClient());
        binding.setViewModel(viewModel);
    }
}
