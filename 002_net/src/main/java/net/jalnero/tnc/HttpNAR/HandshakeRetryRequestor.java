package net.jalnero.tnc.HttpNAR;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.trustedcomputinggroup.tnc.TNCException;
import org.trustedcomputinggroup.tnc.ifimc.IMCConnection;

/**
 * HandshakeRetryRequestor
 * HandshakeRetryRequestor is a worker thread that delays handshake retries
 * until their scheduled time. Every 10 seconds it triggers all requests
 * whose time has come.
 */
public class HandshakeRetryRequestor extends Thread {

    /**
     * Synchronized wrapper so requestHandshakeRetry can add from any thread while run drains it.
     */
    private Collection mRequests;
    private boolean mTerminate;
    
    public HandshakeRetryRequestor() {
        mRequests = Collections.synchronizedCollection(new Vector());
        mTerminate = false;
    }
    
    private class HandshakeRequest {
        long mRequestReason;
        IMCConnection mConnection;
        Date mTimestamp; 
        
        HandshakeRequest(long timestamp, IMCConnection connection, long reason) {
            mRequestReason = reason;
            mConnection = connection;
            mTimestamp = new Date(timestamp);
        }
    }
    
    public void run() {        
        NARUtil.logInfo("HandshakeRetryRequestor is started");
        try {
            Date timestamp;
            HandshakeRequest request;
            Vector stage = new Vector();

            while (true) {
                synchronized(this) {
                    // Waiting under this lock pairs with terminate's notify. A terminate that
                    // comes while the loop is running rather than waiting is seen after the next
                    // wait, up to 10 seconds later.
                    wait(10 * 1000); // 10 seconds
                    if (mTerminate) {
                        break;
                    }
                }
                timestamp = new Date(); // get current time
                stage.clear();
                // Iterating a synchronized collection needs its lock held by hand; adds block
                // until the due requests are taken out.
                synchronized(mRequests) {
                    // build stage of the requests to execute
                    for (Iterator iter = mRequests.iterator(); iter.hasNext();) {
                        request = (HandshakeRequest)iter.next();
                        // Requests whose time has already passed, including ones scheduled in the
                        // past, fire on the next tick.
                        if (request.mTimestamp.compareTo(timestamp) <= 0) {
                            // append request to stage and remove from mRequests
                            stage.add(request);
                            iter.remove();
                        }
                    }
                }
                // trigger handshake retry
                for (int i = 0; i < stage.size(); i++) {
                    request = (HandshakeRequest)(stage.elementAt(i));
                    try {
                        request.mConnection.requestHandshakeRetry(request.mRequestReason);
                    } catch (TNCException e) {
                        NARUtil.logException(e);                 
                    }
                }
            }
        } catch (Exception e) {
            NARUtil.logException(e);                 
        }
        NARUtil.logInfo("HandshakeRetryRequestor is terminated");
    }
    
    /*
     * Register new trigger time to request handshake retry
     * @param retryTime time (in milliseconds since the epoch) at which to initiate retry
     * @param connection TNCC connection
     * @param reason handshake retry reason
     */
    public void requestHandshakeRetry(long retryTime, IMCConnection connection, long reason) {
        // Times are only checked on the 10-second tick, so a retry can run up to about 10 seconds
        // late.
        mRequests.add(new HandshakeRequest(retryTime, connection, reason));
        NARUtil.logInfo("HandshakeRetryRequestor new request will execute at " + (new Date(retryTime)).toString());
    }
    
    public synchronized void terminate() {
        mTerminate = true;
        // Wakes the thread at once if it is waiting, instead of after the rest of the 10 seconds.
        this.notify();
    }
}
