package com.velrerel.qq;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, against the backend at velrerel.base, signed in with
 * velrerel.token, and prints each notification as it is posted for velrerel.seconds seconds.
 * Not part of the test run: mvn test -Dtest=RunApp (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    BackendTestBase.launch(System.getProperty("velrerel.token"));
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
    String status = "";
    for (int i = 0; i < Integer.getInteger("velrerel.seconds", 120) * 10; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(100);
      for (Notification n : shadowOf(nm).getAllNotifications()) {
        if (shown.add(n)) {
          System.out.println("[通知] " + BackendTestBase.title(n) + " | " + BackendTestBase.text(n));
        }
      }
      if (!status.equals(KeepAliveService.lastTickResult)) {
        status = KeepAliveService.lastTickResult;
        System.out.println("[状态] " + status);
      }
    }
  }
}
