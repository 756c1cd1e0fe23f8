// Stand-in for the maker's javaconfig library, which can't be had: only what DBLayer calls.
package net.za.pwnconsulting.javaconfig.core;

import java.util.HashMap;
import java.util.Map;

/**
 * The named parameters of one configured class.
 */
public class Settings {
    private Map mParameters = new HashMap();

    public void addParameter(Parameter pParameter) {
        mParameters.put(pParameter.getName(), pParameter);
    }

    public String getParameterByName(String pName) throws ConfigurationException {
        if (!existsParameterByName(pName)) {
            throw new ConfigurationException("The parameter [" + pName + "] is not configured");
        }
        return getParameterByNameSilent(pName);
    }

    public String getParameterByNameSilent(String pName) {
        Parameter vParameter = (Parameter) mParameters.get(pName);
        return vParameter == null ? null : vParameter.getValue();
    }

    public boolean existsParameterByName(String pName) {
        return mParameters.containsKey(pName);
    }
}
