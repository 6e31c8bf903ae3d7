/*
 * Handles the result of a package install once the activity is created, using the launching
 * intent. When the intent carries the expected action, the installer status becomes a short toast
 * message, and the activity then starts iptvTVSTB. A pending user confirmation is the exception:
 * the installer's confirmation activity is launched and nothing else happens.
 */
package tv.iptv.stb;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.widget.Toast;

import ott.iptv_gen2.stb.R;

public class updateActivity extends Activity {

    protected void handleInstallResult(Intent intent) {
        Bundle extras = intent.getExtras();
        // Only intents with this exact action are read as install results; any other intent goes
        // straight to starting iptvTVSTB.
        if ("com.example.android.tv.content.SESSION_API_PACKAGE_INSTALLED".equals(intent.getAction())) {
            int status = extras.getInt(PackageInstaller.EXTRA_STATUS);
            String message = extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);

            String resultString;
            switch (status) {
                case PackageInstaller.STATUS_SUCCESS:
                    resultString = "Install succeeded!";
                    break;
                case PackageInstaller.STATUS_FAILURE:
                case PackageInstaller.STATUS_FAILURE_BLOCKED:
                case PackageInstaller.STATUS_FAILURE_ABORTED:
                case PackageInstaller.STATUS_FAILURE_INVALID:
                case PackageInstaller.STATUS_FAILURE_CONFLICT:
                case PackageInstaller.STATUS_FAILURE_STORAGE:
                case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                    // Every failure code shares one message that includes the numeric status and
                    // the installer's text.
                    resultString = "Install failed! " + status + ", " + message;
                    break;
                case PackageInstaller.STATUS_PENDING_USER_ACTION:
                    // The user has to confirm the install; launch the installer's confirmation intent.
                    Intent confirmIntent = (Intent) extras.get(Intent.EXTRA_INTENT);
                    if (confirmIntent != null) {
                        ComponentName target = confirmIntent.resolveActivity(getPackageManager());
                        // The confirmation intent is launched only when it resolves to an activity
                        // in another package, and only after URI permission grant flags are
                        // removed from it.
                        if (target != null && !getPackageName().equals(target.getPackageName())) {
                            confirmIntent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                            startActivity(confirmIntent);
                        }
                    }
                    // Returns without a toast or a restart of iptvTVSTB, because the confirmation
                    // screen takes over.
                    return;
                default:
                    resultString = "Unrecognized status received from installer: " + status;
            }

            Toast.makeText(this, resultString, Toast.LENGTH_SHORT).show();
        }
        // Runs after the toast for a result intent and also for any other intent, so the main
        // screen opens after every path except a pending confirmation.
        Intent startSTBactivity = new Intent(this, iptvTVSTB.class);
        startActivity(startSTBactivity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        handleInstallResult(this.getIntent());
    }
}
