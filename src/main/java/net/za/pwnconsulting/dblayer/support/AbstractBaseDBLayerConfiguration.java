package net.za.pwnconsulting.dblayer.support;

import net.za.pwnconsulting.dblayer.config.DBLayerConfiguration;
import net.za.pwnconsulting.dblayer.config.DBLayerConfigurationAware;
import net.za.pwnconsulting.javaconfig.beans.ReflectionBean;
import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.Configuration;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.core.LMS;
import net.za.pwnconsulting.javaconfig.core.Parameter;
import net.za.pwnconsulting.javaconfig.core.Settings;
import net.za.pwnconsulting.javaconfig.utils.Utils;

import org.apache.log4j.Logger;
import org.dom4j.Node;

/**
 * Provide functions for classes that need to load their setup
 * from the XML config file, and that subclasses would need.
 */
public abstract class AbstractBaseDBLayerConfiguration implements ReflectionBean, DBLayerConfigurationAware {

  private Settings mSettings;
  private String   mName;

  private DBLayerConfiguration mDBLayerConfiguration;

  protected final Logger mLogger = Logger.getLogger(this.getClass().getName());
  
  /**
   * @see ReflectionBean
   */
  public final void init(Node pConfig) throws ConfigurationException {
    // Settings are rebuilt on every call, so calling init twice drops the params loaded by the
    // first call.
    mSettings = new Settings();
    
    BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "Loading configuraration for class ["+getClass().getName()+"]...");
    
    // With a null config the settings stay empty, but initFramework is still called, with null.
    if (pConfig != null) {
      // XPath positions start at 1, so the loop runs from 1 to the count inclusive. For three
      // param elements it reads param[1] to param[3].
      int vCnt = Utils.getInt(pConfig.valueOf("count(./param)"));
      for (int i = 1; i <= vCnt; i++) {
        String vParamName  = pConfig.valueOf("./param["+i+"]/@name");
        String vParamValue = pConfig.valueOf("./param["+i+"]/@value");
        
        mSettings.addParameter(new Parameter(vParamName, vParamValue));
      }
    }
    
    // This runs only after all params are in the settings, so the hook can read them. init is
    // final, so subclasses do their own setup here.
    initFramework(pConfig);
    BasicLogger.getBasicLogger().debug(mLogger, LMS.OWNER_DBLAYER, "Loaded configuration for class ["+getClass().getName()+"]");
  }

  public Settings getSettings() {
    return mSettings;
  }
  
  /**
   * This is null until setConfiguration has been called.
   */
  protected DBLayerConfiguration getConfiguration() {
	  return mDBLayerConfiguration;
  }
  
  /**
   * Hook for subclasses, called once by init() after the params from the
   * config have been loaded into the settings.
   * 
   * @param pConfig
   * @throws ConfigurationException thrown if there is an error
   */
  protected void initFramework(Node pConfig) throws ConfigurationException {
    
  }
  
  /**
   * @see ReflectionBean
   */
  public void setName(String pName) {
    mName = pName;
  }
  
  /**
   * @see ReflectionBean
   */
  public String getName() {
    return mName;
  }
  
  public void setConfiguration(Configuration pConfiguration) throws ConfigurationException {
	  // Checking the type up front gives a ConfigurationException that names both classes, rather
	  // than a ClassCastException on the cast below.
	  if (!DBLayerConfiguration.class.isAssignableFrom(pConfiguration.getClass())) {
		  throw new ConfigurationException("The given Configuration class ["+pConfiguration.getClass().getName()+"] is not of the correct type ["+DBLayerConfiguration.class.getName()+"]");
	  }
	  mDBLayerConfiguration = (DBLayerConfiguration) pConfiguration;
  }
  
}
