/*
 * Wraps a MethodChannel.Result so that a pod may reply from any thread. Each reply is queued on
 * the main looper and forwarded unchanged.
 */
package com.obledex.pods.utils;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

/**
 * Posts each reply to the main looper, where Flutter wants replies to be made.
 */
public class ResultWrapper implements MethodChannel.Result {
  private final MethodChannel.Result result;
  /**
   * The handler is tied to the main looper whatever thread builds the wrapper. Even a reply made
   * on the main thread therefore runs later rather than inline, so tests must idle the looper to
   * see it.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  public ResultWrapper(MethodChannel.Result result) {
    this.result = result;
  }

  @Override
  public void success(final Object value) {
    handler.post(() -> result.success(value));
  }

  @Override
  public void error(final String errorCode, final String errorMessage, final Object errorDetails) {
    handler.post(() -> result.error(errorCode, errorMessage, errorDetails));
  }

  @Override
  public void notImplemented() {
    handler.post(result::notImplemented);
  }
}
