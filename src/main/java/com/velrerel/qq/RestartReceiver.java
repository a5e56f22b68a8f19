package com.velrerel.qq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

// 看门狗与重启闹钟的落点：带着收到的 action（WATCHDOG / RESTART）拉起后台服务
public class RestartReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Intent svc = new Intent(context, KeepAliveService.class);
    svc.setAction(intent.getAction());
    if (Build.VERSION.SDK_INT >= 26) {
      context.startForegroundService(svc);
    } else {
      context.startService(svc);
    }
  }
}
