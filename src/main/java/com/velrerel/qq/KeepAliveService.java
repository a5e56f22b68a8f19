/*
 * Runs a foreground Android service that keeps receiving chat messages and turns them into system
 * notifications while the app is not visible. One daemon thread holds a server-sent-events
 * connection and passes each message event to handleMessage. A second daemon thread refreshes the
 * room list every minute, and polls the recent-messages endpoint when the stream is down, quiet or
 * not yet seeded. Both paths share a room snapshot guarded by lock and a persisted set of
 * already-notified ids guarded by seenLock, so a message handled by one path is not shown again by
 * the other. Group chat messages are either muted or batched into 20-second digests on the main
 * looper, while other rooms get one notification per message; alarms re-deliver start commands
 * after the task is removed and roughly every ten minutes.
 */
package com.velrerel.qq;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.igexin.sdk.PushManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeepAliveService extends Service {
  /**
   * Name of the preferences file holding the token, the notified-id set and the seeded_once flag;
   * package-visible so other classes in the package can open the same file.
   */
  static final String SP = "velrerel_native";
  /**
   * Key of the string set of ids already notified or deliberately skipped; saveSeen caps it at 300
   * entries.
   */
  private static final String SP_SEEN = "notified_ids";
  /**
   * Every network path treats a stored token shorter than 8 characters as logged out and does
   * nothing.
   */
  static final String SP_TOKEN = "auth_token";
  // 系统属性 velrerel.base 可改指后端（本机运行与测试用 127.0.0.1 的替身）
  static final String BASE = System.getProperty("velrerel.base", "https://203.0.113.10");
  private static final String STREAM = BASE + "/api/stream";
  /**
   * The same POST feeds both refreshRooms, which reads roomId, roomName, kind and notify from each
   * item of "latest", and tick, which reads id, recalled, sender and text from the same items.
   */
  private static final String API = BASE + "/api/client/recent";
  private static final String SUPPORT_API = BASE + "/api/client/support/unread";

  /**
   * Cleared only in onDestroy; both loops check it between blocking calls, so they stop after the
   * current read or sleep returns.
   */
  private volatile boolean running = true;
  private Thread streamThread = null;
  private Thread guardThread = null;
  /**
   * Wall-clock time of the last line read from the stream, counting blank and heartbeat lines; 0
   * means nothing has been received yet.
   */
  private volatile long lastStreamAt = 0L;
  private volatile boolean streamOk = false;
  /**
   * Set on the first successful open and never reset, so onStreamOpen can tell a reconnect from
   * the first connection.
   */
  private volatile boolean streamEverOk = false;
  /**
   * lock guards the three room maps; seenLock serializes the load-modify-save of the seen set so
   * the stream and poll threads do not overwrite each other's additions.
   */
  private final Object lock = new Object();
  private final Object seenLock = new Object();
  /**
   * Its key set decides which rooms count as the user's; values may be empty, in which case nameOf
   * falls back to the caller's hint.
   */
  private final java.util.Map<String, String> roomNames = new java.util.HashMap<String, String>();
  // 房间类型与通知开关，必须与 roomNames 同锁读写
  private final java.util.Map<String, String> roomKinds = new java.util.HashMap<String, String>();
  /**
   * Holds the raw notify string per room; notifyOn reads "1" or "true" as on.
   */
  private final java.util.Map<String, String> roomNotify = new java.util.HashMap<String, String>();
  // 需静默的房间（kind=chat 且未开 notify），其它组件可通过 isMutedRoom 判定
  private static final java.util.Set<String> MUTED_ROOMS =
      java.util.Collections.synchronizedSet(new java.util.HashSet<String>());
  /**
   * Static so other components can ask without a service reference; empty until the first
   * successful refreshRooms or the first muted message, and null gives false.
   */
  public static boolean isMutedRoom(String rid) {
    return rid != null && MUTED_ROOMS.contains(rid);
  }

  // —— 推送聚合（交流群合并提醒）——
  // 交流群逐条弹会刷屏，把 20 秒内同群的消息攒起来合成一条推送。
  private static final long AGG_MS = 20_000L;
  /**
   * Per-room buffered digest lines, at most 5 each; aggPend marks rooms whose flush is already
   * scheduled, and both maps are only touched while synchronized on aggPend.
   */
  private final java.util.Map<String, java.util.List<String>> aggLines = new java.util.HashMap<String, java.util.List<String>>();
  private final java.util.Map<String, Boolean> aggPend = new java.util.HashMap<String, Boolean>();
  private Handler aggHandler = null;
  /**
   * Lazily built on the main looper, so every flushDigest runs on the main thread whatever thread
   * queued the message.
   */
  private Handler aggHandler() {
    if (aggHandler == null) aggHandler = new Handler(Looper.getMainLooper());
    return aggHandler;
  }

  // 诊断信息：最近一次状态描述及时间、最近一次发通知的时间
  public static volatile long lastTickAt = 0;
  public static volatile String lastTickResult = "服务未启动";
  public static volatile long lastNotifyAt = 0;

  static final String CH_KEEPALIVE = "velrerel_keepalive";
  static final String CH_MESSAGES = "velrerel_messages";
  private static final int NOTI_KEEPALIVE = 7001;
  // 长连接静默超过此时长即视为可能卡死，改由兜底轮询补拉
  private static final long STREAM_IDLE_LIMIT = 90_000L;
  /**
   * Sleep between guard-loop rounds, which also sets how often rooms and support messages are
   * refreshed.
   */
  private static final long FALLBACK_MS = 60_000L;

  /**
   * Channels are created before startForeground because on API 26+ the foreground notification
   * needs its channel to exist; a failing startForeground or push SDK init is swallowed so the
   * threads and watchdog still start.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    createChannels();
    try {
      startForeground(NOTI_KEEPALIVE, buildKeepAliveNotification());
    } catch (Throwable ignored) {
    }
    // 个推 SDK 初始化
    try {
      PushManager.getInstance().initialize(this);
    } catch (Throwable ignored) {
    }
    startAll();
    scheduleWatchdog();
  }

  /**
   * Runs for every start request; startAll only replaces dead threads, so repeated starts are
   * cheap.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Re-registering with the same PendingIntent replaces the previous alarm, which also pushes
    // its first trigger ten minutes past this call.
    startAll();
    // START_STICKY：被杀后系统尽量拉起；onTaskRemoved 里再 set 一条闹钟作 fallback
    scheduleWatchdog();
    // 看门狗闹钟触发：立即补拉一次消息
    if (intent != null && "com.velrerel.qq.WATCHDOG".equals(intent.getAction())) {
      mark("看门狗唤醒，补拉消息");
      new Thread(new Runnable() {
        // Passes true while seeded_once is unset, so a watchdog wake right after install records
        // old messages silently instead of notifying them.
        @Override public void run() { tick(!prefs().getBoolean("seeded_once", false)); }
      }, "velrerel-watchdog-tick").start();
    }
    return START_STICKY;
  }

  // 看门狗心跳：每 10 分钟闹钟唤醒 RestartReceiver，触发 onStartCommand 补拉，
  // 不依赖常驻线程
  private void scheduleWatchdog() {
    try {
      AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
      Intent i = new Intent(this, RestartReceiver.class);
      i.setAction("com.velrerel.qq.WATCHDOG");
      // Request code and action differ from the restart alarm's, so neither alarm replaces the
      // other; FLAG_IMMUTABLE only exists from API 23.
      PendingIntent pi = PendingIntent.getBroadcast(
          this, 1002, i,
          Build.VERSION.SDK_INT >= 23
              ? (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
              : PendingIntent.FLAG_UPDATE_CURRENT);
      if (am != null) {
        // Elapsed-realtime wakeup counts time spent asleep and wakes the device; being inexact,
        // the system may shift and batch the ten-minute firings.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + 10L * 60 * 1000, 10L * 60 * 1000, pi);
      }
    } catch (Throwable ignored) {
    }
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // 用户从最近任务滑走 App：布一个短延迟闹钟重启后台服务
    try {
      AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
      Intent i = new Intent(this, RestartReceiver.class);
      i.setAction("com.velrerel.qq.RESTART");
      PendingIntent pi = PendingIntent.getBroadcast(
          this, 1001, i,
          Build.VERSION.SDK_INT >= 23
              ? (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
              : PendingIntent.FLAG_UPDATE_CURRENT);
      if (am != null) {
        // One-shot alarm 1.5 s out; the receiver decides what to do with the RESTART action.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1500L, pi);
      }
      mark("App 被划掉，已安排 1.5 秒后重启后台服务");
    } catch (Throwable ignored) {
    }
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    // Threads are not interrupted here; the stream thread exits after its next line or its 60 s
    // read timeout, the guard thread after its current sleep.
    running = false;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Creates a thread only when none exists or the old one has died, so both onCreate and
   * onStartCommand may call it.
   */
  private void startAll() {
    // 主采集 = 纯 Java SSE 长连接，后台时由这条线程直发系统通知。
    if (streamThread == null || !streamThread.isAlive()) {
      streamThread = new Thread(new Runnable() {
        @Override public void run() { streamLoop(); }
      }, "velrerel-sse");
      streamThread.setDaemon(true);
      streamThread.start();
    }
    // 守护线程 = 兜底轮询 + 房间快照刷新
    if (guardThread == null || !guardThread.isAlive()) {
      guardThread = new Thread(new Runnable() {
        @Override public void run() { guardLoop(); }
      }, "velrerel-guard");
      guardThread.setDaemon(true);
      guardThread.start();
    }
  }

  // ---------- 纯 Java SSE 采集循环（断开指数退避重连）----------

  private void mark(String msg) {
    lastTickAt = System.currentTimeMillis();
    lastTickResult = msg;
  }

  /**
   * Backoff trace: a stream that never delivers a line sleeps 4, 8, 16, then 30 s between
   * attempts, since the first pass already doubles from 2000; a drop within 5 s of the last line
   * resets the sleep to 2 s.
   */
  private void streamLoop() {
    long backoff = 2000;
    while (running) {
      try {
        openStream(); // 阻塞读到断开/异常才返回
      } catch (Throwable ignored) {
      }
      // Cleared whether openStream returned or threw, so the guard loop starts polling during the
      // gap.
      streamOk = false;
      if (!running) break;
      // Stays 0 when nothing was ever received, and that case falls into the doubling branch.
      long sinceData = lastStreamAt > 0 ? System.currentTimeMillis() - lastStreamAt : 0;
      // 断开前 5s 内还收到过数据，视为连接曾正常，重置退避
      if (lastStreamAt > 0 && sinceData < 5000) backoff = 2000; else backoff = Math.min(backoff * 2, 30000);
      mark("长连接断开，正在重连");
      try {
        Thread.sleep(backoff);
      } catch (InterruptedException e) {
        // An interrupt ends the loop for good; only a new startAll can bring the stream back.
        break;
      }
    }
  }

  /**
   * Blocks until the server closes the stream, a read times out, or running is cleared; non-200
   * responses throw so streamLoop backs off.
   */
  private void openStream() throws Exception {
    HttpURLConnection conn = null;
    try {
      URL url = new URL(STREAM);
      conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(10000);
      // Any line, heartbeats included, resets this timer; 60 s of silence makes readLine throw and
      // streamLoop reconnect.
      conn.setReadTimeout(60000); // 60s 无数据判死
      conn.setRequestMethod("GET");
      conn.setRequestProperty("Accept", "text/event-stream");
      conn.setRequestProperty("Cache-Control", "no-cache");
      int code = conn.getResponseCode();
      if (code != 200) throw new IllegalStateException("stream http " + code);
      // Runs before the first event is read, so the room list is loaded before the first message
      // is checked against it.
      onStreamOpen();
      InputStream in = conn.getInputStream();
      BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
      String line;
      while (running && (line = r.readLine()) != null) {
        lastStreamAt = System.currentTimeMillis();
        if (line.length() == 0) continue;          // 事件结束空行
        if (line.startsWith(":")) continue;        // 注释 / 心跳行
        if (!line.startsWith("data:")) continue;
        // Each data line is parsed on its own as complete JSON; an event spread over several data
        // lines fails to parse and is skipped by the catch below.
        String json = line.substring(5).trim();    // 兼容 "data: " 与 "data:" 两种写法
        if (json.length() == 0) continue;
        try {
          JSONObject ev = new JSONObject(json);
          if (!"message".equals(ev.optString("type", ""))) continue; // 只处理 message 事件
          JSONObject m = ev.optJSONObject("message");
          if (m == null) continue;
          // Takes the event-level roomId, falling back to the one inside the message.
          handleMessage(ev.optString("roomId", m.optString("roomId", "")),
              ev.optString("roomName", ""),
              m.optString("id", ""),
              m.optString("sender", ""),
              m.optString("text", ""),
              true);
        } catch (Throwable ignored) {
        }
      }
      r.close();
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

  /** 长连接建立成功时调用：房间清单为空先拉一次；若是重连且不在前台，补拉一次断线期间的消息。 */
  private void onStreamOpen() {
    if (roomSnapshot().isEmpty()) refreshRooms();
    // Read before streamEverOk is set, so it is false only on the very first open.
    boolean reconnected = streamEverOk;
    streamOk = true;
    streamEverOk = true;
    // 首次连通不补拉；seeded_once 由首次成功的静默 tick 写入
    if (reconnected && !MainActivity.appVisible && prefs().getBoolean("seeded_once", false)) {
      new Thread(new Runnable() {
        @Override public void run() { tick(false); }
      }, "velrerel-backfill").start();
    }
  }

  // ---------- 守护轮询（兜底，建房间快照）----------

  private void guardLoop() {
    // 首轮：建房间快照；全新安装首次 tick 只静默记住老消息，不弹通知。
    // 之后每分钟刷新房间清单，长连接异常或静默过久时兜底轮询；任何异常都不让线程退出。
    try {
      // The seeding tick runs on first run, or whenever the room list loaded. tick sets
      // seeded_once only once its silent round got through; until then the loop below retries it.
      boolean firstRun = !prefs().getBoolean("seeded_once", false);
      // A missing token gives false here and tick skips, so on a fresh install the loop below
      // keeps retrying the silent tick(true) until seeded_once is written.
      boolean rooms = refreshRooms();
      if (rooms || firstRun) {
        tick(firstRun);
      }
    } catch (Throwable t) { }
    while (running) {
      try {
        Thread.sleep(FALLBACK_MS);
      } catch (InterruptedException e) {
        break;
      }
      try {
        String token = prefs().getString(SP_TOKEN, "");
        if (token == null || token.length() < 8) {
          mark("未登录，无 token");
          continue;
        }
        refreshRooms(); // 房间清单漂移
        // Huge when lastStreamAt is 0, which is why the checks below also require lastStreamAt >
        // 0.
        long silent = System.currentTimeMillis() - lastStreamAt;
        // Poll while the silent first round has not got through, when the stream is down, or when
        // it claims to be up but has been silent for more than 90 s. lastStreamAt > 0 keeps a
        // never-connected stream from counting as "silent since epoch".
        boolean seeded = prefs().getBoolean("seeded_once", false);
        if (!seeded || !streamOk || (lastStreamAt > 0 && silent > STREAM_IDLE_LIMIT)) {
          tick(!seeded);
        }
        // Support replies are only polled, once per round, whatever the stream state.
        tickSupport(token, false);
        if (streamOk && silent <= STREAM_IDLE_LIMIT && lastStreamAt > 0) {
          mark("长连接正常，最近收到推送 " + ago(lastStreamAt));
        }
      } catch (Throwable ignored) {
      }
    }
  }

  /**
   * Whole seconds below one minute, otherwise whole minutes rounded down; 125 s gives 2 minutes.
   */
  private String ago(long t) {
    long s = (System.currentTimeMillis() - t) / 1000;
    if (s < 60) return s + " 秒前";
    return (s / 60) + " 分钟前";
  }

  // ---------- 房间清单 ----------

  private boolean refreshRooms() {
    String token = prefs().getString(SP_TOKEN, "");
    if (token == null || token.length() < 8) return false;
    String body = post(API, token);
    if (body == null) return false;
    try {
      JSONObject resp = new JSONObject(body);
      JSONArray latest = resp.optJSONArray("latest");
      if (latest == null) return false;
      java.util.Map<String, String> names = new java.util.HashMap<String, String>();
      java.util.Map<String, String> kinds = new java.util.HashMap<String, String>();
      java.util.Map<String, String> notifies = new java.util.HashMap<String, String>();
      // A roomId listed twice keeps the values of its last entry.
      for (int i = 0; i < latest.length(); i++) {
        JSONObject it = latest.optJSONObject(i);
        if (it == null) continue;
        String rid = it.optString("roomId", "");
        if (rid.length() == 0) continue;
        names.put(rid, it.optString("roomName", ""));
        kinds.put(rid, it.optString("kind", ""));
        // notify 开关：chat 群 notify!="1" 时静默
        notifies.put(rid, it.optString("notify", "0"));
      }
      // New maps are built outside the lock and swapped in together, so readers never see a
      // half-updated room list.
      synchronized (lock) {
        roomNames.clear();
        roomNames.putAll(names);
        roomKinds.clear();
        roomKinds.putAll(kinds);
        roomNotify.clear();
        roomNotify.putAll(notifies);
      }
      // 重建静默房间集：chat 群 notify!="1" → 静默
      MUTED_ROOMS.clear();
      for (java.util.Map.Entry<String, String> e : kinds.entrySet()) {
        if ("chat".equals(e.getValue()) && !"1".equals(notifies.get(e.getKey()))) {
          MUTED_ROOMS.add(e.getKey());
        }
      }
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * Returns a copy, so callers can iterate without holding lock.
   */
  private Map<String, String> roomSnapshot() {
    synchronized (lock) {
      return new HashMap<String, String>(roomNames);
    }
  }

  private boolean isMyRoom(String rid) {
    synchronized (lock) { return roomNames.containsKey(rid); }
  }

  private String kindOf(String rid) {
    synchronized (lock) { String k = roomKinds.get(rid); return k == null ? "" : k; }
  }

  private boolean notifyOn(String rid) {
    synchronized (lock) {
      String n = roomNotify.get(rid);
      return n != null && ("1".equals(n) || "true".equals(n));
    }
  }

  private String nameOf(String rid, String fallback) {
    synchronized (lock) {
      String n = roomNames.get(rid);
      return (n != null && n.length() > 0) ? n : fallback;
    }
  }

  // 统一处理一条实时消息（长连接推送）：校验 → 去重 → 静默/直发。
  private void handleMessage(String rid, String roomNameHint, String id, String sender, String text, boolean fromStream) {
    if (rid == null || rid.length() == 0) return;
    if (!isMyRoom(rid)) {
      refreshRooms();
      if (!isMyRoom(rid)) return;
    }
    // 交流群默认静默：notify 未开则整条吞（不去重、不弹）；其它类型恒弹。
    boolean isChat = "chat".equals(kindOf(rid));
    // Returns before deduplication, so a muted message's id is not recorded here.
    if (isChat && !notifyOn(rid)) {
      MUTED_ROOMS.add(rid);
      return;
    }
    // Ids are recorded before the foreground check, so a message that arrives while the app is
    // visible never produces a notification later; an empty id skips deduplication and always
    // notifies.
    if (id != null && id.length() > 0) {
      synchronized (seenLock) {
        java.util.Set<String> seen = loadSeen();
        if (seen.contains(id)) return;
        seen.add(id);
        saveSeen(seen);
      }
    }
    // 前台时不发系统横幅（防重复）
    if (MainActivity.appVisible) { mark("App 在前台，本轮跳过"); return; }
    // 交流群走 20s 聚合，其它逐条即时
    if (isChat) aggregateDigest(rid, nameOf(rid, roomNameHint), sender, text);
    else notifyMessage(rid, nameOf(rid, roomNameHint), sender, text, id);
  }

  // ---------- 兜底轮询：拉各房间最新消息 ----------

  private void tick(boolean firstRun) {
    String token = prefs().getString(SP_TOKEN, "");
    if (token == null || token.length() < 8) {
      mark("未登录，无 token");
      return;
    }
    // App 在前台时直接跳过，防止重复通知
    if (MainActivity.appVisible) {
      mark("App 在前台，本轮跳过");
      return;
    }
    String body = post(API, token);
    if (body == null) {
      mark("拉取失败：网络或接口异常");
      return;
    }
    try {
      JSONObject resp = new JSONObject(body);
      JSONArray latest = resp.optJSONArray("latest");
      if (latest == null) {
        mark("接口返回异常：无 latest");
        return;
      }

      List<JSONObject> fresh = new ArrayList<JSONObject>();
      synchronized (seenLock) {
        Set<String> seen = loadSeen();
        for (int i = 0; i < latest.length(); i++) {
          JSONObject it = latest.optJSONObject(i);
          if (it == null) continue;
          String id = it.optString("id", "");
          if (id.length() == 0) continue;
          if (seen.contains(id)) continue;
          // Added before the recalled and mute checks, so those items are also remembered and
          // never notified later.
          seen.add(id);
          if (it.optBoolean("recalled", false)) continue;
          // 交流群静默：notify 未开 → 只记指纹，不当新消息弹
          if ("chat".equals(it.optString("kind", "")) && !"1".equals(it.optString("notify", "0"))) continue;
          fresh.add(it);
        }
        saveSeen(seen);
      }

      if (!firstRun) {
        for (JSONObject m : fresh) {
          // 群消息以摘要通知直发（同群按 roomId 覆盖）
          if ("chat".equals(m.optString("kind", ""))) {
            String pv = m.optString("sender", "") + ": " + m.optString("text", "");
            // Polled chat messages skip the 20 s buffer; each notifyDigest call uses the room's
            // fixed id, so several messages from one room in one poll leave only the last visible.
            notifyDigest(m.optString("roomId", ""), m.optString("roomName", ""), pv, 1);
          } else {
            notifyMessage(
                m.optString("roomId", ""),
                m.optString("roomName", ""),
                m.optString("sender", ""),
                m.optString("text", ""),
                m.optString("id", ""));
          }
        }
        mark("兜底轮询，补到 " + fresh.size() + " 条");
      } else {
        mark("首次初始化，已静默记住老消息");
        // commit() writes synchronously, so onStreamOpen sees seeded_once as soon as this returns.
        prefs().edit().putBoolean("seeded_once", true).commit();
      }
    } catch (Throwable ignored) {
    }
  }

  /**
   * Looks only at the single newest unread support item; its id is prefixed "sp:" so it shares the
   * seen set without clashing with chat message ids.
   */
  private void tickSupport(String token, boolean firstRun) {
    String body = get(SUPPORT_API, token);
    if (body == null) return;
    try {
      JSONObject resp = new JSONObject(body);
      int count = resp.optInt("count", 0);
      JSONObject last = resp.optJSONObject("last");
      if (count <= 0 || last == null) return;
      String id = last.optString("id", "");
      if (id.length() == 0) return;
      String rid = "sp:" + id;
      synchronized (seenLock) {
        Set<String> seen = loadSeen();
        if (seen.contains(rid)) return;
        seen.add(rid);
        saveSeen(seen);
      }
      // The id was already stored above, so a reply seen while the app is visible is never
      // notified afterwards.
      if (firstRun || MainActivity.appVisible) return;
      String preview = last.optString("text", "");
      // Blank text shows an image marker when an image field is present, otherwise a generic reply
      // text.
      if (preview.trim().length() == 0) preview = last.optString("image", "").length() > 0 ? "[图片]" : "有新回复";
      notifyMessage("support", "在线客服", "在线客服回复", preview, rid);
    } catch (Throwable ignored) {
    }
  }

  // ---------- 联网 ----------

  private String get(String endpoint, String token) {
    HttpURLConnection conn = null;
    try {
      URL url = new URL(endpoint);
      conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(8000);
      conn.setReadTimeout(8000);
      conn.setRequestMethod("GET");
      conn.setRequestProperty("Authorization", "Bearer " + token);
      int code = conn.getResponseCode();
      if (code != 200) return null;
      return readAll(conn.getInputStream());
    } catch (Throwable e) {
      return null;
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

  /**
   * Same null contract as get; the request body is always the fixed JSON with an empty "reads"
   * object.
   */
  private String post(String endpoint, String token) {
    HttpURLConnection conn = null;
    try {
      URL url = new URL(endpoint);
      conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(8000);
      conn.setReadTimeout(8000);
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      conn.setRequestProperty("Authorization", "Bearer " + token);
      OutputStream os = conn.getOutputStream();
      os.write("{\"reads\":{}}".getBytes(StandardCharsets.UTF_8));
      os.flush();
      os.close();
      int code = conn.getResponseCode();
      if (code != 200) return null;
      return readAll(conn.getInputStream());
    } catch (Throwable e) {
      return null;
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

  /**
   * Line breaks are dropped while joining, which is harmless for the JSON bodies read here.
   */
  private String readAll(java.io.InputStream in) throws Exception {
    BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    StringBuilder sb = new StringBuilder();
    String line;
    while ((line = r.readLine()) != null) sb.append(line);
    r.close();
    return sb.toString();
  }

  // ---------- 通知 ----------

  // ── 交流群聚合：20s 内同群的多条新消息攒起来，到点由 flushDigest 合成一条系统通知 ──
  private void aggregateDigest(final String rid, final String roomName, String sender, String text) {
    if (rid == null || rid.length() == 0) return;
    final String line = ((sender != null && sender.length() != 0) ? (sender + ": ") : "")
        + (text == null ? "" : text.trim());
    boolean first;
    synchronized (aggPend) {
      java.util.List<String> lines = aggLines.get(rid);
      if (lines == null) { lines = new java.util.ArrayList<String>(); aggLines.put(rid, lines); }
      // Caps the buffer at 5, so flushDigest's count never exceeds 5: seven messages in a window
      // show three lines, "2 more" and a count of 5.
      if (lines.size() < 5) lines.add(line); // 只留前 5 条内容
      first = !aggPend.containsKey(rid);
      if (first) aggPend.put(rid, Boolean.TRUE);
    }
    if (first) {
      aggHandler().postDelayed(new Runnable() {
        @Override public void run() { flushDigest(rid, roomName); }
      }, AGG_MS);
    }
  }

  // 窗口到点：取走该群缓冲合成一条再推。单条也走聚合。
  private void flushDigest(final String rid, final String roomName) {
    java.util.List<String> lines;
    // Removing both entries together lets the next message after the flush start a new window.
    synchronized (aggPend) {
      lines = aggLines.remove(rid);
      aggPend.remove(rid);
    }
    if (lines == null || lines.isEmpty()) return;
    StringBuilder sb = new StringBuilder();
    int shown = 0;
    for (String l : lines) {
      if (shown >= 3) break; // 正文最多展示前 3 条
      if (sb.length() > 0) sb.append("\n");
      sb.append(l);
      shown++;
    }
    if (lines.size() > 3) sb.append("\n…还有 ").append(lines.size() - 3).append(" 条");
    notifyDigest(rid, roomName, sb.toString(), lines.size());
  }

  // 聚合推送：标题为群名，正文为合并内容，走 velrerel_messages 通道；同群通知按 roomId 哈希原地替换。
  private void notifyDigest(String rid, String roomName, String body, int count) {
    if (Build.VERSION.SDK_INT >= 33) {
      if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
          != PackageManager.PERMISSION_GRANTED) {
        mark("有新消息，但通知权限未开启，被丢弃");
        return;
      }
    }
    try {
      String title = (roomName != null && roomName.trim().length() != 0) ? roomName.trim() : "启航资讯圈";
      String lead = (body == null || body.trim().length() == 0) ? "有新消息" : body.trim();
      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;

      Intent open = new Intent(this, MainActivity.class);
      open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      if (rid != null && rid.length() > 0) open.putExtra("roomId", rid);
      // 按房间区分 PendingIntent，避免不同房间的通知共用同一份 extras
      PendingIntent pi = PendingIntent.getActivity(this, rid != null ? rid.hashCode() : 0, open,
          Build.VERSION.SDK_INT >= 23
              ? (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
              : PendingIntent.FLAG_UPDATE_CURRENT);

      Notification.Builder b;
      if (Build.VERSION.SDK_INT >= 26) {
        b = new Notification.Builder(this, CH_MESSAGES);
      } else {
        b = new Notification.Builder(this);
      }
      b.setSmallIcon(R.mipmap.ic_launcher)
       .setContentTitle(title)
       .setContentText(count > 1 ? (lead.split("\n")[0] + " 等 " + count + " 条") : lead)
       .setStyle(new Notification.BigTextStyle().bigText(lead))
       .setAutoCancel(true)
       .setContentIntent(pi)
       .setPriority(Notification.PRIORITY_HIGH)
       .setDefaults(Notification.DEFAULT_ALL)
       .setWhen(System.currentTimeMillis())
       .setShowWhen(true);
      if (Build.VERSION.SDK_INT >= 21) b.setCategory(Notification.CATEGORY_MESSAGE);
      if (Build.VERSION.SDK_INT >= 21) b.setVisibility(Notification.VISIBILITY_PUBLIC);
      // Keeps ids in 1000..9999 and fixed per room, so a new digest replaces the old one: a hash
      // of 12345 gives 12345 % 9000 + 1000 = 4345.
      int nid = (rid != null && rid.length() != 0)
          ? (Math.abs(rid.hashCode()) % 9000 + 1000) : 9001;
      nm.notify(nid, b.build());
      lastNotifyAt = System.currentTimeMillis();
    } catch (Throwable ignored) {
    }
  }

  // 后台收到消息时弹一条系统通知：标题=群名、正文=消息。
  private void notifyMessage(String rid, String roomName, String sender, String text, String messageId) {
    if (Build.VERSION.SDK_INT >= 33) {
      if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
          != PackageManager.PERMISSION_GRANTED) {
        mark("有新消息，但通知权限未开启，被丢弃");
        return;
      }
    }
    try {
      // 标题 = 群名，群名空则兜底品牌名。
      String title = (roomName != null && roomName.trim().length() > 0) ? roomName.trim() : "启航资讯圈";
      String body = (text == null || text.trim().length() == 0) ? "有新消息" : text.trim();
      // 有发件人且与标题不同时把发件人补进正文，区分群里谁发的
      if (sender != null && sender.trim().length() != 0 && !sender.trim().equals(title)) {
        body = sender.trim() + "：" + body;
      }
      if (body.length() > 200) body = body.substring(0, 200) + "…";

      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;

      Intent open = new Intent(this, MainActivity.class);
      open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      if (rid != null && rid.length() > 0) {
        // 点通知直接打开对应房间
        open.putExtra("roomId", rid);
      }
      // 按房间区分 PendingIntent，避免不同房间的通知共用同一份 extras
      PendingIntent pi = PendingIntent.getActivity(
          this, rid != null ? rid.hashCode() : 0, open,
          Build.VERSION.SDK_INT >= 23
              ? (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
              : PendingIntent.FLAG_UPDATE_CURRENT);

      Notification.Builder b;
      if (Build.VERSION.SDK_INT >= 26) {
        b = new Notification.Builder(this, CH_MESSAGES);
      } else {
        b = new Notification.Builder(this);
      }
      b.setSmallIcon(R.mipmap.ic_launcher)
       .setContentTitle(title)
       .setContentText(body)
       .setStyle(new Notification.BigTextStyle().bigText(body))
       .setAutoCancel(true)
       .setContentIntent(pi)
       .setPriority(Notification.PRIORITY_HIGH)
       .setDefaults(Notification.DEFAULT_ALL)
       .setWhen(System.currentTimeMillis())
       .setShowWhen(true);
      if (Build.VERSION.SDK_INT >= 21) {
        b.setCategory(Notification.CATEGORY_MESSAGE);
      }
      // 锁屏全内容可见
      if (Build.VERSION.SDK_INT >= 21) {
        b.setVisibility(Notification.VISIBILITY_PUBLIC);
      }
      // 在线客服的 roomName 是 "在线客服"（非真群名），不给 subText
      if (roomName != null && roomName.length() > 0 && !"在线客服".equals(roomName)) {
        b.setSubText(roomName);
      }
      int nid;
      // Ids derived from the message id let a repeat of the same message replace its notification;
      // without an id the time modulo 100000 is used.
      if (messageId != null && messageId.length() != 0) {
        nid = Math.abs(messageId.hashCode());
      } else {
        nid = (int) (System.currentTimeMillis() % 100000);
      }
      // A zero id is moved to 1.
      if (nid == 0) nid = 1;
      nm.notify(nid, b.build());
      lastNotifyAt = System.currentTimeMillis();
    } catch (Throwable ignored) {
    }
  }

  /**
   * Ongoing, minimum-priority notification required for the foreground service; tapping it opens
   * the main screen.
   */
  private Notification buildKeepAliveNotification() {
    Intent open = new Intent(this, MainActivity.class);
    open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pi = PendingIntent.getActivity(
        this, 0, open,
        Build.VERSION.SDK_INT >= 23
            ? (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
            : PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder b;
    if (Build.VERSION.SDK_INT >= 26) {
      b = new Notification.Builder(this, CH_KEEPALIVE);
    } else {
      b = new Notification.Builder(this);
    }
    return b.setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle("启航资讯圈")
        .setContentText("正在后台接收消息，锁屏也能收到提醒")
        .setContentIntent(pi)
        .setOngoing(true)
        .setPriority(Notification.PRIORITY_MIN)
        .build();
  }

  /**
   * Channels exist only on API 26+; the keep-alive channel is created each time, while the message
   * channel is created only when absent so settings the user changed on it are left alone.
   */
  private void createChannels() {
    if (Build.VERSION.SDK_INT < 26) return;
    try {
      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;
      // 保活通道：极低重要度、静音无角标（只保活，不打扰）
      NotificationChannel ch = new NotificationChannel(
          CH_KEEPALIVE, "后台消息服务", NotificationManager.IMPORTANCE_MIN);
      ch.setDescription("保持后台接收消息，锁屏也能收到提醒");
      ch.setShowBadge(false);
      ch.enableVibration(false);
      ch.setSound(null, null);
      nm.createNotificationChannel(ch);
      // 消息通知通道：高重要度（横幅 + 震动 + 角标），仅在不存在时创建
      if (nm.getNotificationChannel(CH_MESSAGES) == null) {
        NotificationChannel msgCh = new NotificationChannel(
            CH_MESSAGES, "新消息通知", NotificationManager.IMPORTANCE_HIGH);
        msgCh.setDescription("直播间、交流群的新消息提醒");
        msgCh.enableVibration(true);
        msgCh.setShowBadge(true);
        msgCh.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(msgCh);
      }
      // 清理已废弃的旧通知通道
      com.velrerel.qq.MainActivity.purgeLegacyChannels(nm);
    } catch (Throwable ignored) {
    }
  }

  /**
   * Every call opens the same private file, so all threads share one preferences instance and its
   * in-memory state.
   */
  private SharedPreferences prefs() {
    return getSharedPreferences(SP, Context.MODE_PRIVATE);
  }

  // ---------- 已通知消息 id 去重 ----------

  private Set<String> loadSeen() {
    Set<String> set = new HashSet<String>();
    try {
      Set<String> raw = prefs().getStringSet(SP_SEEN, null);
      if (raw != null) set.addAll(raw);
    } catch (Throwable ignored) {
    }
    return set;
  }

  /**
   * Trims to 300 by walking the HashSet, so which ids are dropped follows hash order, not age;
   * apply updates memory at once and writes to disk later.
   */
  private void saveSeen(Set<String> set) {
    try {
      int max = 300;
      Iterator<String> it = set.iterator();
      while (set.size() > max && it.hasNext()) {
        it.next();
        it.remove();
      }
      prefs().edit().putStringSet(SP_SEEN, set).apply();
    } catch (Throwable ignored) {
    }
  }
}
