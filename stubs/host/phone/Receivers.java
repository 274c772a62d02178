// Stands in for the phone's broadcast dispatch, which drops a broadcast queued for a receiver that
// is unregistered before it runs; Robolectric still delivers it. Receivers the manifest declares get
// every broadcast. Registered for all tests in robolectric.properties.
package phone;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

@Implements(BroadcastReceiver.class)
public class Receivers extends ShadowBroadcastReceiver {
    @RealObject
    private BroadcastReceiver real;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.broadcastReceiver == real) {
                super.onReceive(context, intent, abort);
                return;
            }
        }
        try {
            context.getPackageManager().getReceiverInfo(new ComponentName(context, real.getClass()), 0);
            super.onReceive(context, intent, abort);
        } catch (PackageManager.NameNotFoundException e) {
            // a dynamic receiver that is no longer registered
        }
    }
}
