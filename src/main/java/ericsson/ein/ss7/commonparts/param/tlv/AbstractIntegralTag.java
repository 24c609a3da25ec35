package ericsson.ein.ss7.commonparts.param.tlv;

import ericsson.ein.ss7.commonparts.util.Tools;

import java.io.ByteArrayOutputStream;

/**
 * Represents common parts optional connection parameter (TLV) which encapsulates certain integral value.
 *
 */
abstract class AbstractIntegralTag extends AbstractTag {

    /**
     * A long holds any four-octet value, including those above Integer.MAX_VALUE.
     */
    private final long m_tagValue;
    
    /**
     * Instantiates this optional connection parameter.
     * @param id the ID of the optional connection parameter.
     * @param length the length of the optional connection parameter.
     * @param value the value of this optional connection parameter.
     */
    protected AbstractIntegralTag(final int id, final int length, final long value) {
        super(id);
        super.setTagLength(length);
        this.m_tagValue = value;
    }
    
    /**
     * Returns the value of this optional connection parameter.
     * @return the value of this optional connection parameter.
     */
    public final long getTagValue() {
        return this.m_tagValue;
    }

    final void writeData(final ByteArrayOutputStream out) {
        // Writes only the value octets, lowest first; the caller writes the tag ID. Only lengths
        // 1, 2 and 4 are accepted. Higher octets that do not fit are dropped: value 0x1234 with
        // length 1 writes just 0x34.
        int length = super.getTagLength();
        switch (length) {
            case 1:
                out.write(Tools.getLoByteOf2((int)m_tagValue));
                break;
                
            case 2:
                out.write(Tools.getLoByteOf2((int)m_tagValue));
                out.write(Tools.getHiByteOf2((int)m_tagValue));
                break;
                
            case 4:
                out.write(Tools.getLoByteOf4(m_tagValue));
                out.write(Tools.getNextToLoByteOf4(m_tagValue));
                out.write(Tools.getNextToHiByteOf4(m_tagValue));
                out.write(Tools.getHiByteOf4(m_tagValue));
                break;

            // Any other length, including an unset 0, fails with IllegalArgumentException at
            // encoding time rather than at construction.
            default:
                throw new IllegalArgumentException("Invalid tag length " + length);
        }
    }
}
