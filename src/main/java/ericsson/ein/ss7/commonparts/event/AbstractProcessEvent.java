package ericsson.ein.ss7.commonparts.event;

import ericsson.ein.ss7.commonparts.config.ModuleIdConverter;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.io.IOException;
import java.io.InputStream;

/**
 * Class that holds the common data for process respective connection event
 * representations.
 * <p>
 * Since the value for the instance is much easier to use when internally stored
 * as a numeric value it will be preserved as an integer value.
 */
abstract class AbstractProcessEvent extends AbstractCpEvent {

    /**
     * The module field of the abstracted owner address, -1 if not set. The
     * <code>types</code> pirimitive defines the module to use.
     */
    protected int m_mpOwner = -1;

    /**
     * The instance field of the abstracted owner address, -1 if not set. The
     * <code>types</code> pirimitive defines the instance to use.
     */
    protected int m_instance = -1;

    /**
     * Constructor taking the only mandatory attribute - the primitive ID.
     * 
     * @param type the message type identifier.
     */
    AbstractProcessEvent(final int type) {
        super(type);
    }

    /**
     * Returns the port owner ID, as defined by the concrete event or -1 flagging that it is
     * not set using the concrete event.
     * 
     * @return port owner ID or -1 if not set
     */
    public int getPortOwnerId() {
        // This is -1 until readCommonData or setPortOwnerId assigns a value.
        return m_mpOwner;
    }
    
    /**
     * Sets the port owner ID, which defines the service that is responsible to handle
     * this port.
     * 
     * @param id defines the service the port shall be bound to
     */
    public void setPortOwnerId(final int id) {
        m_mpOwner = id;
    }

    /**
     * Returns the instance of the abstracted process, or -1 if not set.
     * 
     * @return the instance or -1 if not set.
     */
    public int getInstance() {
        // readCommonData stores the result of InputStream.read, so this is 0–255, or -1 either
        // when unset or when the stream ended before that byte.
        return m_instance;
    }
    
    /**
     * Sets the instance, which defines the service handler to bind this port to.
     * 
     * @param instance ID of the service handler to bind the port to
     */
    public void setInstance(final int instance) {
        // No range check is made, so any int is stored.
        m_instance = instance;
    }

    /**
     * Reads the common data for open connection and create process - this is
     * the owner field - for which the input stream must be positioned at the
     * first byte of the owner field.
     * 
     * @param is the input where the data shall be read from
     * @throws IOException if an I/O level error occurred
     */
    void readCommonData(final InputStream is) throws IOException {
        // -- First register the module
        m_mpOwner = Tools.readLMInteger(is);

        // -- Then register the instance
        m_instance = is.read();
    }


    /**
     * Creates and returns the textual representation of the address
     * owner ID and instance.
     * 
     * @return the textual representation
     */
    String ownerDebugString() {
        // An unset owner or instance prints as -1 here.
        return ModuleIdConverter.convert(m_mpOwner) + ":" + m_instance;
    }
}
