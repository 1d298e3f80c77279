package com.norsanix.wendaolesson.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.utils.Utils;

/**
 * Shows the registration agreement page whose address came with the server info.
 */
public class RegistrationAgreementActivity extends AbsDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_agreement);
        setTitle(R.string.str_registration_agreement_title);

        // Only phones get the title bar, as on the registration screen that opens this one.
        if (!Utils.isTablet(this)) {
            setTitleBarView(R.layout.action_bar_title);
        }

        WebView webView = (WebView) findViewById(R.id.webview_agreement);
        // Links inside the agreement open in this WebView instead of a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(ServerInfo.sServiceAgreementUrl);
    }
}
