package net.jalnero.tnc.client;

import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;

import net.jalnero.tnc.interfaces.JuniperTNCC;

import org.trustedcomputinggroup.tnc.TNCException;
import org.trustedcomputinggroup.tnc.ifimc.IMC;

/**
	An IMC (Integrity Measurement Collector) is provided by a vendor.
	
	All the information about an IMC is encapsulated in an instance of the 
	IMC object.

	Each IMCModule is in one of two states (good or bad), as managed by the 
	status variable.
*/
public class IMCModule 
	implements JuniperTNCC
{
	private static final String cls = "IMCModule: ";
	
	private IMC mImcInterface;
	private long[] mMessageTypes;
	private String mName;
	private String mClassName;
	private long mStatus;
	
	/** The version of this IMC */
	private long mVersion;
	
	private TNCClient mClient;
	
	public static final long IMC_STATUS_GOOD = 0;
	public static final long IMC_STATUS_BAD = 1;
	
	/**
		Create an IMC object, associating with it a URL (pathname)that points to where its implementation can be loaded from.
	*/
	public IMCModule(TNCClient client, String name, String pathname, String classname, int version) {
		// Starts empty, so isRegisteredMessageType returns false until the IMC calls
		// reportMessageTypes.
		mMessageTypes = new long[0];
		mClient = client;
		mClassName = classname;
		mVersion = version;
		mName = name;
		// mStatus still holds its default GOOD here; any failure while loading or initializing the
		// IMC marks the module BAD, which keeps it out of every later snapshot.
		try {
			instantiateIMC(pathname);
		} catch (Exception e) {
			TNCCUtil.logException (e);
			mStatus = IMC_STATUS_BAD;
		}
	}

	/** This is an implementation of the JuniperTNCC interface. Regardless of the
	 * 	client parameter, the message types are stored in this module
	*/
	public synchronized void reportMessageTypes( IMC client, long[] types ) throws TNCException {
		// Replaces the previous list rather than adding to it.
		mMessageTypes = types;
	}
	//! An implementation of the JuniperTNCC interface
	public void requestHandshakeRetry( IMC client, long reason ) throws TNCException {
		mClient.requestHandshakeRetry (reason);
	}
	
	/**
	 * Marking BAD only keeps the module out of later snapshots; it stays in the collection, and
	 * engines built earlier still dispatch to it.
	 */
	public void unload() {
		mStatus = IMC_STATUS_BAD;
	}
	
	/**
		Call the IMC's terminate method.  Any class that owns an IMCModule must manage
		the state that it is in.  That is, once an IMCModule is put into 
		the bad state, it will never remove itself from an IMCCollection
	*/
	public void terminate() throws TNCException {
		// an IMC that failed to load has no interface to terminate
		if ( null != mImcInterface ) {
			mImcInterface.terminate();
		}
	}

	//
	// TNCC Logging
	//
	public void logError(String str) {
		TNCCUtil.logError(str);
	}
	/**
	 * Warning, normal, detail and debug messages all go to the NAR's normal-level log.
	 */
	public void logWarning(String str) {
		TNCCUtil.logInfo(str);
	}
	public void logNormal(String str) {
		TNCCUtil.logInfo(str);
	}
	public void logDetail(String str) {
		TNCCUtil.logInfo(str);
	}
	public void logDebug(String str) {
		TNCCUtil.logInfo(str);
	}	

	/** 
		Returns true if an IMC is registered to handle a given message type.
		@param msgt is the message type (vendor ID in the upper bits, 8 bit subtype)
	*/
	public synchronized boolean isRegisteredMessageType(long msgt) { 

		// A type splits into vendor ID (bits above 8) and subtype (low 8 bits); e.g. 0x00012A05
		// gives vendor 0x00012A and subtype 0x05.
		long thisVendID = getMessageVendorID(msgt);
		long thisSubtype = getMessageSubtype(msgt);

		for (int i = 0; i < mMessageTypes.length; i++) {
			
			long message_type = mMessageTypes[i];

			long subtype = getMessageSubtype(message_type);
			long vendID = getMessageVendorID(message_type);

			// First we check for an exact match
			if( message_type == msgt ) {
				return true;
			} 
			// Then we check if the subtype matches
			// and the vendor ID is flagged as WILDCARD_VEND_ID
			else if ( 0xFFFFFF == vendID && subtype == thisSubtype ) {
				return true;
			} 
			// Finally we check if the specified vendor ID is set
			// and the subtype is flagged as WILDCARD_TYPE
			else if ( 255 == subtype && vendID == thisVendID ) {
				return true;
			}
			// Or, if the imc has opted to receive all
			else if ( 255 == subtype && 0xFFFFFF == vendID ) {
				return true;
			}
		}
		return false;
	}
	public String getName() { 
		return mClassName;
	}
	public long getStatus() { 
		return mStatus;
	}
	public boolean isGood() {
		return IMC_STATUS_GOOD == mStatus;
	}
	public long getVersion() { 
		return mVersion;
	}
	public IMC getInterface() {
		return mImcInterface;
	}
	private void instantiateIMC( String pathname) throws Exception {
		ClassLoader cl = null;

		if ( null != pathname && pathname.length() > 0 ) {
			// load the imc module from an installed IMV/IMC dir
			URI uri = new URI(pathname);
			if ( !uri.isAbsolute() ) {
				// resolve a relative pathname against the file system root
				uri = (new URI("file:///")).resolve(uri);
			}
			URL url = uri.toURL();
			TNCCUtil.logInfo(cls + "instantinating `" + mName + "' @ " + url);
			URL[] aUrls = new URL[1];
			aUrls[0] = url;
			cl = new URLClassLoader(aUrls);
		}
		// load imc module from the classpath
		else {
			TNCCUtil.logInfo(cls + "loading `" + mName + "' from classpath.");
			cl = getClassloader();
		}
		TNCCUtil.logInfo(cls + "loading `" + mClassName + "'");
		// newInstance needs an accessible no-argument constructor on the IMC class.
		mImcInterface = (IMC)(cl.loadClass(mClassName).newInstance());

		// The IMC gets this module as its TNCC, so its reportMessageTypes and
		// requestHandshakeRetry calls land here.
		mImcInterface.initialize(this);
		
		mStatus = IMC_STATUS_GOOD;
	}
	private long getMessageVendorID(long msgt) {
		return ( msgt >> 8);
	}

	private long getMessageSubtype(long msgt) {
		return ( msgt & 0xFF);
	}
	
	/** Gets the class loader provided by the NAR, or this class's loader if it provides none. */
	public ClassLoader getClassloader() {
		ClassLoader cl = TNCCUtil.getClassLoader();
		return ( null != cl ) ? cl : IMCModule.class.getClassLoader();
	}
}
