/*
 * Checks the PluginUtils package and signature helpers. It uses the unsigned plugin-a APK, a
 * certificate file named by the test.cert system property, and a package installed into
 * Robolectric's package manager shadow.
 */
package org.synebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.security.cert.CertificateException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageSignatureTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void readsArchivePackageInfo() {
        // Both parsing routes must give the same package name and version for the APK. For a path
        // that does not exist, both must return null rather than throw.
        for (PackageInfo info : new PackageInfo[] {
                PluginUtils.parsePackageInfo(context, PluginLoadingTest.PLUGIN_A, 0),
                PluginUtils.getArchivePackageInfo(context, PluginLoadingTest.PLUGIN_A, 0)}) {
            assertEquals("org.synebex.plugin.a", info.packageName);
            assertEquals("1.a", info.versionName);
        }
        assertNull(PluginUtils.parsePackageInfo(context, "/no/such/plugin.apk", 0));
        assertNull(PluginUtils.getArchivePackageInfo(context, "/no/such/plugin.apk", 0));
    }

    @Test
    public void installedSignatureIsFirstOfNamedPackage() throws Exception {
        Signature signature = new Signature(Files.readAllBytes(Paths.get(System.getProperty("test.cert"))));
        PackageInfo installed = new PackageInfo();
        installed.packageName = "org.synebex.installed";
        // The installed package carries two signatures, and the lookup by package name is expected
        // to return the first of them.
        installed.signatures = new Signature[] {signature, new Signature(new byte[] {1})};
        shadowOf(context.getPackageManager()).installPackage(installed);

        assertEquals(signature, PluginUtils.getInstalledSignature(context, "org.synebex.installed"));
        assertNull(PluginUtils.getInstalledSignature(context, "org.synebex.unknown"));
    }

    @Test
    public void unsignedApkHasNoSignature() {
        assertNull(PluginUtils.getPackageSignature(context, PluginLoadingTest.PLUGIN_A));
    }

    @Test
    public void parsesCertificateAndRefusesOtherBytes() throws Exception {
        byte[] encoded = Files.readAllBytes(Paths.get(System.getProperty("test.cert")));
        assertEquals("CN=Plugin", PluginUtils.parseCertificate(encoded).getSubjectDN().getName());
        // The catch names javax.security.cert.CertificateException, so parseCertificate must throw
        // that type for bytes that are not a certificate. Any other exception type would escape
        // the catch and fail the test.
        try {
            PluginUtils.parseCertificate("no certificate".getBytes());
            fail("no CertificateException");
        } catch (CertificateException expected) {
        }
    }
}
