/*
 * Keeps one PluginManager per name in a static map and creates each on its first lookup. Each one
 * holds the PluginPackage the host set for it, and isLoaded only tests that package for null.
 */
package org.synebex;

import java.util.HashMap;
import java.util.Map;

/**
 * A plugin registered under a name; the null name is the plugin the host loaded.
 */
public class PluginManager {

	private static final Map<String, PluginManager> plugins = new HashMap<String, PluginManager>();

	private volatile PluginPackage pluginPackage = null;

	/**
	 * The plugin registered under that name, registered empty (not loaded) on first request.
	 */
	public static PluginManager getPlugin(String name) {
		// Lookup and insertion share one lock, so two threads asking for a new name get the same
		// instance. A null name is a valid HashMap key and gets its own entry.
		synchronized (plugins) {
			PluginManager plugin = plugins.get(name);
			if (plugin == null) {
				plugin = new PluginManager();
				plugins.put(name, plugin);
			}
			return plugin;
		}
	}

	public boolean isLoaded() {
		return pluginPackage != null;
	}

	public PluginPackage getPackage() {
		return pluginPackage;
	}

	/**
	 * Records the package the host loaded for this plugin; null unloads it.
	 */
	public void setPackage(PluginPackage pluginPackage) {
		this.pluginPackage = pluginPackage;
	}
}
