/*
 * Holds one process-wide switch behind a single shared instance. The field is volatile so that a
 * change made on one thread is seen by the next read on another.
 */
package org.synebex;

/**
 * Plugin settings of the host: plugin-to-plugin resource loading is off until the host turns it on.
 */
public class PluginConfig {

	private static final PluginConfig instance = new PluginConfig();

	private volatile boolean enabled = false;

	public static PluginConfig getInstance() {
		return instance;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
