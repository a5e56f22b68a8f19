package com.velrerel.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

public class AppTest extends BackendTestBase {

  @Test
  public void startOpensWebClientStartsServiceAndAsksForNotifications() {
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    ActivityController<MainActivity> ui = Robolectric.buildActivity(MainActivity.class).setup();
    assertEquals(KeepAliveService.BASE + "/", shadowOf(ui.get().web).getLastLoadedUrl());
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(ui.get()).getLastRequestedPermission().requestedPermissions[0]);
    assertTrue(MainActivity.appVisible);
    ui.pause();
    assertFalse(MainActivity.appVisible);
  }

  @Test
  public void bridgeHandsTheTokenToTheService() {
    ActivityController<MainActivity> ui = Robolectric.buildActivity(MainActivity.class).setup();
    ((MainActivity.NativeBridge) shadowOf(ui.get().web).getJavascriptInterface("VelrerelNative"))
        .setToken(TOKEN);
    assertEquals(TOKEN, app.getSharedPreferences("velrerel_native", Context.MODE_PRIVATE)
        .getString("auth_token", null));
  }

  @Test
  public void serviceGoesForegroundWithItsChannelsOnly() throws Exception {
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    nm.createNotificationChannel(new NotificationChannel("old_channel", "旧", NotificationManager.IMPORTANCE_HIGH));
    service = launch(TOKEN);
    Notification fg = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals("启航资讯圈", title(fg));
    assertNotNull(nm.getNotificationChannel("velrerel_keepalive"));
    assertNotNull(nm.getNotificationChannel("velrerel_messages"));
    assertNull(nm.getNotificationChannel("old_channel"));
  }

  @Test
  public void alarmsBringTheServiceBack() {
    service = launch(TOKEN);
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    ShadowAlarmManager.ScheduledAlarm watchdog = alarms.getNextScheduledAlarm();
    assertEquals(10L * 60 * 1000, watchdog.interval);
    Intent fired = shadowOf(watchdog.operation).getSavedIntent();
    new RestartReceiver().onReceive(app, fired);
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals("com.velrerel.qq.WATCHDOG", started.getAction());
    assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());

    service.get().onTaskRemoved(new Intent());
    ShadowAlarmManager.ScheduledAlarm restart = alarms.getNextScheduledAlarm();
    assertEquals("com.velrerel.qq.RESTART", shadowOf(restart.operation).getSavedIntent().getAction());
    assertEquals(RestartReceiver.class.getName(),
        shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
  }
}
