package analytics.bridge;

import android.os.Bundle;

import breadcrumbs.DisabledEventSource;
import breadcrumbs.EventListener;
import breadcrumbs.EventSource;

import connector.AnalyticsConnector;

import events.ConnectorEventLogger;
import events.EventLogger;
import events.EventSubscriber;
import events.TimedEventLogger;
import events.UnavailableEventLogger;

import inject.Deferred;
import inject.Provider;

import logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Connects Crashlytics to Firebase Analytics once the analytics connector becomes available.
 * Listeners registered before then are kept and handed to the real subscriber.
 */
public class AnalyticsConnectorWrapper {
  private final Deferred<AnalyticsConnector> connectorProvider;
  /**
   * Written once, from the connector callback; volatile so lambdas handed out earlier see the
   * replacement without locking.
   */
  private volatile EventSource subscriber;
  /**
   * Guarded by this; only appended while the disabled source is still installed.
   */
  private final List<EventListener> pendingListeners;
  private volatile EventLogger logger;

  public AnalyticsConnectorWrapper(Deferred<AnalyticsConnector> connectorProvider) {
    this(connectorProvider, new DisabledEventSource(), new UnavailableEventLogger());
  }

  private void subscribeToConnector() {
    connectorProvider.whenAvailable(this::onConnectorAvailable);
  }

  private void logEvent(String name, Bundle params) {
    logger.logEvent(name, params);
  }

  private void addListener(EventListener listener) {
    // The check, queueing and register share the lock with the swap, so each listener is either
    // queued before the swap or registered with the real subscriber.
    synchronized (this) {

      // Determine if the dummy subscriber is still present.
      // If so, add the listener to the temporary collection of pending listeners.
      if (subscriber instanceof DisabledEventSource) {
        pendingListeners.add(listener);
      }

      // Add the listener to the current subscriber, whichever it is.
      subscriber.register(listener);
    }
  }

  private void onConnectorAvailable(Provider provider) {
    Logger.getLogger().debug("AnalyticsConnector now available.");
    AnalyticsConnector analytics = (AnalyticsConnector) provider.get();
    ConnectorEventLogger analyticsConnector = new ConnectorEventLogger(analytics);

    // Primary listener is one that can processes "clx" messages.
    // Fallback listener is one that can process all other events.
    AnalyticsListener primaryListener = new AnalyticsListener();
    // A null handle means neither origin registered; the placeholder subscriber and logger stay in
    // place.
    if (registerCrashlyticsListener(analytics, primaryListener) != null) {
      Logger.getLogger().debug("Registered Firebase Analytics listener.");

      EventSubscriber subscriber = new EventSubscriber();

      TimedEventLogger logger =
          new TimedEventLogger(analyticsConnector, 500, TimeUnit.MILLISECONDS);

      // The listener is already registered here, so events arriving before its targets are set
      // reach null receivers and are dropped.
      synchronized (this) {
        // Immediately add all previously deferred listeners.
        for (EventListener pendingListener : pendingListeners) {
          subscriber.register(pendingListener);
        }

        // Set the subscriber to forward to the new stuff.
        primaryListener.setFallbackListener(subscriber);
        primaryListener.setPrimaryListener(logger);

        // Swap in the real subscriber and logger.
        this.subscriber = subscriber;
        this.logger = logger;
      }
    } else {
      Logger.getLogger()
          .warning("Could not register Firebase Analytics listener; a listener is already registered.");
    }
  }

  private static AnalyticsConnector.ListenerHandle registerCrashlyticsListener(
      AnalyticsConnector analytics, AnalyticsListener analyticsListener) {

    // Register listener with origin="clx".
    AnalyticsConnector.ListenerHandle handler =
        analytics.registerListener("clx", analyticsListener);

    // The "crash" origin is tried only when "clx" fails; the update warning is logged only if that
    // fallback succeeds.
    if (handler == null) {
      Logger.getLogger()
          .debug("Could not register AnalyticsConnectorListener with Crashlytics origin.");
      handler =
          analytics.registerListener(
              "crash", analyticsListener);

      if (handler != null) {
        Logger.getLogger()
            .warning(
                "A new version of the Google Analytics for Firebase SDK is now available. "
                    + "For improved performance and compatibility with Crashlytics, "
                    + "please update to the latest version.");
      }
    }

    return handler;
  }

  /**
   * A {@link EventLogger} that allows Crashlytics to log events to Firebase Analytics.
   *
   * @return The {@link EventLogger} for Crashlytics to log to Firebase.
   */
  public EventLogger getLogger() {
    // The field is read on every call, so a logger obtained before the connector arrives starts
    // forwarding once it does.
    return (name, params) -> logEvent(name, params);
  }

  /**
   * A {@link EventSource} that allows Crashlytics to register as a listener for
   * events dispatched by Firebase Analytics.
   *
   * @return The {@link EventSource} for Crashlytics to register as a
   *     listener.
   */
  public EventSource getSubscriber() {
    // Same late binding as getLogger: each call goes through addListener and the current
    // subscriber.
    return listener -> addListener(listener);
  }

  /**
   * Creates an instance of {@link AnalyticsConnectorWrapper}.
   *
   * <p>The given subscriber and logger are used until the analytics connector becomes
   * available, and are then replaced by the real ones.
   *
   * @param connectorProvider the deferred analytics connector.
   */
  public AnalyticsConnectorWrapper(
      Deferred<AnalyticsConnector> connectorProvider,
      EventSource subscriber,
      EventLogger logger) {
    this.connectorProvider = connectorProvider;
    this.subscriber = subscriber;
    this.pendingListeners = new ArrayList<>();
    this.logger = logger;
    // Called last so every field is assigned before the availability callback can run.
    subscribeToConnector();
  }
}
