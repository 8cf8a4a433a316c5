/*
 * Checks whether an activity already holds a set of permissions and, if not, starts
 * ProxyPermissionActivity with them. A ResultReceiver then tells the callback either that all were
 * granted or which permission was denied first.
 */
package sdk.optional.voice

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver

import com.bytedance.ttgame.framework.module.util.PermissionUtil
import com.bytedance.ttgame.module.ProxyPermissionActivity

import timber.log.Timber

object VoicePermissionRequester {
    fun requestPermissions(
        activity: Activity,
        permissions: Array<String>,
        callback: (Boolean, String?) -> Unit
    ) {
        // When every permission is already held, the callback runs synchronously and no activity
        // is launched.
        if (PermissionUtil.hasPermissions(activity, permissions)) {
            callback(true, null)
        } else {
            //需要前往授权，进入authorization流程
            Timber.tag("SpeechRecognitionService").v("VoiceMessage: perpare to request permission.")
            val activityIntent = Intent(activity, ProxyPermissionActivity::class.java)
            // The receiver's handler is bound to the main looper, so results and the callback
            // arrive on the main thread.
            val resultCallback: ResultReceiver = object :
                ResultReceiver(Handler(Looper.getMainLooper())) {
                // Results with any other code are ignored, so this receiver never invokes the
                // callback for them.
                override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
                    // ProxyPermissionActivity reports the per-permission results with this code
                    if (resultCode == 10011) {
                        for (permission in permissions) {
                            // A value other than PERMISSION_GRANTED counts as denied; a missing key
                            // reads as 0, PERMISSION_GRANTED, and so counts as granted. The loop
                            // stops at the first denial.
                            if (resultData.getInt(permission) != PackageManager.PERMISSION_GRANTED) {
                                Timber.tag("SpeechRecognitionService")
                                    .v("VoiceMessage: doesn't grant $permission permission")
                                callback(false, permission)
                                return
                            }
                        }
                        // This is reached only when no permission was denied; an empty permissions
                        // array also ends here.
                        callback(true, null)
                    }
                }
            }
            activityIntent.putExtra("permissions", permissions)
            activityIntent.putExtra("result_receiver", resultCallback)
            // startActivity returns immediately, and the callback fires later from the receiver.
            activity.startActivity(activityIntent)
        }
    }
}
