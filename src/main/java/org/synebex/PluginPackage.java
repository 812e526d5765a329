/*
 * Carries the pieces of one loaded plugin. Only code in this package can set file and location,
 * since they are package-private, and outside code reads them through the getters.
 */
package org.synebex;

import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.File;

/**
 * A loaded plugin: its ApplicationInfo, the AssetManager on its APK and the Resources built on it.
 */
public class PluginPackage {

	public ApplicationInfo applicationInfo;
	public AssetManager assetManager;
	public Resources resources;
	/**
	 * The plugin's APK file.
	 */
	File file;
	/**
	 * The user path the plugin was loaded for.
	 */
	String location;

	public File getFile() {
		return file;
	}

	public String getLocation() {
		return location;
	}
}
