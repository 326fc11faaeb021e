package com.miroir;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, with Robolectric as the phone: launches the app, answers the screen-capture consent as
 * the user would, starts the service that the app asked for and keeps it serving on 127.0.0.1:PORT
 * for SECONDS, the phone's clock going at the real pace. mvn -B test -Dtest=AppRun -Dport=8080 -Dseconds=120
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test public void run() throws Exception {
        keystore.AndroidKeyStoreProvider.install();
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        a.inputField.setText(System.getProperty("port", "8080"));
        a.inputField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        a.selectAddress("127.0.0.1");
        MiroirService service = Robolectric.buildService(MiroirService.class, MainActivityTest.start(a, Activity.RESULT_OK)).create().startCommand(0, 1).get();
        System.out.println("Serving " + a.addressView.getText());
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds", "120"));
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50); }
        service.shutdown();
    }
}
