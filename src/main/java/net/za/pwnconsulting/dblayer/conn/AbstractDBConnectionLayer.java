package net.za.pwnconsulting.dblayer.conn;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.za.pwnconsulting.dblayer.conn.pool.AbstractDBConnectionPool;
import net.za.pwnconsulting.dblayer.conn.pool.DBConnectionPool;
import net.za.pwnconsulting.dblayer.conn.pool.standard.StandardDBConnectionPool;
import net.za.pwnconsulting.dblayer.support.AbstractBaseDBLayerConfiguration;
import net.za.pwnconsulting.javaconfig.core.BasicLogger;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;
import net.za.pwnconsulting.javaconfig.core.LMS;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * Reads the pools and pool aliases of the dblayer document.
 * <pre>
 * &lt;net.za.pwnconsulting.dblayer.conn.pool&gt;
 *   &lt;pool name="foo32" class="..."&gt; ... &lt;/pool&gt;
 *   &lt;alias name="bar" pool="foo32"/&gt;
 * &lt;/net.za.pwnconsulting.dblayer.conn.pool&gt;
 * </pre>
 */
public abstract class AbstractDBConnectionLayer
  extends AbstractBaseDBLayerConfiguration
  implements DBConnectionLayer
{
  /**
   * Absolute XPath, so init must be given the whole document, whose root element is dblayer.
   */
  private final static String XML_POOL_SECTION = "/dblayer/net.za.pwnconsulting.dblayer.conn.pool";

  /**
   * Pool name to DBConnectionPool
   */
  protected Map mPools = new HashMap();

  /**
   * Alias name to pool name
   */
  protected Map mPoolAliases = new HashMap();

  /**
   * Creates each pool through the bean factory and initialises it, reads the
   * aliases, then calls initConfig().
   */
  public void init(final Document pDocument)
    throws ConfigurationException
  {
    // Pools are built before aliases are read and before initConfig runs, so both maps are
    // complete when the subclass hook sees them. A document with no pool nodes leaves mPools
    // empty.
    final Iterator vPools = pDocument.selectNodes(XML_POOL_SECTION + "/pool").iterator();
    while (vPools.hasNext())
    {
      final Node vPoolNode = (Node)vPools.next();
      final String vName = vPoolNode.valueOf("@name");
      final String vClass = vPoolNode.valueOf("@class");
      BasicLogger.getBasicLogger().info(mLogger, LMS.OWNER_DBLAYER, "Reading pool [" + vName + "]...");
      
      // An empty or absent class attribute falls back to StandardDBConnectionPool. The bean is
      // created under the pool name.
      final DBConnectionPool vPool = (DBConnectionPool)getConfiguration().getBeanFactory().createBean(
        vName, vClass.length() > 0 ? vClass : StandardDBConnectionPool.class.getName(), DBConnectionPool.class, true);
      vPool.init(vPoolNode);
      vPool.initPool(vPoolNode, AbstractDBConnectionPool.loadRetries(vPoolNode.selectSingleNode("retries")));
      // A second pool with the same name replaces the first in the map.
      mPools.put(vName, vPool);
    }
    
    final Iterator vAliases = pDocument.selectNodes(XML_POOL_SECTION + "/alias").iterator();
    while (vAliases.hasNext())
    {
      final Node vAliasNode = (Node)vAliases.next();
      // Stored as given; the pool name is not checked against mPools here.
      mPoolAliases.put(vAliasNode.valueOf("@name"), vAliasNode.valueOf("@pool"));
    }
    
    initConfig(pDocument);
  }
  
  /**
   * Hook for subclasses, called once the pools and aliases have been read.
   */
  protected abstract void initConfig(final Document pDocument)
    throws ConfigurationException;
}
