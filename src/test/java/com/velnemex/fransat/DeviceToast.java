package com.velnemex.fransat;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * A text toast keeps its message view, as a device gives a target-22 app; Robolectric's toasts
 * have none.
 */
@Implements(Toast.class)
public class DeviceToast extends ShadowToast {

    @Implementation
    @Override
    protected View getView() {
        // Robolectric gives a text toast no view, so one is made with the platform message id that
        // callers look up.
        if (super.getView() == null) {
            TextView message = new TextView(RuntimeEnvironment.getApplication());
            message.setId(android.R.id.message);
            // Set only while none exists, so an app-set view is kept and repeated calls return the
            // same TextView.
            setView(message);
        }
        return super.getView();
    }
}
