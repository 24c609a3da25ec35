package ericsson.ein.ss7.commonparts.param.tlv;

import ericsson.ein.ss7.commonparts.featuremanager.features.FeatureID;
import ericsson.ein.ss7.commonparts.featuremanager.features.InstanceType;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.io.ByteArrayOutputStream;

/**
 * The CP_CONN_FEATURES_BLOCK TLV represents a list of those CP functions 
 * (or other CP settings) that a connection expects to use or different CP settings. 
 * This parameter is not limited to the CP features that applications are aware of.
 *
 */
public final class ConnFeaturesBlock extends AbstractTag {

    private final InstanceType m_type;
    /**
     * Kept by reference: the array passed in is the same one getEnabledFeatures returns.
     */
    private FeatureID[] m_features;

    private ConnFeaturesBlock(final int length, final InstanceType type, final FeatureID[] features) {
        super(TagId.CP_CONN_FEATURES_BLOCK);
        super.setTagLength(length);
        this.m_type = type;
        this.m_features = features;
    }
    
    /**
     * Instantiates the common parts connection features optional connection parameter.
     * @param type the instance type.
     * @param features the list of features enabled within the actual instance type.
     */
    public ConnFeaturesBlock(final InstanceType type, final FeatureID[] features) {
        // The TLV length counts one octet of instance type, two of feature count and two per
        // feature; three features give 3 * 2 + 3 = 9. A null array throws NullPointerException
        // here.
        this(features.length * 2 + 3, type, features);
    }

    /**
     * Instantiates and returns the common parts connection features optional 
     * connection parameter from its encoded form.
     * @param data the encoded form of the common parts connection features optional connection parameter.
     * @param offset the initial position within the <code>data</code> array of the first octet of the
     * encoded form.
     * @return the common parts connection features optional connection parameter from its encoded form.
     */
    public static ConnFeaturesBlock create(final byte[] data, final int offset) {
        // The offset points at the first length octet, just after the tag ID that toBytes writes;
        // the ID itself is not read here.
        int position = offset;
        
        // Five octets is the smallest block: two of length, one of type and two of count, with no
        // features.
        if (position < 0 || data.length - position < 5) {
            throw new IllegalArgumentException("Truncated CP_CONN_FEATURES_BLOCK at offset " + offset);
        }
        
        // Parse out TLV length
        int length = Tools.setLoByteOf2(0, data[position++]);
        length = Tools.setHiByteOf2(length, data[position++]);
        
        // Parse out CP instance type
        int typeNumber = Tools.setLoByteOf2(0, data[position++]);
        InstanceType type = new InstanceType(typeNumber);
        
        // Parse out number of enabled features for this type
        int count = Tools.setLoByteOf2(0, data[position++]);
        count = Tools.setHiByteOf2(count, data[position++]);
        
        // Each feature takes two octets, so the count may not exceed the remaining octets halved;
        // with 7 octets left, 3 is the most accepted.
        if (count < 0 || count > (data.length - position) / 2) {
            throw new IllegalArgumentException("Invalid feature count " + count);
        }
        
        FeatureID[] features = new FeatureID[count];
        
        // Parse out enabled features
        for (int i = 0; i < count; i++) {
            int feature = Tools.setLoByteOf2(0, data[position++]);
            feature = Tools.setHiByteOf2(feature, data[position++]);
            features[i] = new FeatureID(feature);
        }
        
        // The length is kept as read and not compared with the count, so toBytes writes it back
        // unchanged.
        return new ConnFeaturesBlock(length, type, features);
    }
    
    /**
     * Returns the type of the instance that supports/enables certain features.
     * @return the type of the instance that supports/enables certain features.
     */
    public InstanceType getInstanceType() {
        return this.m_type;
    }

    /**
     * Returns those CP features that will be used by a connection.
     * @return those CP features that will be used by a connection.
     */
    public FeatureID[] getEnabledFeatures() {
        return this.m_features;
    }

    /**
     * This method encodes this parameter into octets.
     * @return the encoded form of this parameter.
     */
    public byte[] toBytes() {
        int length = 2*super.getTagLength() + 3;
        ByteArrayOutputStream out = new ByteArrayOutputStream(length);
        
        // Write TLV ID
        out.write(TagId.CP_CONN_FEATURES_BLOCK);
        
        // Write TLV length
        int fullLength = super.getTagLength();
        out.write(Tools.getLoByteOf2(fullLength));
        out.write(Tools.getHiByteOf2(fullLength));

        // Write instance type
        out.write(m_type.intValue());
        
        // Write number of features
        int featureCount = this.m_features.length;
        // The instance type above goes out as one octet, as create reads it; the count and each
        // feature follow as two octets, low octet first.
        out.write(Tools.getLoByteOf2(featureCount));
        out.write(Tools.getHiByteOf2(featureCount));
        
        // Write features
        for (int i = 0; i < featureCount; i++) {
            int feature = this.m_features[i].intValue();
            out.write(Tools.getLoByteOf2(feature));
            out.write(Tools.getHiByteOf2(feature));
        }
        return out.toByteArray();
    }

    /**
     * Returns the descriptive representation of the common parts connection features 
     * optional connection parameter.
     * @return the descriptive representation of the common parts connection features 
     * optional connection parameter.
     */
    public String toString() {
        // Features are joined with "-", and a trailing "-" is left before the closing bracket.
        int length = this.m_features.length;
        String result = "CP_CONN_FEATURE_BLOCK <" + super.getTagId() + "> " +
                        "[instance type = " + this.m_type + "; " +
                        "number of enabled features = " + length;
        
        if (length > 0) {
            result += "; enabled features: ";
            
            for (int i = 0; i < length; i++) {
                result += this.m_features[i] + "-";
            }
        }
        
        result += "]";
        return result;
    }
}
