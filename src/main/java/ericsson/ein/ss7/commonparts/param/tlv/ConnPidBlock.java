package ericsson.ein.ss7.commonparts.param.tlv;

import ericsson.ein.ss7.commonparts.util.Tools;

import java.io.ByteArrayOutputStream;

/**
 * The CP_CONN_PID_BLOCK TLV contains the process identifier of the process that is used for a connection. 
 *
 */
public final class ConnPidBlock extends AbstractIntegralTag {

    /**
     * Four value octets; the encoded block carries no length field, since the length is fixed.
     */
    private static final int TAG_LENGTH = 4; // in bytes
    
    /**
     * Instantiates the common parts connection id optional connection parameter.
     * @param value the content.
     */
    public ConnPidBlock(final long value) {
        super(TagId.CP_CONN_PID_BLOCK, TAG_LENGTH, value);
    }

    /**
     * Instantiates and returns the common parts connection id optional connection parameter 
     * from its encoded form.
     * @param data the encoded form of the common parts connection id optional connection parameter.
     * @param offset the initial position within the <code>data</code> array of the first octet of the
     * encoded form.
     * @return the common parts connection id optional connection parameter from its encoded form.
     */
    public static ConnPidBlock create(final byte[] data, final int offset) {
        int position = offset;
        
        // The offset points at the first value octet, after the tag ID. A negative offset or fewer
        // than four remaining octets fail with IllegalArgumentException.
        if (position < 0 || data.length - position < TAG_LENGTH) {
            throw new IllegalArgumentException("Truncated CP_CONN_PID_BLOCK at offset " + offset);
        }
        
        // Octets are read lowest first, so 0x2C 0x01 0x00 0x00 gives 300.
        long tagValue = Tools.setLoByteOf4(0L, data[position++]);
        tagValue = Tools.setNextToLoByteOf4(tagValue, data[position++]);
        tagValue = Tools.setNextToHiByteOf4(tagValue, data[position++]);
        tagValue = Tools.setHiByteOf4(tagValue, data[position++]);
        
        return new ConnPidBlock(tagValue);
    }

    /**
     * This method encodes this parameter into octets.
     * @return the encoded form of this parameter.
     */
    public byte[] toBytes() {
        // One octet of tag ID plus four of value, five in all; 300 encodes as 0x10 0x2C 0x01 0x00
        // 0x00.
        int length = 1 + TAG_LENGTH;
        ByteArrayOutputStream out = new ByteArrayOutputStream(length);
        
        // Write TLV ID
        out.write(super.getTagId());
        
        // Write TLV value
        super.writeData(out);
        
        return out.toByteArray();
    }

    /**
     * Returns the descriptive representation of the common parts connection id 
     * optional connection parameter.
     * @return the descriptive representation of the common parts connection id 
     * optional connection parameter.
     */
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("CP_CONN_PID_BLOCK <");
        result.append(super.getTagId());
        result.append("> ");
        result.append("[pid=");
        result.append(super.getTagValue());
        result.append("]");
        return result.toString();
    }
}
