// Stand-in for the SDK host's permission activity: the host can't be had here.
package com.bytedance.ttgame.module;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * Asks for the permissions in the extra "permissions" and sends code 10011 to the extra
 * "result_receiver", with each permission's grant result (0 granted, -1 denied); then finishes.
 */
public class ProxyPermissionActivity extends Activity {
    private static final int REQUEST_CODE = 10011;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(getIntent().getStringArrayExtra("permissions"), REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Bundle results = new Bundle();
        for (int i = 0; i < permissions.length; i++) {
            results.putInt(permissions[i], grantResults[i]);
        }
        ResultReceiver receiver = getIntent().getParcelableExtra("result_receiver");
        receiver.send(REQUEST_CODE, results);
        finish();
    }
}
