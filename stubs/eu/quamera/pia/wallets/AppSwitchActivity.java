// Stand-in for the payment SDK's wallet switch screen (the SDK is not in the tree): opens the
// wallet app with the wallet URL.
package eu.quamera.pia.wallets;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

public class AppSwitchActivity extends AppCompatActivity {

    public void launchApp(WalletIntentData data) {
        startActivity(new Intent(Intent.ACTION_VIEW, data.getWalletURL()));
    }
}
