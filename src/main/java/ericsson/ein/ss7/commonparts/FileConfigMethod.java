package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.config.ModuleIdConverter;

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

        String chosenJCPConfigFormat =
            System.getProperty("com.ericsson.jcp_config_file_format");
        if(chosenJCPConfigFormat != null)
        {
            if(chosenJCPConfigFormat.equals("binary"))
            {
                configFileFormat = 1;
            }
            else if(chosenJCPConfigFormat.equals("ascii"))
            {
                configFileFormat = 2;
            }
        }

        // 2 = ascii config file format
        if(configFileFormat == 2)
        {
            CpCnfFileRegistry registry =
                new CpCnfFileRegistry(data.getConfigFile(), provProgram);

            if(registry.getMsgBufSize() != 0)
            {
                data.setMsgBufferSize(registry.getMsgBufSize());
            }
            m_provider.setCpRegistry(registry);
        }
        else
        {
            CpConfiguration config =
                new CpConfiguration(data.getConfigFile());
            m_provider.setCpRegistry(config.getRegistry());
        }
    }

    public void registerLocalUsers() throws CpException
    {
        m_provider.activateServerFunctionality(null);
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
                3,
                this,
                1016,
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
        int userId = remoteUser.getUserId();

        // CP being the server?
        if (userId == 161)
            return remoteUser;
        else
            return findRemoteUser(userId, remoteUser.getInstanceId());
    }
}
