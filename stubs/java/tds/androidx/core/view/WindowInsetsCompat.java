/*
 * Stand-in for the repackaged AndroidX tds.androidx.core.view.WindowInsetsCompat (not served):
 * wraps the platform WindowInsets; CONSUMED is the fully consumed insets.
 */
package tds.androidx.core.view;

import android.os.Build;
import android.view.WindowInsets;

public class WindowInsetsCompat {

    public static final WindowInsetsCompat CONSUMED = new WindowInsetsCompat(
            Build.VERSION.SDK_INT >= 30 ? WindowInsets.CONSUMED : null);

    final WindowInsets insets;

    WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }
}
