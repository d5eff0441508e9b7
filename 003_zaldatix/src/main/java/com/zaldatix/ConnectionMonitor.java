package com.zaldatix;

/**
 * Watches the reader's connection to the IVE on its own thread while the
 * tunnel is in use: after a quiet spell it starts a missing reader,
 * restarts a stalled one while the session is still alive (closing all
 * when it is not), and stops once no socket has been open for long. It
 * also runs the writer under the reader's connection id.
 */
class ConnectionMonitor implements Runnable
{
  static final int CHECK_INTERVAL = 10000;

  private static Object lock = new Object();
  private static Thread thread = null;
  private static volatile long lastActivity = System.currentTimeMillis();

  /** A socket was opened or closed: runs the monitor, and checks now if quiet. */
  static void notifyMonitor() {
    synchronized (lock) {
      if (thread == null || !thread.isAlive()) {
        thread = new Thread(Watcher.watcher().threadGroup(), new ConnectionMonitor(), "Monitor");
        thread.setDaemon(true);
        thread.start();
      }
      lock.notifyAll();
    }
  }

  /** All sockets were closed: the quiet spell starts now. */
  static void resetMonitor() {
    markActivity();
  }

  static void markActivity() {
    lastActivity = System.currentTimeMillis();
  }

  static void onConnected(int connectionId) {
    markActivity();
    Watcher.call("ZaldatixWriter", "start", new Integer(connectionId));
  }

  /** Stops the monitor and the writer. */
  static void stop() {
    synchronized (lock) {
      thread = null;
      lock.notifyAll();
    }
    Watcher.call("ZaldatixWriter", "abort", null);
  }

  private static boolean stopped() {
    synchronized (lock) {
      return thread != Thread.currentThread();
    }
  }

  public void run() {
    while (true) {
      synchronized (lock) {
        try {
          lock.wait(CHECK_INTERVAL);
        } catch (InterruptedException e) {
          thread = null;
        }
      }
      if (stopped())
        return;
      if (System.currentTimeMillis() - lastActivity < CHECK_INTERVAL)
        continue;

      switch (Reader2.checkConnectionStatus()) {
        case 4: // stalled
          if (Reader2.checkSession()) {
            Reader2.abortReader(false);
            Reader2.startReader(Watcher.watcher());
          } else if (stopped()) { // checkSession found the session expired
            ZaldatixSocket.closeAllWithAction("Session expired", false);
            return;
          }
          break;
        case 5: // sockets open but no reader
          Reader2.startReader(Watcher.watcher());
          break;
        case 6: // no sockets for long
          stop();
          return;
      }
    }
  }
}
