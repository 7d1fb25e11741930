/*
 * Receives analytics connector messages, takes the event name and its params bundle from each, and
 * forwards the event to one of two receivers chosen by the params' "_o" entry; both receivers
 * start null and are set by the connector wrapper once its listener registration succeeds.
 */
package analytics.bridge;

import android.os.Bundle;

import connector.AnalyticsConnector;

import events.EventReceiver;

import logging.Logger;

import java.util.Locale;

class AnalyticsListener implements AnalyticsConnector.Listener {
  private EventReceiver primaryListener;
  private EventReceiver fallbackListener;

  /**
   * A receiver that has not been set yet means the event is dropped.
   */
  private static void dispatch(EventReceiver listener, String eventId, Bundle params) {
    if (listener == null) {
      return;
    }
    listener.onEvent(eventId, params);
  }

  /**
   * "clx" in "_o" picks the primary receiver; any other value, or no "_o" entry at all, picks the
   * fallback.
   */
  private void dispatchEvent(String eventId, Bundle params) {
    dispatch(
        "clx".equals(params.getString("_o"))
            ? primaryListener
            : fallbackListener,
        eventId,
        params);
  }

  @Override
  public void onMessageTriggered(int numberOfMessages, Bundle extras) {
    Logger.getLogger()
        .verbose(String.format(Locale.US, "Analytics listener received message. ID: %d, Extras: %s",
            numberOfMessages, extras));
    if (extras == null) {
      return;
    }

    String eventId = extras.getString("name");
    if (eventId == null) {
      return;
    }

    Bundle params = extras.getBundle("params");
    if (params == null) {
      params = new Bundle();
    }

    dispatchEvent(eventId, params);
  }

  public void setFallbackListener(EventReceiver listener) {
    this.fallbackListener = listener;
  }

  public void setPrimaryListener(EventReceiver listener) {
    this.primaryListener = listener;
  }
}
