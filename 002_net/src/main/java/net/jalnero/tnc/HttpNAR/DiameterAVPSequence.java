package net.jalnero.tnc.HttpNAR;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

/**
 * DiameterAVPSequence
 *
 * DiameterAVPSequence is a wrapper class around an ordered collection of
 * DiameterAVP objects. Its main purpose is to provide serialization
 * utilities to the calling code.
 */
public class DiameterAVPSequence {
    
    private Collection mAVPSequence;
    
    /**
     * Constructor - allocates empty AVP sequence
     */
    public DiameterAVPSequence() {
        mAVPSequence = Collections.synchronizedCollection(new Vector());
    }
    
    /**
     * Constructor - deserialize AVP sequence
     *
     * @param avp_sequence byte buffer with sequence of AVPs
     * 
     * @throws IOException
     * @throws StreamCorruptedException
     */
    public DiameterAVPSequence(byte[] avp_sequence) throws IOException, StreamCorruptedException {
        DiameterAVP  avp;
        byte[] data;
        int indx, data_len;
        ByteBuffer buf;
        
        mAVPSequence = Collections.synchronizedCollection(new Vector());
        indx = 0;
        data_len = avp_sequence.length;
        buf = ByteBuffer.wrap(avp_sequence);
        
        while (data_len > 0) {
            data = new byte[data_len];  // allocate as much space as possible
            buf.get(data);
            avp = new DiameterAVP(data);
            this.addAVP(avp);
            indx += avp.getAVPLength();
            data_len -= avp.getAVPLength();
            buf.position(indx);
        }
    }
    
    /**
     * Get number of AVPs in the sequence
     * @return Number of AVPs in the sequence
     */
    public int getAVPCount() {
        return (mAVPSequence.size());
    }
    
    /**
     * Return Iterator object. Using iterator it is possible to get handle
     * on each of the AVP objects.
     */
    public Iterator iterator() {
        return (mAVPSequence.iterator());
    }
    
    /**
     * Append DiameterAVP to AVP sequence.
     *
     * @param avp DiameterAVP object
     */
    public void addAVP (DiameterAVP avp) {
        mAVPSequence.add(avp);
    }
    
    /**
     * Get byte buffer of serialized AVP sequence
     *
     * @return byte buffer with serialized AVP sequence
     *
     * @throws IOException
     */
    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
       
        for (Iterator iterator = mAVPSequence.iterator(); iterator.hasNext();) {
            buffer.write(((DiameterAVP)(iterator.next())).toByteArray());
        }
        return (buffer.toByteArray());
    }

    public void clear() {
        mAVPSequence.clear();
    }
}
