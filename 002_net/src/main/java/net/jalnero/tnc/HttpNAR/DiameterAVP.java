package net.jalnero.tnc.HttpNAR;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;

/**
 * One attribute-value pair in the layout drawn below, with the value kept unpadded and zero
 * padding added only when serialized.
 */
public class DiameterAVP {
    public final static int AVP_HEADER_LENGTH = 8;
    public final static int AVP_VS_HEADER_LENGTH = 12;
    
    public final static int AVP_FLAG_P = 0x20000000; // Protected bit
    public final static int AVP_FLAG_M = 0x40000000; // Mandatory bit
    public final static int AVP_FLAG_V = 0x80000000; // Vendor-specific bit
    
    /* AVP Codes for TNC over RADIUS */
    public final static int RAD_ATTR_FUNK_TNC_MESSAGE_BATCH       = 3300;
    public final static int RAD_ATTR_FUNK_TNC_TNCC_LANGUAGE       = 3301;
    public final static int RAD_ATTR_FUNK_TNC_TNCS_REASON         = 3302;
    public final static int RAD_ATTR_FUNK_TNC_INTEGRITY_MESSAGE   = 3303;
    public final static int RAD_ATTR_FUNK_TNC_BEGIN_HANDSHAKE     = 3306;
    public final static int RAD_ATTR_FUNK_UAC_POLICY_REMEDIATION  = 3312;
    public final static int RAD_ATTR_FUNK_UAC_POLICY_NAME         = 3313;
    public final static int RAD_ATTR_FUNK_UAC_POLICY_CUSTOM_INSTRUCTIONS = 3314;
    public final static int RAD_ATTR_FUNK_INTEGRITY_RESULT        = 18;
    public final static int RAD_ATTR_FUNK_TNC_PAYLOAD             = 19;
    public final static int VID_FUNK_SOFTWARE = 1411;
    
    protected int mAVPCode = 0;
    protected int mAVPFlags = 0;
    protected int mAVPVendorID = 0;
    protected ByteArrayOutputStream mAVPValue = new ByteArrayOutputStream();

    /**
     * Deserialize AVP from byte buffer
     * @param avp_buffer  - byte buffer to deserialize AVP from
     * @throws IOException
     * @throws StreamCorruptedException
     */
    public DiameterAVP(byte[] avp_buffer) throws IOException, StreamCorruptedException {
        int attr_value_len;
        ByteBuffer buf;

        /*
         * AVP is a byte buffer of the following format.
         *
                0                   1                   2                   3
                0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
               +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
               |                           AVP Code                            |
               +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
               |V M P r r r r r|                  AVP Length                   |
               +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
               |                        Vendor-ID (opt)                        |
               +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
               |    Data ...
               +-+-+-+-+-+-+-+-+
         */
        
        // wrap byte array with byte buffer for processing
        buf = ByteBuffer.wrap(avp_buffer);
        
        // get code first
        mAVPCode = buf.getInt();
        
        // next get the flags and attribute value length
        attr_value_len = buf.getInt();
        
        // Only the top four bits of the high byte are kept as flags; the low four bits of that
        // byte are dropped.
        mAVPFlags = attr_value_len & 0xF0000000;
        // The length field covers header plus value but not padding: a plain AVP with a 5-byte
        // value carries 13, so 13 - 8 = 5.
        attr_value_len &= 0x00FFFFFF;
        
        // A set V bit means a vendor ID follows, making the header 12 bytes instead of 8.
        if (0 != (mAVPFlags & AVP_FLAG_V)) {  // vendor specific attribute
            mAVPVendorID = buf.getInt();
            // adjust attribute value len by removing header size with vendor id
            attr_value_len -= AVP_VS_HEADER_LENGTH;
        } else { // regular attribute
            mAVPVendorID = 0;
            // adjust attribute value len by removing header size without vendor id
            attr_value_len -= AVP_HEADER_LENGTH;
        }

        // verify that there is enough data in the buffer to deserialize AVP
        if ((attr_value_len < 0) || (buf.remaining() < padLength(attr_value_len))) {
            throw (new StreamCorruptedException("Invalid AVP value length. Required: " + padLength(attr_value_len) + ", actual: " + buf.remaining()));
        }
         
        // get rest of the data and write it to AVP value object, ignore padding
        mAVPValue.write(buf.array(), buf.position(), attr_value_len);
    }
    
    /**
     * Allocate new AVP object
     * @param code        AVP code
     * @param flags       AVP flags
     * @param vendor_id   Vendor ID for VS attribute
     * @param value       AVP data
     */
    public DiameterAVP(int code, int flags, int vendor_id, byte[] value) throws IOException {
        mAVPCode = code;
        mAVPFlags = flags;
        mAVPVendorID = vendor_id;
        // Value bytes are copied into the AVP, so later changes to the caller's array are not
        // seen.
        this.appendToValue(value);
    }
    
    /**
     * Append data to AVP
     * @param value      byte buffer to append to AVP data
     * 
     * @throws IOException
     */
    public void appendToValue(byte[] value) throws IOException {
        mAVPValue.write(value);
    }
    /**
     * Serialize AVP value and return byte buffer
     * @return byte buffer with serialized AVP data
     */
    public byte[] toByteArray() {
        return (this.toByteBuffer().array());
    }
    
    /**
     * Serialize AVP to byte buffer and return it. This is a utility function.
     * @return byte buffer with serialized AVP data
     */
    public ByteBuffer toByteBuffer() {
        // Sized to the padded length; the allocated buffer starts zeroed, so the padding bytes
        // after the value stay 0.
        ByteBuffer buf = ByteBuffer.allocate(this.getAVPLength());
        
        buf.putInt(mAVPCode);
        // The length field gets the unpadded size (header plus value), OR'd with the flags. Flags
        // must stay out of the low 24 bits and the value under 16 MiB, or the two overlap.
        buf.putInt((mAVPFlags | (getHeaderLength() + getAVLValueLength())));
        if (0 != (mAVPFlags & AVP_FLAG_V)) {
            buf.putInt(mAVPVendorID);
        }
        buf.put(mAVPValue.toByteArray());
        return (buf);
    }
    
    /**
     * Get AVP code
     * @return AVP code
     */
    public int getAVPCode() {
        return (mAVPCode);
    }
    
    /**
     * Get AVP flags
     * @return AVP flags
     */
    public int getAVPFlags() {
        return (mAVPFlags);
    }
    
    /**
     * Get vendor ID
     * @return Vendor id
     */
    public int getAVPVEndorID() {
        return (mAVPVendorID);
    }
    
    /**
     * Get AVP header length
     * @return AVP header length
     */
    public int getHeaderLength() {
        if (0 == (mAVPFlags & AVP_FLAG_V)) {
            return (AVP_HEADER_LENGTH);
        } else { // vendor specific AVP
            return (AVP_VS_HEADER_LENGTH);
        }
    }

    /**
     * Get amount of space occupied by the serialized AVP
     * @return AVP length
     */
    public int getAVPLength() {
        // For a 5-byte value this is 8 + 8 = 16, while the length field still says 13.
        return (getHeaderLength() + padLength(this.getAVLValueLength()));
    }
    
    /**
     * Get AVP value length without zero padding
     * @return AVP value length without zero padding
     */
    public int getAVLValueLength() {
        return (mAVPValue.size());
    }

    /**
     * Get AVP value as byte buffer
     * @return AVP value
     */
    public byte[] getAVPValue() {
        return(mAVPValue.toByteArray());
    }

    /**
     * Rounds up to a multiple of 4: 0 stays 0, 5 becomes 8, 8 stays 8.
     */
    protected int padLength(int len) {
       len += 3;
       len &= ~0x03;
       return (len);
    }   
}
