/*
 * Handles the package installer's status broadcast for an update session and passes the outcome to
 * AppUpdater. Success calls clear, and a pending user action forwards the installer's confirmation
 * intent to consent. Any other status, or a pending action that arrives without that intent, calls
 * failed.
 */
package vn.com.velvaro.erp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public final class UpdateInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent){
        // Handles the package installer result of an update session.
        if(!"vn.com.velvaro.erp.UPDATE_RESULT".equals(intent.getAction()))return;
        // A missing status extra defaults to STATUS_FAILURE and so is reported as a failed update.
        int status=intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if(status==PackageInstaller.STATUS_SUCCESS){
            AppUpdater.clear(context);
        }else if(status==PackageInstaller.STATUS_PENDING_USER_ACTION){
            Intent consent=intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if(consent==null)AppUpdater.failed(context);
            else AppUpdater.consent(context,consent);
        }else{
            AppUpdater.failed(context);
        }
    }
}
