/*
 * Checks that App is the running application and is SdkManager's context. It also checks that
 * LaunchActivity, while its version request is unanswered, shows "Detecting Server..." with an
 * empty progress bar out of 100.
 */
package com.valmelor.globalsdk.mxsj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valmelor.globalsdk.proguard.core.SdkManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() {
        // Proxy properties are JVM-wide, so they are cleared to keep them out of other tests.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        TestSupport.reset();
    }

    @Test
    public void appInitializesTheSdkAndTheLauncherDetectsTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, App.getMyApplication());
        assertSame(app, SdkManager.getInstance().getContext());

        // a game server that takes the version request and has not answered yet
        try (ServerSocket silent = new ServerSocket(0)) {
            // Port 0 picked a free port; HTTPS now goes to a socket nothing accepts on, so the
            // request stays unanswered while the screen is checked.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(silent.getLocalPort()));
            LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();

            TextView text = launch.findViewById(R.id.textView);
            ProgressBar bar = launch.findViewById(R.id.progressBar);
            assertEquals("Detecting Server...", text.getText().toString());
            assertEquals(0, bar.getProgress());
            assertEquals(100, bar.getMax());
        }
    }
}
