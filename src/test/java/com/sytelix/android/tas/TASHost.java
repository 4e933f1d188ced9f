package com.sytelix.android.tas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the host's part that Robolectric leaves to the test: runs the services the app started
 * until each stops itself, then runs what they posted to the main thread.
 */
public class TASHost {

    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            for (long end = System.currentTimeMillis() + 10000; !shadowOf(controller.get()).isStoppedBySelf(); ) {
                if (System.currentTimeMillis() > end) throw new AssertionError("service did not stop: " + cls);
                Thread.sleep(5);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
