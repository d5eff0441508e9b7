package com.zaldatix;

/**
 * Watches the reader's connection to the IVE.
 * (Its checks are filled in with the multiplexed tunnel.)
 */
class ConnectionMonitor
{
  static void notifyMonitor() {
  }

  static void resetMonitor() {
  }

  static void markActivity() {
  }

  static void onConnected(int connectionId) {
  }

  static void stop() {
  }
}
