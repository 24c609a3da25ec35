package ericsson.ein.ss7.commonparts.event;

import ericsson.ein.ss7.commonparts.CommonPartsFactory;
import ericsson.ein.ss7.commonparts.CpAddress;
import ericsson.ein.ss7.commonparts.CpConst;
import ericsson.ein.ss7.commonparts.CpException;
import ericsson.ein.ss7.commonparts.config.ModuleIdConverter;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Parser of EINSS7_CP_STATIC_ADDR message.
 */
public class CpStaticAddress extends AbstractCpEvent
{

    /**
     * List af AddressNode.
     */
    private List m_nodes = new ArrayList();

    /**
     * Construct a CpStaticAddress object.
     */
    private CpStaticAddress()
    {
        super(CpPrimitiveId.EINSS7_CP_STATIC_ADDR);
    }

    /**
     * Create and populate the CpStaticAddress object.
     *
     * @param aIs the ByteArrayInputStream.
     * @return The new object.
     * @throws CpException on error.
     */
    public static CpStaticAddress create(InputStream aIs)
        throws CpException
    {
        CpStaticAddress primitive = new CpStaticAddress();
        try
        {
            // The entry count is an LM integer. Each entry is an LM owner, an instance byte, then
            // the byte passed to the factory.
            int nAddressProvs = Tools.readLMInteger(aIs);
            for (int na = 0; na < nAddressProvs; na++)
            {
                int owner = Tools.readLMInteger(aIs);
                int instance = aIs.read();
                // The node is looked up or created before the address is parsed, so an owner and
                // instance appear even if their address is dropped.
                AddressNode node = primitive.findAddressNode(owner, instance);

                // This byte fills the argument slot that CpMsgOpenProcess uses for the address
                // type, and it is the value the error message reports.
                int addrLength = aIs.read();

                CommonPartsFactory factory = CommonPartsFactory.getInstance();
                CpAddress address = factory.createCpAddress(aIs, addrLength,
                                                            true);

                if (address == null)
                {
                    // A null address is accepted silently only when the byte is 8. Otherwise the
                    // CpException thrown here is caught below and reported as a protocol error.
                    if (addrLength != 8)
                        throw new CpException("Unknown address type "
                                              + addrLength,

                                              ErrorEx.MAJOR,
                                              CpConst.MSG_CONFIG_ERR, 
                                              null);
                }
                else
                {
                    // Addresses from this message are marked static, whereas MSG_OPEN addresses
                    // are marked dynamic.
                    address.setIsStaticAddress(true);
                    node.addCpAddress(address);
                }
            }
        }
        catch (Exception e)
        {
            reportProtocolError("Failed to create EINSS7_CP_STATIC_ADDR", e,
                                primitive);
        }
        return primitive;

    }


    /**
     * Get the String representation of the message.
     *
     * @return The String representation.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("\n\t EINSS7_CP_STATIC_ADDR (MSGIPA in cp.cnf) \n\t ----------------------------------------");

        Iterator it = m_nodes.iterator();
        while (it.hasNext())
        {
            AddressNode node = (AddressNode)it.next();
            sb.append("\n\t " + ModuleIdConverter.convert(node.getOwner()) + ":"
                      + node.getInstance());

            CpAddress[] addresses = node.getCpAddresses();
            for (int i = 0; i < addresses.length; i++)
            {
                sb.append("\n\t " + addresses[i]);
            }
            sb.append("\n");
        }

        return sb.toString();
    }


    /**
     * Get list of AddressNodes.
     *
     * @return List of {@link AddressNode}
     */
    public List getAddressNodes()
    {
        return m_nodes;
    }

    /**
     * Find address node with given module Id and instance, or create a new .
     *
     * @param aModuleId create new or find existing address node for this generic port owner.
     * @param aInstance instance of address node.
     * @return the address node.
     */
    private AddressNode findAddressNode(int aModuleId, int aInstance)
    {
        // Only this method adds nodes, so each owner and instance pair appears once. The search is
        // linear for every entry read.
        AddressNode foundNode = null;
        Iterator it = m_nodes.iterator();
        while (it.hasNext())
        {
            AddressNode node = (AddressNode)it.next();
            if (node.getOwner() == aModuleId && node.getInstance() == aInstance)
            {
                foundNode = node;
            }
        }

        if (foundNode == null)
        {
            foundNode = new AddressNode(aModuleId, aInstance);
            // New nodes are appended, so toString lists them in order of first appearance.
            m_nodes.add(foundNode);
        }
        return foundNode;
    }

    /**
     * Contains list of cp addresses for module instance.
     */
    public static final class AddressNode
    {

        /**
         * Module id.
         */
        private final int m_ownerId;

        /**
         * Instance.
         */
        private final int m_instance;

        /**
         * List of CpAddress.
         */
        private List m_addresses = new ArrayList();

        /**
         * Construct a AddressNode object.
         * @param aOwner owner id.
         * @param aInstance the instance,
         */
        private AddressNode(int aOwner, int aInstance)
        {
            m_ownerId = aOwner;
            m_instance = aInstance;
        }

        /**
         * Get owner id.
         *
         * @return the owner id.
         */
        public int getOwner()
        {
            return m_ownerId;
        }

        /**
         * Get instance.
         *
         * @return the instance.
         */
        public int getInstance()
        {
            return m_instance;
        }

        /**
         * Get array of cp addresses.
         *
         * @return an array of {@link CpAddress}
         */
        public CpAddress[] getCpAddresses()
        {
            // Returns a new array on every call. Changing it does not alter the node's list.
            return (CpAddress[])m_addresses.toArray(new CpAddress[m_addresses
                .size()]);
        }

        /**
         * Add an address.
         * @param aAddress {@link CpAddress}
         */
        private void addCpAddress(CpAddress aAddress)
        {
            // Only the enclosing class can add addresses, since both this method and the
            // constructor are private.
            m_addresses.add(aAddress);
        }
    }
}
