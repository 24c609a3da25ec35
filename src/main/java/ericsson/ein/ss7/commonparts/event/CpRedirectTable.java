package ericsson.ein.ss7.commonparts.event;

import ericsson.ein.ss7.commonparts.CpException;
import ericsson.ein.ss7.commonparts.config.ModuleIdConverter;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Message containing CP redirection table.
 */
public class CpRedirectTable
    extends AbstractCpEvent
{

    /**
     * Set of UserNode.
     * @see UserNode
     */
    private Set m_nodes;

    /**
     * Construct a CpRedirectTable object.
     */
    private CpRedirectTable()
    {
        super(CpPrimitiveId.EINSS7_CP_REDIR_TABLE);
    }

    /**
     * Create and populate the CpRedirectTable object.
     *
     * @param aIs the ByteArrayInputStream.
     * @return The new object.
     * @throws CpException on error.
     */
    public static CpRedirectTable create(InputStream aIs)
        throws CpException
    {
        CpRedirectTable primitive = new CpRedirectTable();
        try
        {
            // The entry count is an LM integer. Each entry is an LM user, an LM owner and one
            // instance byte.
            int nEntries = Tools.readLMInteger(aIs);
            // The capacity comes straight from the stream. A negative count makes HashSet throw,
            // and that failure is reported as a protocol error.
            primitive.m_nodes = new HashSet(nEntries);
            for (int i = 0; i < nEntries; i++)
            {
                int user      = Tools.readLMInteger(aIs);
                int owner     = Tools.readLMInteger(aIs);
                // At end of stream read() returns -1, and it is stored as the instance without an
                // error.
                int instance  = aIs.read();

                // UserNode does not override equals or hashCode, so identical entries are all
                // kept. Iteration order, and hence toString order, is unspecified.
                UserNode newNode = new UserNode(user, owner, instance);
                primitive.m_nodes.add(newNode);
            }
        }
        catch (Exception e)
        {
            reportProtocolError("Failed to create EINSS7_CP_REDIR_TABLE",
                                e, primitive);
        }
        return primitive;
    }

    /**
     * Get child nodes.
     *
     * @return Set of {@link UserNode}
     */
    public Set getNodes()
    {
        return m_nodes;
    }

    /**
     * Get the String representation of the message.
     *
     * @return The String representation.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("\n\t EINSS7_CP_REDIR_TABLE \n\t ---------------------------");
        sb.append("\n\t Number of entries: " + m_nodes.size());

        Iterator it = m_nodes.iterator();
        while (it.hasNext())
        {
            UserNode node = (UserNode)it.next();
            sb.append("\n\t MSGINTERACT = "
                                  + ModuleIdConverter.convert(node.getUser())
                                  + "," + ModuleIdConverter.convert(node.getOwner()) + "_"
                                  + node.getInstance());
        }
        return sb.toString();
    }

    /**
     * Node containing user, owner and instance.
     */
    public static final class UserNode
    {

        /**
         * User (MSGINTERACT) id.
         */
        private final int m_user;

        /**
         * Generic port owner id.
         */
        private final int m_owner;

        /**
         * Module instance.
         */
        private final int m_instance;

        /**
         * Construct a UserNode object.
         * @param aUser user id.
         * @param aOwner owner id.
         * @param aInstance instance.
         */
        public UserNode(int aUser, int aOwner, int aInstance)
        {
            m_owner = aOwner;
            m_user = aUser;
            m_instance = aInstance;
        }

        /**
         * Get user (MSGINTERACT) id.
         *
         * @return the userid.
         */
        public int getUser()
        {
            return m_user;
        }

        /**
         * Get generic port owner id.
         *
         * @return the generic port owner id.
         */
        public int getOwner()
        {
            return m_owner;
        }

        /**
         * Get module instance.
         *
         * @return the instance.
         */
        public int getInstance()
        {
            return m_instance;
        }
    }
}
