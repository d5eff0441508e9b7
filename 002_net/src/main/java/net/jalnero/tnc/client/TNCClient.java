package net.jalnero.tnc.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.jalnero.tnc.interfaces.JuniperTNCC;

import org.trustedcomputinggroup.tnc.TNCException;
import org.trustedcomputinggroup.tnc.ifimc.IMC;
import org.trustedcomputinggroup.tnc.ifimc.IMCConnection;
import org.trustedcomputinggroup.tnc.ifimc.TNCC;

/**
	This class implements the TNCC side of our TNC solution. It has
	two other major objects which it uses:
	
	The IMCCollection mIMCs is a list of the IMCs on the local system.  
	To minimize duplication, all instances of HandshakeEngine's refer to the
	same IMCCollection, and are initialized with a snap shot of that collection.
	
	A Map is used to map IMCConnections to HandshakeEngines.  When a 
	notifyConnectionChange() is called for a new connection, a HandshakeEngine
	is instantiated and assigned to the Map with the IMCConnection as its key.
	
	When receiveMessage()'s are called on the TNCClient object, an IMCConnection
	is passed in the first paramater (long messageType is the second).  This 
	IMCConnection is then used as a key into the mHandshakeMap.  
	Unfortunately, this
	(synchronized) lookup is performed for every message received.
		
*/
public class TNCClient 
	implements IMC
{
	private static final String cls = "TNCClintNAR: ";
	
	// Maps each IMCConnection to its HandshakeEngine
	private Map mHandshakeMap;
	private IMCCollection mIMCs;
	// the NAR's TNCC callback interface
	private TNCC mNAR;

	public TNCClient() {
		mHandshakeMap = Collections.synchronizedMap(new HashMap());
		mIMCs = new IMCCollection(this);
		mNAR = null;
	}
	// Forwards a handshake retry request to the NAR
	public void requestHandshakeRetry(long reason) throws TNCException {
		if ( null == mNAR ) {
			throw new TNCException("Client not initialized.", 1L);
		}
		mNAR.requestHandshakeRetry(this,reason);
	}
	/** 
		This initialize function keeps track of the NAR, so it can send
		requests back to it.  It then loads the IMCs listed in tnc_config.
	*/
	public void initialize(TNCC nar) throws TNCException {
		try {
			// We cast the TNC callback interface to the self defined callback interface
			JuniperTNCC jnitnc = null;
			try {
			 	// A NAR that does not implement JuniperTNCC leaves jnitnc null, which turns
			 	// logging off; initialization still continues.
			 	jnitnc = (JuniperTNCC) nar;
			} catch (ClassCastException cce) {
				// not supporting JuniperTNCC
			}
			// startLogging
			TNCCUtil.startLogging(jnitnc);

			TNCCUtil.logInfo(cls + "initializing");

			// mNAR is set before the config is read, so IMCs initialized during loading can
			// already request a handshake retry.
			mNAR = nar;
			load_tnc_config();
		} catch (Exception e) {
			throw new TNCException ( e.toString(), 9L );
		}
	}

	/**
		A utility method for installing a java IMC
	*/
	public void loadbundledIMC(
		String name, 
		String imclocation,
		String classname,
		int version
		) 
	{
		mIMCs.installIMC(name, imclocation,classname, version);	
	}
	public void terminate() throws TNCException {
		try {
			TNCCUtil.logInfo(cls + "terminating");
			// From here on, requestHandshakeRetry from an IMC fails.
			mNAR = null;
			// release HandshakeEngines
			mHandshakeMap.clear();
			// Shutdown logger
			TNCCUtil.stopLogging();
			// Logging is already stopped here, so anything IMCs log while terminating is dropped.
			mIMCs.terminate();
		} catch ( Exception e ) {
			throw new TNCException( e.getMessage(), 9L );
		}
	}
	public void beginHandshake(IMCConnection connection) throws TNCException {
		HandshakeEngine he = (HandshakeEngine) mHandshakeMap.get(connection);
		if ( null == he ) {
			throw new TNCException ( "Unknown connection.", 6L );
		}
		he.beginHandshake(connection);
	}
	public void receiveMessage(
		IMCConnection connection, 
		long messageType,
		byte[] message_bytes
		)
	throws TNCException  
	{
		HandshakeEngine he = (HandshakeEngine)mHandshakeMap.get(connection);
		if ( null == he ) {
			throw new TNCException ( "Unknown connection.", 6L );
		}
		he.receiveMessage(connection, messageType, message_bytes);
	}
	public void batchEnding(IMCConnection connection) 
	throws TNCException 
	{
		HandshakeEngine he = (HandshakeEngine)mHandshakeMap.get(connection);
		if ( null == he ) {
			throw new TNCException ( "Unknown connection.", 6L );
		}
		he.batchEnding(connection);
	}
	/** 
		On a newly created connection a HandshakeEngine is created for it;
		the state change is then passed on to the connection's HandshakeEngine.
	*/
	public void notifyConnectionChange(
		IMCConnection connection,
		long state
		)
	throws TNCException
	{
		HandshakeEngine he;
		try {
			// 0 is the "create" connection state
			if ( 0L == state ) {

				// A repeated create for a known connection reuses its engine rather than replacing
				// it.
				if ( mHandshakeMap.containsKey(connection) ) {
					he = (HandshakeEngine) mHandshakeMap.get(connection);
				} else {
					he = new HandshakeEngine(connection, mIMCs);
					mHandshakeMap.put(connection,he);
				}
			} else {
				// Any state other than create on an unknown connection yields a null engine and
				// the "Unknown connection" error below.
				he = (HandshakeEngine) mHandshakeMap.get(connection);
			}
		} catch ( Exception e ) {
			// pass the error up as a TNCException
			throw new TNCException( e.getMessage(), 9L );
		}
		
		if ( null == he ) {
			throw new TNCException ( "Unknown connection.", 6L );
		}
		he.notifyConnectionChange(connection, state);
		
		// Must be after notification, otherwise can't send delete messages
		// (5 is the "delete" connection state)
		if (5L == state) { 
			mHandshakeMap.remove(connection);
		} 
	}
	// determines the location of tnc_config and invokes process_tnc_config.
	private void load_tnc_config() {
	
		String path = null;
		String os_name = System.getProperty("os.name");

		// use this test to determine the file OS - the default is /etc/
		if (os_name.regionMatches(true,0,"windows",0,7)) {
			path = "c:\\windows\\";
		}
		else {
			path = "/etc/";
		} 
	
		// the tnc_config system property names another file
		process_tnc_config(System.getProperty("tnc_config", path + "tnc_config"));
	}

	// uses the StreamTokenizer to separate the fields of each line in tnc_config
	// and installs the IMCs that are listed there.
	// 
	// No checking is done for the validity of the file; lines that do not
	// match the expected format are skipped.

	private void process_tnc_config(String cfg) {
		BufferedReader config = null;
		try {
			File tnc_config = new File(cfg);

			// A missing or unreadable file is only logged; then only IMCs added through
			// loadbundledIMC are installed.
			if (!tnc_config.canRead()) {
				TNCCUtil.logInfo(cls + "Unable to read " + cfg);
			}
			else {
				config = new BufferedReader( new FileReader(tnc_config) );
				
				StreamTokenizer configParser = new StreamTokenizer(config);
			
				configParser.resetSyntax();					//tell tokenizer to parse nothing
				// Every character except NUL and LF starts as a word character; the calls below
				// then set aside the double quote, space, CR and '#'. Treating CR as whitespace
				// lets CRLF files parse like LF files, and '#' starts a comment running to end of
				// line.
				configParser.wordChars(0x01,0x09);          //allows anything from 0x01 to 0x09
				configParser.wordChars(0x0B,0xFFFF);        //and 0x0B to 0xFFFF to be considered word chars.
				configParser.quoteChar(0x22);				// double quote character
				configParser.whitespaceChars(0x20,0x20);    // spaces and...
				configParser.whitespaceChars(0x0D,0x0D);    // carriage returns are white space
				configParser.commentChar(0x23);             //tell tokenizer about comments
				configParser.eolIsSignificant(true);        //and end of lines
		
				while ( parseLine(configParser) != StreamTokenizer.TT_EOF ); {}
			} 
		} catch (Exception e) {
			// log the exception and continue
			TNCCUtil.logException(e);
		} finally {
			if( config != null ) { try { config.close(); config = null; } catch( IOException ioe ){;}}
		}
	}

	// Used by process_tnc_config().  reads the config file parsed by 
	// configParser.
	// if a line is in the format java-imc "logical name of imc" classname installationdirectory
	// then an IMC is "installed". 
	private int parseLine(StreamTokenizer configParser) throws IOException {
		/* 
			TT_NUMBER     = -2 	=> number
			TT_WORD       = -3	=> word
			TT_EOL        = 10	=> end of line
			TT_EOF        = -1	=> end of file
		*/
		
		int[] desired_token_sequence = 
		{ StreamTokenizer.TT_WORD, 0x22, StreamTokenizer.TT_WORD, StreamTokenizer.TT_WORD, StreamTokenizer.TT_EOL };
		
		String[] tokens = new String[desired_token_sequence.length];  // used to store the lexical value of found tokens

		int i; // used to store the success rate of parsing config file.
		// Stops at the first token that does not match, leaving i as the count of tokens that did.
		// A quoted token reports ttype '"' with its contents in sval. After the class name (i ==
		// 2) spaces become word characters, so the directory runs to end of line or '#', e.g.
		// "/opt/my imcs", trailing spaces included.
		for (i=0; ( i < desired_token_sequence.length && (desired_token_sequence[i] == configParser.nextToken() ) ); i++) {
			tokens[i] = configParser.sval;  // store lexical value of found token in tokens[i]
			// the installation directory may contain spaces
			if (2 == i)
				configParser.wordChars(0x20,0x20);			
		}

		// e.g. java-imc "Sample IMC" SampleImc /opt/imcs installs name "Sample IMC", class
		// SampleImc, directory /opt/imcs, version 1. The keyword is case-insensitive; other
		// well-formed lines are ignored.
		if (i == desired_token_sequence.length && (0 == tokens[0].compareToIgnoreCase("java-imc"))) {
			mIMCs.installIMC(tokens[1],tokens[3],tokens[2],1);
		}

		// Spaces are restored as separators on every exit, including a line that failed after the
		// class name, so the next line splits normally. A blank or comment-only line fails on a
		// token that is already TT_EOL, so nothing needs skipping.
		configParser.whitespaceChars(0x20,0x20);
		
		// if we didn't find desired number of tokens or if
		// loop broke before <EOL> token was seen						  
		return ((i<desired_token_sequence.length) && (StreamTokenizer.TT_EOL != configParser.ttype)) 
			? skipLine(configParser) : configParser.ttype;		
	}
	
	//  Used by parseLine to 'reset' the configParser at the start of the
	//  next line.
	private int skipLine(StreamTokenizer configParser) throws IOException {
		int retval;
		
		// Consumes the rest of a malformed line so it cannot run into the next one; returns TT_EOL
		// or TT_EOF, and the caller's loop stops on TT_EOF.
		while ((retval = configParser.nextToken()) != StreamTokenizer.TT_EOF
				&& retval != StreamTokenizer.TT_EOL) {}
		return retval;
	}
} // class TNCClient
