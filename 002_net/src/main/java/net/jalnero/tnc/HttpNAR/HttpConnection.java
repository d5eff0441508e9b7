/*
 * Exchanges TNC messages with a remote host over HTTPS. sendUpdate Base64-encodes a message and
 * posts it as connId, msg and optional firsttime fields, sending the preauth and sign-in cookies.
 * It takes any replacement DSPREAUTH cookie from the response headers and, on status 200, passes
 * the body to parseHttpResponse. The parser checks and stores the connection id, decodes the reply
 * into the caller's stream, and records the check interval and last session status, which the
 * getters return. mConnId is shared state across calls: zero means no handshake is in progress.
 */
package net.jalnero.tnc.HttpNAR;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpConnection {
    private static final String cls = "TNCoHTTP: ";    

    private String mIveHost = null;
    private String mPreauthCookie = null;
    private String mSignIn = null;
    private String mPreauthOpts = null;
    private String mUserAgent;
    /**
     * Zero until a reply assigns an id; each parsed reply overwrites it, so a reply carrying
     * connId=0 ends the handshake as seen by isHandshakeInProgress.
     */
    private int mConnId = 0;
    /**
     * In minutes, as the log line reports; it keeps its previous value when a reply has no
     * interval line.
     */
    private long mCheckInterval = 0;
    /**
     * Set from the SESSION line of a reply; it is left unchanged when that line is absent.
     */
    private boolean mLastSessionStatus = false;
    
    public HttpConnection(String iveHost, String preauthCookie, String userAgent, String signIn) {
        mIveHost = iveHost;
        mPreauthCookie = preauthCookie;
        mUserAgent = userAgent;
        mSignIn = signIn;
    }
    
    public String getCookie() {
        return mPreauthCookie;
    }
    
    public boolean isHandshakeInProgress() {
        return (0 != mConnId);
    }
    
    public boolean getLastSessionStatus() {
        return (mLastSessionStatus);
    }
    
    public long getCheckInterval() {
        return (mCheckInterval);
    }
    
    public int sendUpdate(byte[] message, ByteArrayOutputStream tnc_response, boolean isFirstMessage) throws Exception {
        String encoded_message;
        URL url;
        HttpsURLConnection conn;
        OutputStream os;
        int i, rv;
        String key;
        PrintWriter printer;

        NARUtil.logInfo(cls + "sending update = ");
        NARUtil.logData(message);

        encoded_message = Base64.byteArrayToBase64(message);

        // open connection

        String update_url = "https://" + mIveHost + "/dana-na/hc/tnchcupdate.cgi";

        NARUtil.logInfo(cls + "opening connection to " + update_url);

        url = new URL(update_url);
        conn = (HttpsURLConnection)(url.openConnection());
        conn.setDoOutput(true);
        conn.setDoInput(true);

        conn.setRequestProperty("Cookie", "DSPREAUTH=" + mPreauthCookie + ";DSSIGNIN=" + mSignIn);
        // An empty user agent leaves the connection's default User-Agent header in place.
        if (mUserAgent.length() > 0) {
            conn.setRequestProperty("User-Agent", mUserAgent);
        }

        NARUtil.setConnectTimeout(conn, 2000);
        conn.connect();

        // send TNC  message

        os = conn.getOutputStream();
        printer = new PrintWriter(os);

        NARUtil.logInfo(cls + "sending update...");
        printer.print("connId=");
        printer.print(mConnId);
        printer.print(";");
        printer.print("msg=");
        printer.print(encoded_message);
        printer.print(";");
        // Only the first message of an exchange carries this flag.
        if (isFirstMessage) {
            printer.print ("firsttime=1;");
        }
        // Closing the writer flushes the body and ends the request output; this must happen before
        // the response headers and code are read below.
        printer.close();

        // get DSPREAUTH

        for (i = 1; (key = conn.getHeaderFieldKey (i)) != null; i++) {
            String val;

            val = conn.getHeaderField (i);
            if (key.equalsIgnoreCase("Set-Cookie") && val.startsWith("DSPREAUTH=")) {
                int k;

                k = val.indexOf(';');
                // cookie without attributes
                if (k < 0)
                    k = val.length();
                // Offset 10 is the length of "DSPREAUTH="; for "DSPREAUTH=abc; path=/" the cookie
                // becomes "abc" and the options "; path=/", and with no ';' the options are empty.
                mPreauthCookie = val.substring(10, k);
                mPreauthOpts = val.substring(k);
                NARUtil.logInfo(cls + "received response DSPREAUTH = " + mPreauthCookie + mPreauthOpts);
            }
        }

        rv = conn.getResponseCode();
        NARUtil.logInfo(cls + "received response code = " + rv);

        // On any other status the caller's response stream is left untouched, and the caller must
        // judge the returned code.
        if (rv == 200) {
            parseHttpResponse(new BufferedReader(new InputStreamReader(conn.getInputStream())), tnc_response);
        }
        conn.disconnect();

        return (rv);
    }

    private void parseHttpResponse(BufferedReader br, ByteArrayOutputStream message) throws Exception {
        String line;
        int conn_id;

        // Expected body is: one ignored line, a connId= line, a msg= line whose Base64 may
        // continue over further lines up to a blank line, then optional interval= and SESSION=
        // lines.
        br.readLine(); // skip first line
        line = br.readLine();
        if (false == line.startsWith("connId=")) {
            NARUtil.logInfo(cls + "invalid response from tnchcupdate.cgi: " + line);
            throw (new Exception("Invalid response from TNCS"));
        }

        conn_id = Integer.parseInt(line.substring("connId=".length()));

        // A zero on either side is accepted; for example a stored id of 5 and a reply id of 0
        // passes and resets mConnId to 0.
        if ((0 != mConnId) && (0 != conn_id) && (conn_id != mConnId)) { // received handshake from different TNCS session
            NARUtil.logInfo(cls + "invalid response from tnchcupdate.cgi: " + line);
            throw (new Exception("Invalid response from TNCS"));
        }

        mConnId = conn_id;

        line = br.readLine();
        if (false == line.startsWith("msg=")) {
            NARUtil.logInfo(cls + "invalid response from tnchcupdate.cgi: " + line);
            throw (new Exception("Invalid response from TNCS"));
        }

        line = line.substring("msg=".length());
        String encoded_reply = "";
        
        // A blank line or end of input ends the Base64 text, so the following lines are read as
        // interval and session status.
        while (null != line && line.length() > 0) {
            encoded_reply += line;
            line = br.readLine();
        }

        if (encoded_reply.length() > 0) {
            message.write(Base64.base64ToByteArray(encoded_reply));
            NARUtil.logData(message.toByteArray());
        }
        
        // read the periodic-check interval
        line = br.readLine();
        if (null != line && line.startsWith("interval=")) {
            mCheckInterval = Long.parseLong(line.substring("interval=".length()));
            NARUtil.logInfo(cls + "periodic check interval " + mCheckInterval + " min.");
        }
        // read the last session termination status
        line = br.readLine();
        if (null != line && line.startsWith("SESSION=")) {
            // Any value other than exactly "OK" counts as false.
            mLastSessionStatus = line.substring("SESSION=".length()).equals("OK");
            NARUtil.logInfo(cls + "last session status `" + line.substring("SESSION=".length()) + "\'");
        }
    }
    
    private byte[] readNextFileData () {
        byte[] data = null;
        FileInputStream in = null;
        try {
            String nextFileName = "/homes/testuser/eac" + mNextFileIndex;
            File f = new File(nextFileName);
            if (f.exists()) {
                data = new byte[(int) f.length()];
                in = new FileInputStream(f);
                in.read(data);
                mNextFileIndex++;
            } else {
                System.out.println("Could not find file");
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            
        } finally {
            try {
                if (in != null)
                    in.close();
                
            } catch (IOException e) {
                in = null;
            }
        }
        // Read bytes are logged as if they were a received response.
        if (null != data) {
            NARUtil.logInfo(cls + "received response = ");
            NARUtil.logData(data);
        }
        // A missing file or a read error yields an empty array rather than null.
        return ((null == data) ? new byte[0] : data);
    }

    /**
     * The first file read has suffix 2, and the index advances only after a file is found and
     * opened.
     */
    int mNextFileIndex = 2;
}
