package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;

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
    // Every value except the three known methods throws.
    int configMethod  = provider.getProviderData().getConfigMethod();
    switch (configMethod)
    {
      case CpProviderData.CONFIG_FILE:
        configuration = new FileConfigMethod(provider);
        break;
      case CpProviderData.CONFIG_API:
        configuration = new ApiConfigMethod(provider);
        break;
      case CpProviderData.CONFIG_CPMGR:
        configuration = new CpMgrConfigMethod(provider);
        break;
      // The unset case gets its own message, which tells a missing setting apart from an invalid
      // value.
      case CpProviderData.CONFIG_UNKNOWN:
            throw new CpException("Config method not set in CpProviderData.",
                                       ErrorEx.MAJOR,CpConst.MSG_ERR, null);
      default:
        throw new CpException("Configuration method property used incorrectly."+provider,
                ErrorEx.MAJOR,CpConst.MSG_ERR, null);
    }

    return configuration;
  }
}
