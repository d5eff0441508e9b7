package com.zaldatix;

/**
 * Starts and stops the tunnel's worker threads as the sockets ask.
 * (Its actions are filled in with the multiplexed tunnel.)
 */
public class Watcher
{
    private static Watcher instance = new Watcher();

    private ThreadGroup group = new ThreadGroup("Zaldatix");
    private ThreadGroup readerGroup = new ThreadGroup(group, "Zaldatix reader");

    static Watcher watcher()
    {
        return instance;
    }

    ThreadGroup threadGroup()
    {
        return group;
    }

    ThreadGroup readerThreadGroup()
    {
        return readerGroup;
    }

    static void wantAction(String reason, int action)
    {
        if (Logger.isLogging())
            Logger.log("src/Watcher.java", 33, 2, "wantAction " + action + ": " + reason);
    }

    static void abort()
    {
        if (Logger.isLogging())
            Logger.log("src/Watcher.java", 39, 2, "abort");
    }
}
