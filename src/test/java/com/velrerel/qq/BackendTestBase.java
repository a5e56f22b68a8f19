package com.velrerel.qq;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stub.ChatServer;

/** Runs each test against the stand-in backend on the port of velrerel.base, and stops what it started. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestBase {
  static final String TOKEN = "test-token-0001";

  Application app;
  ChatServer server;
  ServiceController<KeepAliveService> service;

  @Before
  public void startBackend() throws Exception {
    app = RuntimeEnvironment.getApplication();
    server = new ChatServer(URI.create(KeepAliveService.BASE).getPort(), TOKEN,
        Paths.get("stubs/server/rooms.tsv"));
    server.start();
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    MainActivity.appVisible = false;
    KeepAliveService.lastTickResult = "";
  }

  @After
  public void stopBackend() throws Exception {
    stopService();
  }

  /**
   * Does the host's part, as a user starting the app: launches MainActivity, hands the token to its
   * bridge as the web client does after sign-in, starts the service it asked for, then leaves the app.
   */
  static ServiceController<KeepAliveService> launch(String token) {
    ActivityController<MainActivity> ui = Robolectric.buildActivity(MainActivity.class).setup();
    if (token != null) {
      ((MainActivity.NativeBridge) shadowOf(ui.get().web).getJavascriptInterface("VelrerelNative"))
          .setToken(token);
    }
    Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    ServiceController<KeepAliveService> svc =
        Robolectric.buildService(KeepAliveService.class, asked).create().startCommand(0, 1);
    ui.pause().stop();
    return svc;
  }

  /** Launches the signed-in app and waits until its first poll is done and its stream is open. */
  void launchSignedIn() {
    service = launch(TOKEN);
    await(() -> app.getSharedPreferences("velrerel_native", Context.MODE_PRIVATE)
        .getBoolean("seeded_once", false) && !server.streams.isEmpty());
  }

  /** Stops the service, its threads and the backend; the backend's state stays for start(). */
  void stopService() throws InterruptedException {
    if (service != null) service.destroy();
    service = null;
    server.stop();
    List<Thread> left = new ArrayList<>();
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t.getName().startsWith("velrerel-")) {
        t.interrupt();
        left.add(t);
      }
    }
    for (Thread t : left) t.join(10_000);
  }

  /** The message notifications posted so far (the foreground one left out). */
  List<Notification> messages() {
    List<Notification> out = new ArrayList<>();
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    for (Notification n : shadowOf(nm).getAllNotifications()) {
      if ("velrerel_messages".equals(n.getChannelId())) out.add(n);
    }
    return out;
  }

  static String title(Notification n) {
    return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
  }

  static String text(Notification n) {
    return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
  }

  static void await(BooleanSupplier done) {
    await(done, 15);
  }

  static void await(BooleanSupplier done, int seconds) {
    for (int i = 0; i < seconds * 50; i++) {
      if (done.getAsBoolean()) return;
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    fail("timed out; status: " + KeepAliveService.lastTickResult);
  }
}
