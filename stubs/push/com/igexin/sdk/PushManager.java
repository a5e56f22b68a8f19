// Stand-in for the push SDK's PushManager: the real SDK is served by no registry reached here.
// It keeps only the members the app calls and does no pushing; the service's own stream and
// polling deliver the messages.
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
  private static final PushManager INSTANCE = new PushManager();

  public static PushManager getInstance() {
    return INSTANCE;
  }

  public void initialize(Context context) {
  }
}
