/*
 * A Resources subclass that callers can tell from a plain Resources by its class, as
 * PluginLoadingTest checks, while its lookups reach the same assets as res.
 */
package org.synebex;

import android.content.Context;
import android.content.res.Resources;

/**
 * A plugin's Resources over the AssetManager, DisplayMetrics and Configuration of the given ones.
 */
public class ResourcesWrapper extends Resources {

	public ResourcesWrapper(Resources res, Context context, String special) {
		super(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration());
	}
}
