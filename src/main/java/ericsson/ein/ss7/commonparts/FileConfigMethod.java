/*
 * Configures a message provider from a configuration file. The constructor picks the file format,
 * builds a registry from the file, and installs it together with a heartbeat controller. Later
 * calls use that registry to start listening on this process's own port and to look up remote
 * users. Because those methods read the registry the constructor sets, the constructor must finish
 * first.
 */
package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.config.ModuleIdConverter;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;

/**
 *  Config method handling to get client config from cp cnf
 *  file.
 */
public class FileConfigMethod extends ConfigMethod
{
    FileConfigMethod(CpMessageProvider provProgram) throws CpException
    {
        super(provProgram);

        CpProviderData data = provProgram.getProviderData();
        int configFileFormat = data.getConfigFileFormat();

        // When this system property equals the binary or ASCII value, it overrides the format
        // stored in the provider data; any other value leaves that format unchanged.
        String chosenJCPConfigFormat =
            System.getProperty(CpConst.PROPERTY_JCP_CONFIG_FILE_FORMAT);
        if(chosenJCPConfigFormat != null)
        {
            if(chosenJCPConfigFormat.equals(CpConst.PROPERTY_JCP_FILE_FORMAT_BINARY))
            {
                configFileFormat = CpProviderData.FILE_FORMAT_BINARY;
            }
            else if(chosenJCPConfigFormat.equals(CpConst.PROPERTY_JCP_FILE_FORMAT_ASCII))
            {
                configFileFormat = CpProviderData.FILE_FORMAT_ASCII;
            }
        }

        // 2 = ascii config file format
        if(configFileFormat == CpProviderData.FILE_FORMAT_ASCII)
        {
            CpCnfFileRegistry registry =
                new CpCnfFileRegistry(data.getConfigFile(), provProgram);

            if(registry.getMsgBufSize() > 0) // -1 when no MSGBUFSIZE line
            {
                data.setMsgBufferSize(registry.getMsgBufSize());
            }
            m_provider.setCpRegistry(registry);
        }
        else
        {
            // Any format other than ASCII, including binary, is read through CpConfiguration.
            CpConfiguration config =
                new CpConfiguration(data.getConfigFile());
            m_provider.setCpRegistry(config.getRegistry());
        }
        // Created after the registry is set, because the heartbeat rate is read from it.
        m_provider.setHeartbeatCtrl(new CpHeartbeatCtrl(
            m_provider, m_provider.getCpRegistry().getHbRate()));
    }

    public void registerLocalUsers() throws CpException
    {
        // Listen on the port of this process's own address in the file
        CpPortOwner own = m_provider.getPortOwner();
        CpMessageUser ownUser = m_provider.getCpRegistry().findUser(
            own.getPortOwnerId(), own.getInstanceId());
        int[] ports = null;
        // Only the first address of this process's own entry gives the port. With no own entry, or
        // an entry without addresses, ports stays null and is passed on as is.
        if(ownUser != null && ownUser.getPortOwner().getAllAddresses().length > 0)
        {
            ports = new int[] {
                ((CpTcpAddress) ownUser.getPortOwner().getAddress(0)).getPort() };
        }
        m_provider.activateServerFunctionality(ports);
        // Server threads are started only after the server functionality has been activated with
        // those ports.
        m_provider.getServerManager().startServerThreads();
    }

    public CpMessageUser findRemoteUser(
            int remoteUserId,
            int remoteInstanceId)
        throws CpException
    {
        CpMessageUser remoteUser =
            m_provider.getCpRegistry().findUser(
                remoteUserId, remoteInstanceId);

        // Handle error case if remoteUser was not found in registry
        if(remoteUser == null)
        {          
            throw new CpException(
                "Remote user not found " +
                ModuleIdConverter.convert(remoteUserId) +
                "_" + remoteInstanceId,
                ErrorEx.MAJOR,
                this,
                CpConst.MSG_OPEN_FAILED,
                null);
        }
        else
        {
            return remoteUser;
        }
    }

    public CpMessageUser getConnectToUser(CpMessageUser remoteUser)
    	throws CpException
    {
        // A CP manager entry is returned unchanged. Any other user is looked up again in the
        // registry by id and instance, and fails as findRemoteUser does when it is absent.
        int userId = remoteUser.getUserId();

        // CP being the server?
        if (userId == CpConst.CP_MANAGER_ID)
            return remoteUser;
        else
            return findRemoteUser(userId, remoteUser.getInstanceId());
    }
}
