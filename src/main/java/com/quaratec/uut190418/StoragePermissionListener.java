/*
 * Handles the rationale dialog's buttons, requesting the storage permission with the activity's
 * pending code.
 */
package com.quaratec.uut190418;

import android.Manifest;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

/**
 * Dialog listener that requests the storage permission when confirmed
 */
final class StoragePermissionListener implements DialogInterface.OnClickListener
{
    final Gallery127587 activity;

    StoragePermissionListener(Gallery127587 aActivity)
    {
        activity = aActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // Only the positive button triggers the request; any other button leaves the wallpaper
        // unset.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // The result arrives in the activity's onRequestPermissionsResult.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, activity.pendingPermissionCode);
                break;

            default:
                break;
        }
    }
}
