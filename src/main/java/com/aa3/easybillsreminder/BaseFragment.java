package com.aa3.easybillsreminder;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments.
 */
public class BaseFragment extends Fragment {

    /**
     * Returns true when a request was issued because the permission is not yet granted; the
     * outcome then arrives in this fragment's onRequestPermissionsResult with permissionCode.
     */
    public boolean RequestPermission(String permission, int permissionCode) {
        boolean result = false;
        if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission}, permissionCode);
            result = true;
        }
        return result;
    }
}
