package com.zaldatix;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 * Starts and stops the tunnel's worker threads as the sockets ask, one
 * action at a time on its own thread: a new socket starts the reader (which
 * starts the writer once connected), a writer error makes the reader
 * reconnect, closing all stops both. Reader2, ConnectionMonitor, the
 * writer and the tunnel's ZaldatixSocket are called by name: this class is
 * also built with the parts that hold other copies of ZaldatixSocket.
 */
public class Watcher implements Runnable
{
    static final int NEW_SOCKET = 1;
    static final int CLOSE_ALL_PAUSE = 2;
    static final int CLOSE_ALL = 3;
    static final int WRITER_ERROR = 4;
    static final int PAUSE_MILLIS = 5000;

    private static Watcher instance = new Watcher();

    private ThreadGroup group = new ThreadGroup("Zaldatix");
    private ThreadGroup readerGroup = new ThreadGroup(group, "Zaldatix reader");
    private Thread thread = null;
    // pairs of reason and action
    private Vector actions = new Vector();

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
            Logger.log("src/Watcher.java", 33, Logger.Info, "wantAction " + action + ": " + reason);
        synchronized (instance) {
            instance.actions.addElement(new Object[] {reason, new Integer(action)});
            if (instance.thread == null) {
                instance.thread = new Thread(instance.group, instance, "Watcher");
                instance.thread.setDaemon(true);
                instance.thread.start();
            }
            instance.notifyAll();
        }
    }

    static void abort()
    {
        if (Logger.isLogging())
            Logger.log("src/Watcher.java", 39, Logger.Info, "abort");
        synchronized (instance) {
            instance.thread = null;
            instance.actions.removeAllElements();
            instance.notifyAll();
        }
        call("Reader2", "abortReader", Boolean.TRUE);
        call("ConnectionMonitor", "stop", null);
    }

    public void run()
    {
        while (true) {
            Object[] next;
            synchronized (this) {
                while (thread == Thread.currentThread() && actions.isEmpty()) {
                    try {
                        wait();
                    }
                    catch (InterruptedException e) {
                        thread = null;
                    }
                }
                if (thread != Thread.currentThread())
                    return;
                next = (Object[]) actions.remove(0);
            }
            int action = ((Integer) next[1]).intValue();
            if (Logger.isLogging())
                Logger.log("src/Watcher.java", 90, Logger.Info, "Action " + action + ": " + next[0]);

            if (action == NEW_SOCKET) {
                call("Reader2", "startReader", this);
            }
            else if (action == WRITER_ERROR) {
                // reconnect under the same connection id; the writer restarts once connected
                call("Reader2", "abortReader", Boolean.FALSE);
                call("Reader2", "startReader", this);
            }
            else if (action == CLOSE_ALL || action == CLOSE_ALL_PAUSE) {
                if (Boolean.TRUE.equals(call("ZaldatixSocket", "hasOpenChannels", null)))
                    call("ZaldatixSocket", "closeAllConnections", next[0]);
                call("Reader2", "abortReader", Boolean.TRUE);
                call("ConnectionMonitor", "stop", null);
                if (action == CLOSE_ALL_PAUSE) {
                    try {
                        Thread.sleep(PAUSE_MILLIS);
                    }
                    catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    /** Calls the static method of that name of a tunnel class, with no or one argument. */
    static Object call(String className, String method, Object arg)
    {
        try {
            Method[] methods = Class.forName("com.zaldatix." + className).getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(method)
                    && methods[i].getParameterTypes().length == (arg == null ? 0 : 1)) {
                    methods[i].setAccessible(true);
                    return methods[i].invoke(null, (arg == null) ? new Object[0] : new Object[] {arg});
                }
            }
            throw new NoSuchMethodException(className + "." + method);
        }
        catch (InvocationTargetException e) {
            Logger.log("src/Watcher.java", 135, e.getTargetException());
        }
        catch (Throwable t) {
            Logger.log("src/Watcher.java", 138, Logger.Error, "Cannot call " + className + "." + method + ": " + t);
        }
        return null;
    }
}
