package ericsson.ein.ss7.commonparts;

/**
 * This class decides which Configuration Method to choose for retrieving
 * the configuration.
 *
 */
public final class ConfigMethodFactory
{
  private ConfigMethodFactory() {
    super();
  }

  /**
   * This method will create the CpConfiguration Object, based on the config
   * method in the provider data.
   */
  public static CpConfigMethod create(CpMessageProvider provider) throws CpException {
    CpConfigMethod configuration = null;
    int configMethod  = provider.getProviderData().getConfigMethod();
    switch (configMethod)
    {
      case 1:
        configuration = new FileConfigMethod(provider);
        break;
      case 3:
        configuration = new ApiConfigMethod(provider);
        break;
      case 2:
        configuration = new CpMgrConfigMethod(provider);
        break;
      case 0:
            throw new CpException("Config method not set in CpProviderData.",
                                       3,1007, null);
      default:
        throw new CpException("Configuration method property used incorrectly."+provider,
                3,1007, null);
    }

    return configuration;
  }
}
