/*
 * Wraps a caller's bundle id, which is set once at construction and read through getBundleId.
 */
package org.synebex;

/**
 * The bundle a caller belongs to: id 0 is the host itself, any other id a plugin.
 */
public class BundleInfo {

	private final long bundleId;

	public BundleInfo(long bundleId) {
		this.bundleId = bundleId;
	}

	public long getBundleId() {
		return bundleId;
	}
}
