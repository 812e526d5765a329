/*
 * Loads two test APKs from the plugins.dir directory through PluginUtils and checks the resulting
 * PluginPackage and Resources, including whether one plugin's resources can reach the other's.
 * Tests may register plugin A as the loaded plugin and turn PluginConfig on, so tearDown resets
 * both static states after each test.
 */
package org.synebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginLoadingTest {

    static final String PLUGIN_A = new File(System.getProperty("plugins.dir"), "plugin-a.apk").getPath();
    static final String PLUGIN_B = new File(System.getProperty("plugins.dir"), "plugin-b.apk").getPath();

    private final Application context = RuntimeEnvironment.getApplication();
    private final DisplayMetrics metrics = context.getResources().getDisplayMetrics();

    @After
    public void tearDown() {
        // PluginConfig and the null-named PluginManager are process-wide statics, so without this
        // reset one test's settings would change the results of later tests.
        PluginConfig.getInstance().setEnabled(false);
        PluginManager.getPlugin(null).setPackage(null);
    }

    /**
     * A plain Resources over the plugin's own AssetManager, so each lookup shows exactly which
     * APKs that AssetManager holds.
     */
    private Resources resourcesOf(PluginPackage pluginPackage) {
        return new Resources(pluginPackage.assetManager, metrics, context.getResources().getConfiguration());
    }

    private static int idOfPluginAName(Resources res) {
        // getIdentifier gives 0 when the name is not found, and the tests use that 0 to tell
        // whether plugin A's assets are reachable.
        return res.getIdentifier("plugin_a_name", "string", "org.synebex.plugin.a");
    }

    @Test
    public void pluginPackageCarriesHostInfoAndPluginAssets() {
        PluginPackage pluginPackage = PluginUtils.createPluginPackage(context, metrics, PLUGIN_A, "/user/a");

        // The package is expected to carry the host's package name and data directory in its
        // ApplicationInfo, while its assets come from plugin A's APK.
        assertEquals(context.getPackageName(), pluginPackage.applicationInfo.packageName);
        assertEquals(context.getApplicationInfo().dataDir, pluginPackage.applicationInfo.dataDir);
        assertEquals(new File(PLUGIN_A), pluginPackage.getFile());
        assertEquals("/user/a", pluginPackage.getLocation());
        Resources res = resourcesOf(pluginPackage);
        assertEquals("Plugin A", res.getString(idOfPluginAName(res)));
    }

    @Test
    public void loadedPluginGoesOnPathOnlyWhenEnabledAndElsewhere() {
        PluginManager.getPlugin(null).setPackage(PluginUtils.createPluginPackage(context, metrics, PLUGIN_A, "/user/a"));
        assertTrue(PluginManager.getPlugin(null).isLoaded());

        // Three cases: with the switch off, B cannot see A. With it on but B created for A's own
        // location /user/a, B still cannot see A. Only with the switch on and a different location
        // does the lookup succeed.
        assertEquals(0, idOfPluginAName(resourcesOf(PluginUtils.createPluginPackage(context, metrics, PLUGIN_B, "/user/b"))));
        PluginConfig.getInstance().setEnabled(true);
        assertEquals(0, idOfPluginAName(resourcesOf(PluginUtils.createPluginPackage(context, metrics, PLUGIN_B, "/user/a"))));
        // both plugins use package id 0x7f, so only the lookup by A's package name tells that A is there
        assertNotEquals(0, idOfPluginAName(resourcesOf(PluginUtils.createPluginPackage(context, metrics, PLUGIN_B, "/user/b"))));
    }

    @Test
    public void missingFileOrOtherExtensionGivesNull() throws Exception {
        // A missing file and an existing file without the .apk extension both give null, not an
        // exception.
        assertNull(PluginUtils.createPluginPackage(context, metrics, PLUGIN_A + ".missing.apk", "/user/a"));
        File notApk = File.createTempFile("plugin", ".zip");
        notApk.deleteOnExit();
        assertNull(PluginUtils.createPluginPackage(context, metrics, notApk.getPath(), "/user/a"));
    }

    @Test
    public void pluginResourcesAreRawOnlyForFalse() {
        // Only the string "false" is expected to give a plain Resources; null and "true" both give
        // a ResourcesWrapper. In all three cases the plugin's own string must still be readable.
        for (String replace : new String[] {"false", null, "true"}) {
            Resources res = PluginUtils.createPluginResources(context, metrics, PLUGIN_B, "/user/b", replace, null).resources;
            // The replace value serves as the assertion message, so a failure names the case that
            // broke.
            assertEquals(replace, "false".equals(replace), res.getClass() == Resources.class);
            assertTrue(replace, "false".equals(replace) || res instanceof ResourcesWrapper);
            int id = res.getIdentifier("plugin_b_name", "string", "org.synebex.plugin.b");
            assertEquals(replace, "Plugin B", res.getString(id));
        }
        // A missing APK makes createPluginResources return null itself, rather than a holder with
        // null resources.
        assertNull(PluginUtils.createPluginResources(context, metrics, "/no/such/plugin.apk", "/user/b", "false", null));
    }
}
