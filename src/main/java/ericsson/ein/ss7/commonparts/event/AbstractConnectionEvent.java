package ericsson.ein.ss7.commonparts.event;

import ericsson.ein.ss7.commonparts.CpConst;
import ericsson.ein.ss7.commonparts.CpException;
import ericsson.ein.ss7.commonparts.CpMessageProvider;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.featuremanager.CpFeatureManager;
import ericsson.ein.ss7.commonparts.featuremanager.features.FeatureID;
import ericsson.ein.ss7.commonparts.featuremanager.features.InstanceType;
import ericsson.ein.ss7.commonparts.param.tlv.ConnFeaturesBlock;
import ericsson.ein.ss7.commonparts.param.tlv.ConnPidBlock;
import ericsson.ein.ss7.commonparts.param.tlv.TagId;
import ericsson.ein.ss7.commonparts.param.tlv.Tlv;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Set;

/**
 * AbstractConnectionEvent is the base class for events that can be associated 
 * with a connection in the EIN. 
 * 
 */
abstract class AbstractConnectionEvent extends AbstractCpEvent {

    /** Length (in bytes) of the message. -1 indicates no length is configured. */
    protected int m_length = -1;
    /** CP version used by the sender */
    protected int m_cpVersion;
    /** Pseudo id of the process */
    protected int m_pseudoId = -1;
    /** The AQS flag, -1 indicates no flag is available */
    protected int m_aqsFlag = -1;
    /** 
     * The extended length. Will be updated when the message is written. 
     * -1 indicates no extended block is available.
     */
    protected int m_extendedLength = -1;
    /** The PID of the process at creation. When the message is sent PID may be changed 
     * to its real value */
    protected int m_pid;
    /** Flag indicating if a extended part is available or not */
    protected boolean isExtendedPartAvailable = false;
    
    /** All the TLV blocks */
    private Tlv[] m_tags = null;

    /**
     * Package-private, so only event classes in this package can extend it.
     */
    AbstractConnectionEvent(final int primitiveId) {
        super(primitiveId);
    }

    /**
     * Returns the flag indicating what process sent the message.
     * <p>
     * If CP Version < 23 it will return -1.
     * 
     * @return AQS flag
     */
    public int getAqsFlag() {
        return m_aqsFlag;
    }

    /**
     * Returns the length of the event (in bytes). If no length 
     * extension is available it will return -1.
     * 
     * @return the length of the event
     */
    public int getLength() {
        return m_length;
    }

    /**
     * Returns the pid of the process who owns the connection.
     * <p>
     * When the extended part is written this is the OS PID, or the pseudo id
     * if no OS PID is available.
     * 
     * @return the PID of the process who owns the connection
     */
    public int getPid() {
        return m_pid;
    }
    
    /**
     * Returns the CP version of the sender.
     * 
     * @return the CP version
     */
    public int getCpVersion() {
        return m_cpVersion;
    }

    /**
     * Returns the number of available tags, 0 if none. Any number greater than 0 
     * is indicating an extended data part.
     * 
     * @return number of tags
     */
    public int getNumberOfTags() {
        if (m_tags == null)
            return 0;
        return m_tags.length;
    }

    /**
     * Returns the available TLV-tags, or <code>null</code> if no data are available.
     * 
     * @return a copy of the available TLV-tags
     */
    public Tlv[] getTags() {
        // The returned array is a new array, but the Tlv objects in it are shared with this event.
        // Returns null, not an empty array, when nothing is set.
        Tlv[] tmp = null;

        // -- Return null if no blocks are available
        if (m_tags == null)
            return null;

        // -- Create the array to return
        final int s = m_tags.length;
        tmp = new Tlv[s];

        // -- Copy the data to be returned
        System.arraycopy(m_tags, 0, tmp, 0, s);
        return tmp;
    }

    /**
     * Sets the tags.
     * 
     * @param tlvs array containing the TLV blocks to be set
     */
    public void setTags(final Tlv[] tlvs) {
        // The caller's array is stored without copying, so later changes to it show through
        // getTags and getNumberOfTags.
        m_tags = tlvs;
    }

    /**
     * Reads the extended part of the message buffer (if available). If no 
     * extended part is available nothing is done.
     * 
     * @param pointerToExt the position immediately after the base part of the message
     * @throws CpException if the hex byte array is not set or an error occurs 
     *          when reading received TLVs
     */
    protected void readExtendedPart(final int pointerToExt) throws CpException {
        
        // -- Validate the hex data
        if (m_hex == null) {
            // reportConfigError always throws, so m_hex is non-null past this point.
            reportConfigError("Hex data must be available for this action", this);
        }
        final byte[] buf = m_hex;
        
        // -- If CP version supports an extended data section it shall be retrieved now
        if (m_cpVersion >= 23 && pointerToExt < m_hex.length - 1) {
            // The extended part is read only if the sender's version is at least 23 and at least
            // two bytes remain. For a 20-byte buffer, a pointer of 18 is read and a pointer of 19
            // is skipped.
            isExtendedPartAvailable = true;
            int ptr = pointerToExt;

            // -- Read the AQS flag
            m_aqsFlag = Tools.setLoByteOf2(0, buf[ptr++]);

            // -- Read the extended length
            m_extendedLength = Tools.setLoByteOf2(0, buf[ptr++]);
            m_extendedLength = Tools.setHiByteOf2(m_extendedLength, buf[ptr++]);

            // -- Number of TAGS
            int numTags = Tools.setLoByteOf2(0, buf[ptr++]);

            // -- Create the array containing the TAGS
            m_tags = new Tlv[numTags];
            // The array size comes from the count byte. A count of 0 leaves an empty array while
            // isExtendedPartAvailable is still set to true.
            int index = 0;
            while (numTags-- != 0) {
                int length = 0;

                // -- Retrieve the tag id
                int tagId = Tools.setLoByteOf2(0, buf[ptr++]);

                // -- Handle data based on the tag id
                switch (tagId) {
                case TagId.CP_CONN_PID_BLOCK:
                    // => Retrieve a PID block
                    final Tlv pid = ConnPidBlock.create(buf, ptr);
                    m_tags[index++] = pid;
                    // The next tag ID is expected getTagLength() bytes after the offset passed to
                    // create, which is the byte right after this tag ID.
                    ptr += pid.getTagLength();
                    break;
                case TagId.CP_CONN_FEATURES_BLOCK:
                    // => Retrieve a features block
                    final Tlv fb = ConnFeaturesBlock.create(buf, ptr);
                    m_tags[index++] = fb;
                    ptr += fb.getTagLength();
                    break;
                default:
                    // => Unknown block, lets throw and exception
                    // -- Get the length of the TLV
                    byte low = buf[ptr++];
                    byte high = buf[ptr++];
                    length = Tools.setLoByteOf2(length, low);
                    length = Tools.setHiByteOf2(length, high);
                    throw new CpException("Unknown TLV block with tagID " + tagId
                            + " and length " + length, ErrorEx.MAJOR,
                            CpConst.MSG_CONFIG_ERR, null);
                }
            }
        }
    }

    /**
     * Writes the extended data part to the supplied <code>ByteArrayOutputStream</code>.
     * 
     * @param bos the stream to write to
     * @param cpp rerence to the <code>CpMessageProvider</code>
     * @param aqsFlag the process flag to set
     * @throws CpException if an CP error occurs
     * @throws IOException if the writing to the ByteArrayOutputStream fails
     */
    protected void writeExtendedPart(final ByteArrayOutputStream bos, 
            final CpMessageProvider cpp, 
            final int aqsFlag) throws CpException, IOException {
                
        // -- FIrst validate that the client has requested extended data 
        //    and that CP packet supports it!
        if (CpConst.CP_VERSION >= 23) {
            // Used to pad the packet
            final int length = 0;

            // Save flag
            m_aqsFlag = aqsFlag;

            // -- Write the AQS flag
            bos.write(aqsFlag);
            
            // -- Write extended length
            //    Note!! This will be updated (if altered) when this 
            //    method return!
            bos.write(length);
            // These two zero bytes reserve the extended-length field; this method never fills them
            // in. Writing depends on the local CpConst.CP_VERSION, whereas reading checks the
            // sender's m_cpVersion.
            bos.write(length);
            
            // -- Prepare the number of actual tags to write
            int noTags = 1;
            boolean addFeatures = false;
            // This is queried even when feature management is unavailable. The features block is
            // added only when management is available and the count is above 0, which makes the
            // tag count 1 or 2.
            final int noFeatures = cpp.getFeatureManager().getNumberOfFeatures();
            if (CpFeatureManager.isFeatureManagementAvailable() 
                    && noFeatures > 0) {
                ++noTags;
                addFeatures = true;
            }
            
            // -- Write the actual number of TLV blocks
            bos.write(noTags);

            // -- Set up the data for the tags (+local ref)
            m_tags = new Tlv[noTags];
            
            // -- First write the PID
            final int os = Tools.getPID();
            // An OS PID of 0 is treated as unavailable, and the pseudo ID is used instead; that ID
            // is -1 unless a subclass sets it.
            if (os == 0) {
                m_pid = m_pseudoId;
            } else {
                m_pid = os;
            }
            final Tlv pid = new ConnPidBlock(m_pid);
            // The PID block always goes at index 0 and the features block at index 1. Reading
            // accepts the two blocks in either order.
            m_tags[0] = pid;
            bos.write(pid.toBytes());
            
            // -- Next write the available features
            if (addFeatures) {
                // => Features available!
                // -- Retrieve the enabled features
                final Set features = cpp.getFeatureManager().getEnabledFeatures();
                // The array order follows the Set's iteration order. The block is written whenever
                // getNumberOfFeatures() is above 0, even if this enabled set turns out to be
                // empty.
                final FeatureID[] fids = new FeatureID[features.size()];
                features.toArray(fids);
                
                // -- Create instance type
                final InstanceType type = new InstanceType(InstanceType.USER_ID);
                
                // -- Create the features TLV
                final Tlv ftr = new ConnFeaturesBlock(type, fids);
                m_tags[1] = ftr;
                bos.write(ftr.toBytes());
            }
        }
    }
    
    /**
     * Utility method that prints all TLVs.
     * 
     * @return the data as a <code>String</code>
     */
    String addTlvDebug(){
      String out = "";
      // getNumberOfTags guards against null m_tags. Slots left null by an aborted read print as
      // "null".
      final int s = this.getNumberOfTags(); 
      out += "\n\t Number of tags     = " + s;
      Tlv tmp = null;
      for (int i = 0; i < s; ++i) {
          tmp = m_tags[i];
          out += "\n\t TAG                = " + tmp;
      }
      return out;
    }
}
