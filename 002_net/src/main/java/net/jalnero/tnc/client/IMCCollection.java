package net.jalnero.tnc.client;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import org.trustedcomputinggroup.tnc.TNCException;

/**
	Thread safe collection of installed IMCs
*/
public class IMCCollection {

	private Collection mIMCCollection;
	private TNCClient mClient;
	
	public IMCCollection(TNCClient parent) {
		mClient = parent;
		mIMCCollection =
			Collections.synchronizedCollection(
				new Vector()
			);
	}
	//! Makes a copy of the IMC collection
	public Object[] makeSnapshot() {
	
		// make copy of mIMCCollection
		Vector snapshot = new Vector(mIMCCollection);
		int i = snapshot.size();
		// Walks from the end so that removing element i does not shift the elements still to be
		// checked.
		while ( i-- != 0 ) {
			IMCModule imc = (IMCModule) snapshot.elementAt(i);
			// only recognize IMCs with a status of GOOD
			if ( ! imc.isGood() ) {
				snapshot.remove(i);
			}
		}
		return snapshot.toArray();
	}

	/**
		Install an IMC into the TNCC, unless an IMC with the same class name
		and at least the same version is already installed.

		@param pathname is the location of the IMC (an empty string (or null) indicates the
		IMC should be located on the java classpath).
		@param classname is the class implementing the IMC.
	*/
	public void installIMC(String name, String pathname, String classname, int version) {
	
		Iterator iter = mIMCCollection.iterator();

		while (iter. hasNext()) {
			IMCModule imc = (IMCModule) iter.next();

			// Only an installed IMC with an equal or higher version blocks the install; an older
			// one of the same class stays installed beside the new one.
			if (imc.getVersion() < version )
				continue;
			
			// getName() returns the class name, so this compares class names; two null class names
			// also count as a match.
			if (null == imc.getName()) {
				if (null == classname)
					return;
			}
			else if (null != classname && imc.getName().equals(classname))
				return;
		}
				
		mIMCCollection.add(new IMCModule(mClient,name, pathname,classname, version));
	}

	/**
		Call terminate() on all IMCs
	*/
	public void terminate() throws TNCException {
		// Every IMC is terminated, bad ones included.
		Iterator iter = mIMCCollection.iterator();
		while (iter. hasNext()) {			
			IMCModule imc = (IMCModule) iter.next();
			imc.terminate();
		}
	}
} // class IMCCollection
