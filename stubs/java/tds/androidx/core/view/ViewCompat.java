/*
 * Stand-in for the repackaged AndroidX tds.androidx.core.view.ViewCompat (not served): installs an
 * OnApplyWindowInsetsListener on a view through the platform listener.
 */
package tds.androidx.core.view;

import android.view.View;
import android.view.WindowInsets;

public class ViewCompat {

    public static void setOnApplyWindowInsetsListener(View view, final OnApplyWindowInsetsListener listener) {
        view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                WindowInsetsCompat result = listener.onApplyWindowInsets(v, new WindowInsetsCompat(insets));
                // Before API 30 there is no CONSUMED constant: consume the system insets instead.
                return result.insets != null ? result.insets : insets.consumeSystemWindowInsets();
            }
        });
    }
}
