package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the transport engine and the session of the client, and runs the
 * timer driving the session's keep-alive and polling.
 */
public final class SessionManager
{
  public TransportEngine transport;
  private WvSession session = null;
  private Timer pollTimer = null;

  public SessionManager()
  {
    transport = TransportEngine.getInstance(this);
  }

  public final void setSession(WvSession session)
  {
    this.session = session;
  }

  /** calls session.checkAutoAway() every ms milliseconds */
  public final synchronized void startPollingTimer(int ms)
  {
    DebugLog.log("SessionManager.startPollingTimer " + ms);
    // Cancelling the old timer first means a second call replaces the schedule rather than adding
    // a second one.
    if (pollTimer != null)
    {
      pollTimer.cancel();
    }
    pollTimer = new Timer();
    // Runs first after ms and then every ms. Timer.schedule throws IllegalArgumentException unless
    // ms is above 0.
    pollTimer.schedule(new TimerTask()
    {
      public final void run()
      {
        // The session is read on the timer thread at each tick, so setSession must have run before
        // the first one.
        session.checkAutoAway();
      }
    }, ms, ms);
  }

  /** on exit: stops the polling timer */
  public final synchronized void stopPollingTimer()
  {
    if (pollTimer != null)
    {
      pollTimer.cancel();
      pollTimer = null;
    }
  }

  /** logged in with the given session id */
  public final boolean hasActiveSession(String sessionId)
  {
    return session != null && session.isLoggedIn() && sessionId != null && sessionId.equals(session.getSessionId());
  }

  public final boolean allSessionsClosed()
  {
    return session == null || !session.isSessionActive();
  }

  /** the stored password of the user */
  public final String getStoredPassword(String user)
  {
    // Only the user named in config 101 gets a password; any other user, or null, gets an empty
    // string.
    if (user != null && user.equals(AppConfig.getConfigString((short) 101)))
    {
      return AppConfig.getConfigString((short) 102);
    }
    return "";
  }
}
