package com.velrerel.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MessagesTest extends BackendTestBase {

  @Test
  public void streamMessageOfOwnRoomNotifiesOnceAndOpensThatRoom() {
    launchSignedIn();
    server.post("other", "路人", "不是我的房间");
    server.post("live1", "张三", "开盘了");
    await(() -> messages().size() == 1);
    Notification n = messages().get(0);
    assertEquals("财经直播间", title(n));
    assertEquals("张三：开盘了", text(n));
    assertTrue(KeepAliveService.lastNotifyAt > 0);

    // The watchdog poll sees the same message as the room's latest and does not show it again.
    service.withIntent(new Intent("com.velrerel.qq.WATCHDOG")).startCommand(0, 3);
    await(() -> KeepAliveService.lastTickResult.startsWith("兜底轮询"));
    assertEquals("兜底轮询，补到 0 条", KeepAliveService.lastTickResult);
    assertEquals(1, messages().size());

    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    ActivityController<MainActivity> ui = Robolectric.buildActivity(MainActivity.class, tap).setup();
    assertEquals(KeepAliveService.BASE + "/?roomId=live1", shadowOf(ui.get().web).getLastLoadedUrl());
    ui.newIntent(new Intent().putExtra("roomId", "a b&c"));
    assertEquals(KeepAliveService.BASE + "/?roomId=a+b%26c", shadowOf(ui.get().web).getLastLoadedUrl());
  }

  @Test
  public void chatGroupMergesIntoOneDigestAndMutedGroupStaysSilent() {
    launchSignedIn();
    server.post("chat1", "甲", "一");
    server.post("chat1", "乙", "二");
    server.post("chat1", "丙", "三");
    server.post("chat2", "丁", "静音");
    server.post("live1", "张三", "之后");
    await(() -> messages().size() == 1);
    assertEquals("财经直播间", title(messages().get(0)));
    assertTrue(KeepAliveService.isMutedRoom("chat2"));
    assertFalse(KeepAliveService.isMutedRoom("chat1"));

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    List<Notification> all = messages();
    assertEquals(2, all.size());
    Notification digest = "投资交流群".equals(title(all.get(0))) ? all.get(0) : all.get(1);
    assertEquals("投资交流群", title(digest));
    assertEquals("甲: 一 等 3 条", text(digest));
  }

  @Test
  public void noBannersWhileAppInFront() {
    launchSignedIn();
    MainActivity.appVisible = true;
    server.post("live1", "张三", "前台消息");
    await(() -> "App 在前台，本轮跳过".equals(KeepAliveService.lastTickResult));
    assertEquals(0, messages().size());
  }

  @Test
  public void firstPollStaysSilentAndLaterPollShowsOnlyNew() throws Exception {
    server.post("live1", "旧人", "旧消息");
    launchSignedIn();
    assertEquals("首次初始化，已静默记住老消息", KeepAliveService.lastTickResult);
    assertEquals(0, messages().size());

    // Messages that arrive while the service is down reach it only through a poll.
    stopService();
    server.post("live1", "乙", "新消息");
    String recalled = server.post("chat1", "丙", "撤回了");
    server.recall(recalled);
    server.post("chat2", "丁", "静音群");
    server.start();
    service = Robolectric.buildService(KeepAliveService.class).create();
    await(() -> "兜底轮询，补到 1 条".equals(KeepAliveService.lastTickResult));
    assertEquals(1, messages().size());
    assertEquals("乙：新消息", text(messages().get(0)));
  }

  @Test
  public void supportReplyShowsWithItsImageMark() {
    launchSignedIn();
    server.support("", "https://img.example/1.png");
    // Support replies are polled by the guard loop, once a minute.
    await(() -> messages().size() == 1, 90);
    assertEquals("在线客服", title(messages().get(0)));
    assertEquals("在线客服回复：[图片]", text(messages().get(0)));
  }

  @Test
  public void withoutNotificationPermissionMessageIsDropped() {
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    launchSignedIn();
    server.post("live1", "张三", "无权限");
    await(() -> "有新消息，但通知权限未开启，被丢弃".equals(KeepAliveService.lastTickResult));
    assertEquals(0, messages().size());
  }

  @Test
  public void withoutTokenServiceOnlyReportsNotSignedIn() {
    server.post("live1", "旧人", "登录前的消息");
    service = launch(null);
    await(() -> "未登录，无 token".equals(KeepAliveService.lastTickResult));
    assertEquals(0, messages().size());

    // Signed in later, the first poll that gets through still only remembers the old message.
    app.getSharedPreferences("velrerel_native", Context.MODE_PRIVATE).edit()
        .putString("auth_token", TOKEN).commit();
    service.withIntent(new Intent("com.velrerel.qq.WATCHDOG")).startCommand(0, 2);
    await(() -> "首次初始化，已静默记住老消息".equals(KeepAliveService.lastTickResult));
    assertEquals(0, messages().size());
  }
}
