/*
 * Stand-in for the repackaged AndroidX tds.androidx.core.view.OnApplyWindowInsetsListener (not
 * served): the listener ViewCompat installs on a view for window insets.
 */
package tds.androidx.core.view;

import android.view.View;

public interface OnApplyWindowInsetsListener {
    WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets);
}
