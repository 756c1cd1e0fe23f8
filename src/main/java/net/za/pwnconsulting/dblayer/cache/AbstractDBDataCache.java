/*
 * Binds the data cache contract to the shared DB-layer configuration base without adding any
 * members.
 */
package net.za.pwnconsulting.dblayer.cache;

import net.za.pwnconsulting.dblayer.support.AbstractBaseDBLayerConfiguration;

public abstract class AbstractDBDataCache extends AbstractBaseDBLayerConfiguration implements DBDataCache {
}
