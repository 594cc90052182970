/*
 * Stand-in for the maker's common library com.tds.common.widgets.dialog.FitsNotchScreenDialogFragment:
 * an android.app.DialogFragment whose window may lay out into the display cutout (API 28+) and is
 * sized in onStart through setupDialogSize (full screen unless a subclass picks another size).
 */
package com.tds.common.widgets.dialog;

import android.app.DialogFragment;
import android.app.Dialog;
import android.os.Build;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class FitsNotchScreenDialogFragment extends DialogFragment {

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null && Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            dialog.getWindow().setAttributes(params);
        }
        setupDialogSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    protected void setupDialogSize(int width, int height) {
        Dialog dialog = getDialog();
        Window window = dialog == null ? null : dialog.getWindow();
        if (window != null) {
            window.setLayout(width, height);
        }
    }
}
