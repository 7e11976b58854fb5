/*
 * Serves as the Cordova launcher activity: it initializes the Umeng SDK (preInit, then init with
 * an app key and channel "1000"), moves the task to the background when the cdvStartInBackground
 * extra is true, and then loads the start page.
 */
package mall.xj20260902182429.app;

import android.os.Bundle;

import com.umeng.commonsdk.UMConfigure;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", "1000");
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "1000",
            UMConfigure.DEVICE_TYPE_PHONE, null);

        // enable Cordova apps to be started in the background
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        String encoded = AppKeys.ENCODED;
        loadUrl(launchUrl);
    }
}
