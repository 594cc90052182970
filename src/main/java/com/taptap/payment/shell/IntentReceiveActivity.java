/*
 * Takes an incoming link intent, chooses a target payment activity from its scheme and host,
 * points that same intent at the target, has the loaded payment SDK start it, then closes itself.
 */
package com.taptap.payment.shell;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

public class IntentReceiveActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = null;
        String scheme = getIntent().getScheme();
        String host = getIntent().getData().getHost();
        // The Stripe route needs both the scheme and this host to match, while the Braintree route
        // checks only the package-based scheme.
        if (scheme.equals("stripesdk") && host.equals("payment_return_url")) {
            intent = getIntent();
            // The received intent is reused, so its data and extras reach the target unchanged.
            intent.setComponent(new ComponentName(getPackageName(), "com.stripe.android.payments.StripeBrowserProxyReturnActivity"));
        } else if (scheme.equals(getPackageName() + ".braintree")) {
            intent = getIntent();
            intent.setComponent(new ComponentName(getPackageName(), "com.taptap.payment.sdk.payments.BraintreeActivity"));
        }
        if (intent != null) {
            TapPaymentDynamicImpl sdk = (TapPaymentDynamicImpl) TapPaySDKLoader.getSDK();
            sdk.startActivity(this, intent);
        }
        // This runs whether or not a route matched.
        finish();
    }
}
