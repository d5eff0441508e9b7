package net.jalnero.tnc.HttpNAR;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Properties;

import org.trustedcomputinggroup.tnc.TNCException;
import org.trustedcomputinggroup.tnc.ifimc.IMC;

/**
 * Runs the TNC handshake with the IVE for the launcher.
 *
 * The launcher sends its sign-in values after the start action, one
 * name=value line each (DSPREAUTH, DSSIGNIN, optionally ivehost), ended by
 * an empty line. Each batch of IMC messages is posted to tnchcupdate.cgi;
 * the IMV messages in the reply are handed to the IMCs until the IVE sends
 * the integrity result, which is written back to the launcher.
 */
public class TncHandshake {
    private static final String cls = "TncHandshake: ";

    /* IF-IMC connection states */
    private static final long STATE_CREATE = 0;
    private static final long STATE_HANDSHAKE = 1;
    private static final long STATE_ACCESS_ALLOWED = 2;
    private static final long STATE_ACCESS_NONE = 4;
    private static final String[] STATE_NAMES = {"create", "handshake", "allowed", "isolated", "none"};

    private HttpNAR mNar;
    private IMC mTncc;
    private String mUserAgent;
    private long mLoginTimeout;
    private String mIveHost = HttpNAR.gIveHost;
    private String mCookie = null;
    private String mSignIn = null;
    private boolean mLoggedIn = false;
    private boolean mShowRemediationData = true;
    private TncConnection mConn = null;
    private LoginTimeoutThread mLoginTimeoutThread = null;
    private StringBuffer mRemediation = new StringBuffer();

    public TncHandshake(HttpNAR nar, IMC tncc, String userAgent, long loginTimeout) {
        mNar = nar;
        mTncc = tncc;
        mUserAgent = userAgent;
        mLoginTimeout = loginTimeout;
    }

    /**
     * Reads the sign-in values, runs the handshake and writes its result.
     */
    public void runHandshake(BufferedReader in, OutputStream out) throws IOException {
        Properties data = readData(in);
        mIveHost = data.getProperty("ivehost", mIveHost);
        mCookie = data.getProperty("DSPREAUTH");
        mSignIn = data.getProperty("DSSIGNIN");
        NARUtil.logInfo(cls + "starting handshake with " + mIveHost);

        writeResult(out, handshake());

        if (mLoginTimeout > 0 && null == mLoginTimeoutThread) {
            mLoginTimeoutThread = new LoginTimeoutThread(this, mLoginTimeout);
            // the login check must not keep the NAR running after stop
            mLoginTimeoutThread.setDaemon(true);
            mLoginTimeoutThread.start();
        }
    }

    /**
     * Reads the new DSPREAUTH cookie sent with the setcookie action.
     */
    public void updateCookie(BufferedReader in) throws IOException {
        mCookie = readData(in).getProperty("DSPREAUTH", mCookie);
    }

    /**
     * Runs the handshake again and writes its result.
     */
    public void tryAgain(OutputStream out) throws IOException {
        writeResult(out, handshake());
    }

    public void setShowRemediationData(boolean show) {
        mShowRemediationData = show;
    }

    /**
     * Runs the handshake again on the same connection (periodic check).
     */
    public void retryHandshake() throws TNCException {
        long state = handshake();
        NARUtil.logInfo(cls + "handshake retry ended with " + STATE_NAMES[(int)state]);
    }

    public boolean isLoggedIn() {
        return mLoggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        mLoggedIn = loggedIn;
    }

    public String getIcURL() {
        return mIveHost;
    }

    public String getCookie() {
        return mCookie;
    }

    /**
     * Stops the NAR; called when the user did not sign in in time.
     */
    public void stop() {
        mNar.stop();
    }

    /**
     * Exchanges TNC messages with the IVE until it sends the integrity
     * result. Returns the connection state the handshake ended in.
     */
    private synchronized long handshake() {
        long state = STATE_ACCESS_NONE;
        HttpConnection http = new HttpConnection(mIveHost, mCookie, mUserAgent, mSignIn);
        mRemediation.setLength(0);
        try {
            if (null == mConn) {
                mConn = new TncConnection(this);
                mTncc.notifyConnectionChange(mConn, STATE_CREATE);
            }
            mTncc.notifyConnectionChange(mConn, STATE_HANDSHAKE);
            mConn.clear();
            mTncc.beginHandshake(mConn);

            boolean first = true;
            long result = -1;
            while (result < 0) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                int rv = http.sendUpdate(mConn.getAccumulatedMessages(), response, first);
                mConn.clear();
                first = false;
                if (200 != rv) {
                    NARUtil.logError(cls + "tnchcupdate.cgi returned " + rv);
                    break;
                }
                if (0 == response.size()) {
                    NARUtil.logError(cls + "no integrity result from the IVE");
                    break;
                }
                result = processResponse(response.toByteArray());
            }
            if (result >= 0 && result <= STATE_ACCESS_NONE - STATE_ACCESS_ALLOWED) {
                state = STATE_ACCESS_ALLOWED + result;
            }
            mTncc.notifyConnectionChange(mConn, state);
        } catch (Exception e) {
            NARUtil.logException(e);
            mRemediation.append("reason=").append(e.getMessage()).append('\n');
        }
        mCookie = http.getCookie();
        if (http.getLastSessionStatus()) {
            setLoggedIn(true);
        }
        if (http.getCheckInterval() > 0) {
            mNar.scheduleHandshakeRetry(http.getCheckInterval(), mConn);
        }
        NARUtil.logInfo(cls + "handshake ended with " + STATE_NAMES[(int)state]);
        return state;
    }

    /**
     * Hands the IMV messages of a reply to the IMCs and collects the
     * result AVPs. Returns the integrity result, or -1 if there is none.
     */
    private long processResponse(byte[] response) throws Exception {
        long result = -1;
        boolean gotMessages = false;
        for (Iterator it = new DiameterAVPSequence(response).iterator(); it.hasNext();) {
            DiameterAVP payload = (DiameterAVP)it.next();
            if (DiameterAVP.RAD_ATTR_FUNK_TNC_PAYLOAD != payload.getAVPCode()) {
                continue;
            }
            for (Iterator avps = new DiameterAVPSequence(payload.getAVPValue()).iterator(); avps.hasNext();) {
                DiameterAVP avp = (DiameterAVP)avps.next();
                String value = new String(avp.getAVPValue());
                switch (avp.getAVPCode()) {
                case DiameterAVP.RAD_ATTR_FUNK_TNC_MESSAGE_BATCH:
                    for (Iterator msgs = new DiameterAVPSequence(avp.getAVPValue()).iterator(); msgs.hasNext();) {
                        DiameterAVP msg = (DiameterAVP)msgs.next();
                        if (DiameterAVP.RAD_ATTR_FUNK_TNC_INTEGRITY_MESSAGE == msg.getAVPCode()) {
                            ByteBuffer bb = ByteBuffer.wrap(msg.getAVPValue());
                            long type = bb.getInt() & 0xFFFFFFFFL;
                            byte[] data = new byte[bb.remaining()];
                            bb.get(data);
                            mTncc.receiveMessage(mConn, type, data);
                            gotMessages = true;
                        }
                    }
                    break;
                case DiameterAVP.RAD_ATTR_FUNK_INTEGRITY_RESULT:
                    result = ByteBuffer.wrap(avp.getAVPValue()).getInt();
                    break;
                case DiameterAVP.RAD_ATTR_FUNK_TNC_TNCS_REASON:
                    mRemediation.append("reason=").append(value).append('\n');
                    break;
                case DiameterAVP.RAD_ATTR_FUNK_UAC_POLICY_NAME:
                    mRemediation.append("policy=").append(value).append('\n');
                    break;
                case DiameterAVP.RAD_ATTR_FUNK_UAC_POLICY_REMEDIATION:
                    mRemediation.append("remediation=").append(value).append('\n');
                    break;
                case DiameterAVP.RAD_ATTR_FUNK_UAC_POLICY_CUSTOM_INSTRUCTIONS:
                    mRemediation.append("instructions=").append(value).append('\n');
                    break;
                }
            }
        }
        if (gotMessages) {
            mTncc.batchEnding(mConn);
        }
        return result;
    }

    /**
     * Writes the result, the current cookie and, unless hidden, the
     * remediation data to the launcher, then closes the connection.
     */
    private void writeResult(OutputStream out, long state) throws IOException {
        PrintWriter writer = new PrintWriter(out);
        writer.println("result=" + STATE_NAMES[(int)state]);
        writer.println("DSPREAUTH=" + mCookie);
        if (mShowRemediationData) {
            writer.print(mRemediation);
        }
        writer.close();
    }

    /**
     * Reads name=value lines up to an empty line or the end of the stream.
     */
    private Properties readData(BufferedReader in) throws IOException {
        Properties data = new Properties();
        String line;
        while (null != (line = in.readLine()) && line.length() > 0) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                data.setProperty(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        return data;
    }
}
