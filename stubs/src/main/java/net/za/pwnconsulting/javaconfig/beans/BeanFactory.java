// Stand-in for the maker's javaconfig library, which can't be had: only what DBLayer calls.
package net.za.pwnconsulting.javaconfig.beans;

import java.util.ArrayList;
import java.util.List;

import net.za.pwnconsulting.javaconfig.core.Configuration;
import net.za.pwnconsulting.javaconfig.core.ConfigurationAware;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.utils.Pair;

/**
 * Makes the beans of one configuration by reflection and keeps them, to be
 * looked up by type and name.
 */
public class BeanFactory {
    private Configuration mConfiguration;
    private List mBeans = new ArrayList();

    public BeanFactory(Configuration pConfiguration) {
        mConfiguration = pConfiguration;
    }

    public synchronized Object createBean(String pName, String pClassName, Class pExpectedType, boolean pKeep)
            throws BeanFactoryException, ConfigurationException {
        Object vBean;
        try {
            vBean = Class.forName(pClassName).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new BeanFactoryException("Could not create the bean [" + pName + "] of class [" + pClassName + "]: " + e, e);
        }
        if (!pExpectedType.isInstance(vBean)) {
            throw new BeanFactoryException("The bean [" + pName + "] of class [" + pClassName + "] is not a [" + pExpectedType.getName() + "]");
        }
        if (vBean instanceof ReflectionBean) {
            ((ReflectionBean) vBean).setName(pName);
        }
        if (vBean instanceof ConfigurationAware) {
            ((ConfigurationAware) vBean).setConfiguration(mConfiguration);
        }
        if (pKeep) {
            mBeans.add(new Pair(pName, vBean));
        }
        return vBean;
    }

    public Object getBean(Class pType) throws BeanFactoryException {
        return findBean(null, pType, null);
    }

    public Object getBean(Class pType, Class pExcludedType) throws BeanFactoryException {
        return findBean(null, pType, pExcludedType);
    }

    public Object getBean(String pName, Class pType) throws BeanFactoryException {
        return findBean(pName, pType, null);
    }

    private synchronized Object findBean(String pName, Class pType, Class pExcludedType) throws BeanFactoryException {
        Object vFound = null;
        for (int i = 0; i < mBeans.size(); i++) {
            Pair vPair = (Pair) mBeans.get(i);
            Object vBean = vPair.getValue2();
            if ((pName == null || pName.equals(vPair.getValue1())) && pType.isInstance(vBean)
                    && (pExcludedType == null || !pExcludedType.isInstance(vBean))) {
                if (vFound != null) {
                    throw new BeanFactoryException("There is more than one bean of type [" + pType.getName() + "]" + (pName == null ? "" : " named [" + pName + "]"));
                }
                vFound = vBean;
            }
        }
        if (vFound == null) {
            throw new BeanFactoryException("There is no bean of type [" + pType.getName() + "]" + (pName == null ? "" : " named [" + pName + "]"));
        }
        return vFound;
    }
}
