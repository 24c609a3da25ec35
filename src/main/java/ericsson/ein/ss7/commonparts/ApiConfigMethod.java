package ericsson.ein.ss7.commonparts;

public class ApiConfigMethod extends ConfigMethod
{

    /**
     * Constructor used by the CpMessageProvider only.
     *
     * @param provider CpMessageProvider instance.
     */
    ApiConfigMethod(CpMessageProvider provider) throws CpException {
        super(provider);

        //Init the registry if necessary
        if (m_provider.getCpRegistry() == null) {
            m_provider.setCpRegistry(new CpRegistry());
        }
        // The heartbeat controller reads its rate from the registry, so the registry has to exist
        // before the controller is built.
        m_provider.setHeartbeatCtrl(new CpHeartbeatCtrl(
            m_provider, m_provider.getCpRegistry().getHbRate()));
    }

}
