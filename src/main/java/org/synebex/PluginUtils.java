/*
 * Reads package metadata from APK files and builds plugin packages whose assets and resources come
 * from those files. Metadata comes from PackageManager's archive reader first and otherwise from
 * reflective calls into the hidden PackageParser, adapting to whichever constructors and method
 * signatures the running platform provides. createPluginResources calls createPluginPackage, which
 * parses the APK, rewrites its ApplicationInfo with host values and fills a new AssetManager; only
 * then is a Resources object built over that AssetManager. Failures are printed or logged and turn
 * into a null result rather than an exception.
 */
package org.synebex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

/**
 * Suppressing NewApi silences lint warnings for calls to APIs newer than the project's minimum SDK
 * level.
 */
@SuppressLint("NewApi") 
public class PluginUtils {

	/**
	 * Returns what PackageManager.getPackageArchiveInfo reads from the APK path, or null when the
	 * platform returns null or throws; exceptions are printed and logged, never rethrown.
	 */
	public static PackageInfo getArchivePackageInfo(Context context, String apkFilePath, int flags) {
		PackageInfo packageInfo = null;
			PackageManager pm = context.getPackageManager();
			try {
				packageInfo = pm.getPackageArchiveInfo(apkFilePath, flags);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error(PluginUtils.class, e.toString());
			}
		return packageInfo;
	}

	/**
	 * The reflective fallback runs only when the archive API yields null. It builds a parser,
	 * parses the file, collects certificates if GET_SIGNATURES is requested, then invokes the
	 * static generatePackageInfo with the argument list that matches the overload this runtime
	 * has.
	 */
	public static PackageInfo parsePackageInfo(Context context, String apkFile, int flags) {
		PackageInfo info = getArchivePackageInfo(context,apkFile, flags);
		if(info != null) {
			return info;
		}
		try {
			Class pkgParserCls = Class.forName("android.content.pm.PackageParser");
			Class<?> pkgParserPkgCls = null;
			// The nested Package class is found by exact binary name so it can serve as a
			// parameter type in the lookups below.
			for (Class<?> declaredClass : pkgParserCls.getDeclaredClasses()) {
				if (declaredClass.getName().compareTo(
						"android.content.pm.PackageParser$Package") == 0) {
					pkgParserPkgCls = declaredClass;
					break;
				}
			}
			Constructor pkgParserClsCon = null;
			Object pkgParser = null;
			// Some parsers take the archive path in the constructor; when that constructor is
			// missing, the no-argument one is used and the path reaches the parser only through
			// parsePackage.
			try {
				pkgParserClsCon = pkgParserCls.getConstructor(String.class);
				pkgParser = pkgParserClsCon.newInstance(apkFile);
			} catch (java.lang.NoSuchMethodException ex) {
				pkgParserClsCon = pkgParserCls.getConstructor();
				pkgParser = pkgParserClsCon.newInstance();
			}
			if (pkgParser == null) {
				Log.e("", "packageParser is null");
				return null;
			}
			// collectCertificates is looked up here but invoked only later, and only when the
			// caller asks for signatures.
			Method pkgParser_collectCertificatesMtd = pkgParserCls.getDeclaredMethod("collectCertificates",
					pkgParserPkgCls, int.class);
			Method pkgParser_generatePackageInfoFromPkgMtd = null;
			// paramCount ends as the parameter count of the last public generatePackageInfo overload
			// found, or stays 5 if there is none. That count picks which signature to look up
			// below and which argument list to pass when invoking.
			int paramCount=5;
			for (int i =0;i<pkgParser.getClass().getMethods().length;i++) {
				if("generatePackageInfo".equals(pkgParser.getClass().getMethods()[i].getName())){
					paramCount = pkgParser.getClass().getMethods()[i].getParameterTypes().length;
				}
			}
			// Each branch turns the counted parameters into one concrete signature; for example a
			// count of 6 selects (Package, int[], int, long, long, HashSet).
			if(paramCount==3){
				pkgParser_generatePackageInfoFromPkgMtd = pkgParserCls.getDeclaredMethod(
						"generatePackageInfo", pkgParserPkgCls, int[].class, int.class);
			}else if(paramCount==5){
				pkgParser_generatePackageInfoFromPkgMtd = pkgParserCls.getDeclaredMethod(
						"generatePackageInfo", pkgParserPkgCls, int[].class, int.class,
						long.class, long.class);
			}else if(paramCount==6){
				pkgParser_generatePackageInfoFromPkgMtd = pkgParserCls.getDeclaredMethod(
						"generatePackageInfo", pkgParserPkgCls, int[].class, int.class,
						long.class, long.class,HashSet.class);
			}else if(paramCount==8){
				// With 8 parameters the set type is tried as HashSet first and then as
				// android.util.ArraySet, followed by a PackageUserState and a trailing int.
				try {
					Class packageUserStateClass = Class.forName("android.content.pm.PackageUserState");
					pkgParser_generatePackageInfoFromPkgMtd = pkgParserCls.getDeclaredMethod(
							"generatePackageInfo", pkgParserPkgCls, int[].class, int.class,
							long.class, long.class,HashSet.class, packageUserStateClass, int.class);
				} catch (NoSuchMethodException e) {
					Class packageUserStateClass = Class.forName("android.content.pm.PackageUserState");
					Class arraySetClass = Class.forName("android.util.ArraySet");
					pkgParser_generatePackageInfoFromPkgMtd = pkgParserCls.getDeclaredMethod(
							"generatePackageInfo", pkgParserPkgCls, int[].class, int.class,
							long.class, long.class,arraySetClass, packageUserStateClass, int.class);
				}
			}else if(paramCount==7){
				// With 7 parameters the signature is the 8-parameter one without the trailing int,
				// again trying HashSet before ArraySet.
				Class packageUserStateClass = Class.forName("android.content.pm.PackageUserState");
				try {
					pkgParser_generatePackageInfoFromPkgMtd = pkgParserCls.getDeclaredMethod(
							"generatePackageInfo", pkgParserPkgCls, int[].class, int.class,
							long.class, long.class,HashSet.class, packageUserStateClass);
				} catch (NoSuchMethodException e) {
					pkgParser_generatePackageInfoFromPkgMtd = pkgParserCls.getDeclaredMethod(
							"generatePackageInfo", pkgParserPkgCls, int[].class, int.class,
							long.class, long.class,Class.forName("android.util.ArraySet"), packageUserStateClass);
				}
			}else{
				// Any other count, 4 included, falls back to the 6-parameter HashSet signature.
				pkgParser_generatePackageInfoFromPkgMtd = pkgParserCls.getDeclaredMethod(
						"generatePackageInfo", pkgParserPkgCls, int[].class, int.class,
						long.class, long.class,HashSet.class);
			}
			// Making these members accessible lets the reflective calls below go through even when
			// the members are not public.
			pkgParserClsCon.setAccessible(true);
			pkgParser_collectCertificatesMtd.setAccessible(true);
			pkgParser_generatePackageInfoFromPkgMtd.setAccessible(true);

			// Default metrics give parsePackage a display description without querying a real
			// display; only its four-argument form receives them.
			DisplayMetrics metrics = new DisplayMetrics();
			metrics.setToDefaults();
			final File sourceFile = new File(apkFile);
			Method pkgParser_parsePackageMtd = null;
			Object pkgParserPkg = null;
			// The four-argument parsePackage(File, String, DisplayMetrics, int) is tried first and
			// the two-argument (File, int) form after it; both get flags 0.
			try {
				pkgParser_parsePackageMtd = pkgParserCls.getDeclaredMethod(
						"parsePackage", File.class, String.class, DisplayMetrics.class, int.class);
				pkgParser_parsePackageMtd.setAccessible(true);
				pkgParserPkg = pkgParser_parsePackageMtd.invoke(pkgParser, sourceFile, apkFile, metrics, 0);
			} catch (java.lang.NoSuchMethodException parseEx) {
				pkgParser_parsePackageMtd = pkgParserCls.getDeclaredMethod(
						"parsePackage", File.class, int.class);
				pkgParser_parsePackageMtd.setAccessible(true);
				pkgParserPkg = pkgParser_parsePackageMtd.invoke(pkgParser, sourceFile, 0);
			}

			if (pkgParserPkg == null) {
				return null;
			}
			// A failure while collecting certificates is only printed, so parsing goes on and the
			// returned info may have no signatures.
			if ((flags & PackageManager.GET_SIGNATURES) != 0) {
				try {
					pkgParser_collectCertificatesMtd.invoke(pkgParser,
							pkgParserPkg, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The invocation mirrors the lookup, with a null receiver because generatePackageInfo
			// is called as a static method. The int[] and set slots get null and both longs get 0;
			// counts 7 and 8 also pass a fresh default PackageUserState, and 8 adds a trailing 0.
			// Example: a count of 5 leads to invoke(null, pkg, null, flags, 0, 0).
			if(paramCount==3){
				return (PackageInfo) pkgParser_generatePackageInfoFromPkgMtd
						.invoke(null, pkgParserPkg, null, flags);
			}else if(paramCount==5){
				return (PackageInfo) pkgParser_generatePackageInfoFromPkgMtd
						.invoke(null, pkgParserPkg, null, flags, 0, 0);
			}else if(paramCount==7){
				Class packageUserStateClass = Class.forName("android.content.pm.PackageUserState");
				Object userState = packageUserStateClass.newInstance();
				return (PackageInfo) pkgParser_generatePackageInfoFromPkgMtd
						.invoke(null, pkgParserPkg, null, flags, 0, 0,null,userState);
			}else if(paramCount==8){
				Class packageUserStateClass = Class.forName("android.content.pm.PackageUserState");
				Object userState = packageUserStateClass.newInstance();
				return (PackageInfo) pkgParser_generatePackageInfoFromPkgMtd
						.invoke(null, pkgParserPkg, null, flags, 0, 0,null,userState, 0);
			}else{
				return (PackageInfo) pkgParser_generatePackageInfoFromPkgMtd
						.invoke(null, pkgParserPkg, null, flags, 0, 0,null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("android.content.pm.PackageParser reflection failed: " + e.toString());
		}
		return null;
	}

	/**
	 * Fetches every installed package with GET_SIGNATURES and returns the first signature of the
	 * one whose name matches exactly; null when no package matches.
	 */
	public static Signature getInstalledSignature(Context context, String packageName){
		PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(PackageManager.GET_SIGNATURES);
		for (PackageInfo pi : packageInfoList) {
			if(pi.packageName.equals(packageName)){
				return pi.signatures[0];
			}
		}
		return null;
	}

	/**
	 * Parses the archive with activities and signatures requested and returns its first signature,
	 * or null when parsing fails or no signature was collected.
	 */
	public static Signature getPackageSignature(Context context ,String apkFile){
		PackageInfo pkg = parsePackageInfo(context, apkFile, PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
		Signature signature = null;
		if (pkg != null && pkg.signatures != null && pkg.signatures.length > 0) {
			signature = pkg.signatures[0];
		}
		return signature;
	}

	/**
	 * Builds the certificate through javax.security.cert.X509Certificate.getInstance, which throws
	 * CertificateException when the bytes are not a valid certificate encoding.
	 */
	public static X509Certificate parseCertificate(byte[] cert)  throws CertificateException {
		return X509Certificate.getInstance(cert);
	}

	/**
	 * 加载插件，构建PluginPackage对象
	 * @param context
	 * @param dm            设备分辨率相关信息对象
	 * @param pluginFile    加载的文件路径
	 */
	public static PluginPackage createPluginPackage(Context context ,DisplayMetrics dm ,String pluginFile, String userPath){
		// Validates the path, parses the APK with PackageParser, adopts its ApplicationInfo, and
		// fills a fresh AssetManager; any exception leads to null.
		try{
			Logger.debug(PluginUtils.class,pluginFile);
			PluginPackage pluginPackage = null;
			File apk = new File(pluginFile);
			// The path must name an existing file ending in ".apk" in any letter case; for example
			// "/x/Plugin.APK" passes while "/x/plugin.zip" returns null.
			if(!apk.exists()||!pluginFile.toLowerCase().endsWith(".apk")) {
				System.err.println("file path is not correct");
				return null;
			}
			pluginPackage = new PluginPackage();
			pluginPackage.file = apk;
			pluginPackage.location = userPath;
			// The runtime class name of the host's AssetManager is kept so the new asset manager
			// is an instance of that same class, which may be a subclass.
			String assetManagerClassName = context.getAssets().getClass().getCanonicalName();
			Class pkgParserCls = Class.forName("android.content.pm.PackageParser");
			Object pkgParser = null;
			Method pkgParser_parsePackageMtd = null;
			try {
				Class[] typeArgs = { String.class};
				Constructor pkgParserClsCon = pkgParserCls.getConstructor(typeArgs);
				pkgParser = pkgParserClsCon.newInstance(pluginFile);
			}catch (java.lang.NoSuchMethodException e){
				Constructor pkgParserClsCon = pkgParserCls.getConstructor();
				pkgParser = pkgParserClsCon.newInstance();
			}

			Object pkgParserPkg = null;
			// Here the caller's dm, not default metrics, goes to the four-argument parsePackage.
			try {
				Class[] typeArgs = { File.class,  String.class, DisplayMetrics.class, int.class };
				pkgParser_parsePackageMtd = pkgParserCls.getDeclaredMethod(
						"parsePackage", typeArgs);
				pkgParserPkg = pkgParser_parsePackageMtd.invoke(pkgParser, new File(pluginFile), pluginFile, dm, 0);
			}catch (java.lang.NoSuchMethodException e){
				pkgParser_parsePackageMtd = pkgParserCls.getDeclaredMethod(
						"parsePackage", File.class,
						int.class);
				pkgParserPkg = pkgParser_parsePackageMtd.invoke(pkgParser, new File(pluginFile), 0);
			}

			if (pkgParserPkg == null) return null;
			// applicationInfo is read reflectively from the parsed package object; if it is null
			// there is nothing to build from.
			Field appInfoFld = pkgParserPkg.getClass().getDeclaredField("applicationInfo");
			if (appInfoFld.get(pkgParserPkg) == null) {
				return null;
			}
			ApplicationInfo info = (ApplicationInfo) appInfoFld.get(pkgParserPkg);
			// dataDir and packageName are replaced with the host's values, so the plugin's
			// ApplicationInfo reports the host's package and data directory.
			info.dataDir=context.getApplicationInfo().dataDir;
			info.packageName=context.getApplicationInfo().packageName;
			pluginPackage.applicationInfo = info;
			Class assetMagCls = Class.forName(assetManagerClassName);
			Object assetMag = assetMagCls.newInstance();

			Method assetMag_addAssetPathMtd = null;
			// Four attempts follow, each returning on success: declared addAssetPath(String),
			// public addAssetPath(String), declared addAssetPaths(String[]), then public
			// addAssetPaths(String[]). A failure only prints a marker and moves on to the next
			// attempt.
			try {
				Class[] typeArgs = { String.class };
				assetMag_addAssetPathMtd = assetMagCls.getDeclaredMethod(
						"addAssetPath", typeArgs);
				Object[] valueArgs = new Object[1];
				// 这种情况是插件之间的调用
				if(PluginConfig.getInstance().isEnabled()) {
					if(PluginManager.getPlugin(null).isLoaded()){
						String appFile = PluginManager.getPlugin(null).getPackage().getFile().getPath();

						if(appFile != null && !userPath.equals(PluginManager.getPlugin(null).getPackage().getLocation())) {
							valueArgs[0] = appFile;
							assetMag_addAssetPathMtd.invoke(assetMag, valueArgs);
						}

					}
				}
				// The plugin's own APK is added last, after any path from the loaded plugin.
				valueArgs[0] = pluginFile;
				assetMag_addAssetPathMtd.invoke(assetMag, valueArgs);
				pluginPackage.assetManager=(AssetManager)assetMag;
				return pluginPackage;
			}catch (Exception e){
				System.err.println("迭代AssetManager1");
			}

			// getMethod finds public methods including inherited ones, so this covers a runtime
			// class that inherits addAssetPath without declaring it.
			try {
				Class[] typeArgs = { String.class };
				assetMag_addAssetPathMtd = assetMagCls.getMethod(
						"addAssetPath", typeArgs);
				Object[] valueArgs = new Object[1];
				// 这种情况是插件之间的调用
				if(PluginConfig.getInstance().isEnabled()) {
					if(PluginManager.getPlugin(null).isLoaded()){
						String appFile = PluginManager.getPlugin(null).getPackage().getFile().getPath();
						if(appFile != null && !userPath.equals(PluginManager.getPlugin(null).getPackage().getLocation())) {
							valueArgs[0] = appFile;
							assetMag_addAssetPathMtd.invoke(assetMag, valueArgs);
						}

					}
				}
				valueArgs[0] = pluginFile;
				assetMag_addAssetPathMtd.invoke(assetMag, valueArgs);
				pluginPackage.assetManager=(AssetManager)assetMag;
				return pluginPackage;
			}catch (Exception e){
				System.err.println("迭代AssetManager2");
			}
			try {
				// 这里传入的资源文件路径是Plugin 的Apk文件的路径
				Class[] typeArgs = { String[].class };
				assetMag_addAssetPathMtd = assetMagCls.getDeclaredMethod(
						"addAssetPaths", typeArgs);
				Object[] valueArgs = new Object[1];
				// 这种情况是插件之间的调用
				if(PluginConfig.getInstance().isEnabled()) {
					if(PluginManager.getPlugin(null).isLoaded()){
						String appFile = PluginManager.getPlugin(null).getPackage().getFile().getPath();
						if(appFile != null && !userPath.equals(PluginManager.getPlugin(null).getPackage().getLocation())) {
							valueArgs[0] = new String[]{appFile};
							assetMag_addAssetPathMtd.invoke(assetMag, valueArgs);
						}

					}
				}
				valueArgs[0] = new String[]{pluginFile};
				assetMag_addAssetPathMtd.invoke(assetMag, valueArgs);
				pluginPackage.assetManager=(AssetManager)assetMag;
				return pluginPackage;
			}catch (Exception e){
				System.err.println("迭代AssetManager3");
			}
			try {
				// 这里传入的资源文件路径是Plugin 的Apk文件的路径
				Class[] typeArgs = { String[].class };
				assetMag_addAssetPathMtd = assetMagCls.getMethod(
						"addAssetPaths", typeArgs);
				Object[] valueArgs = new Object[1];
				// 这种情况是插件之间的调用
				if(PluginConfig.getInstance().isEnabled()) {
					if(PluginManager.getPlugin(null).isLoaded()){
						String appFile = PluginManager.getPlugin(null).getPackage().getFile().getPath();
						if(appFile != null && !userPath.equals(PluginManager.getPlugin(null).getPackage().getLocation())) {
							valueArgs[0] = new String[]{appFile};
							assetMag_addAssetPathMtd.invoke(assetMag, valueArgs);
						}

					}
				}
				valueArgs[0] = new String[]{pluginFile};
				assetMag_addAssetPathMtd.invoke(assetMag, valueArgs);
				pluginPackage.assetManager=(AssetManager)assetMag;
				return pluginPackage;
			}catch (Exception e){
				// Only this last attempt prints a stack trace; when all four fail, control falls
				// through to the null return.
				e.printStackTrace();
			}


		}  catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Reads the default display's real metrics, builds the plugin package with them, then
	 * constructs Resources over its AssetManager using a copy of the host configuration; any
	 * failure makes the result null.
	 */
	public static PluginPackage createPluginResources(Context context ,DisplayMetrics dm ,String pluginFile,String userPath,String replace,String special){
		DisplayMetrics originalDm = new DisplayMetrics();
		((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(originalDm);
		PluginPackage pluginPackage=null;
		try {
			pluginPackage = createPluginPackage(context,originalDm, pluginFile,userPath);
			if (pluginPackage == null) {
				return null;
			}

			Resources resources = context.getResources();
			// Parameter types come from the runtime classes of the host's assets, metrics and
			// configuration, so the lookup can match a constructor declared with those subclasses.
			Class[] typeArgs = new Class[3];
			typeArgs[0] = resources.getAssets().getClass();
			typeArgs[1] = resources.getDisplayMetrics().getClass();
			typeArgs[2] = resources.getConfiguration().getClass();
			Constructor resMagsCon = null;
			// The constructor lookup cascades: the host Resources class with the runtime types,
			// then the base Resources class loaded through the host class's loader, then both
			// again with AssetManager as the first type. An exception from the last attempt
			// reaches the outer catch.
			try {
				resMagsCon = context.getResources().getClass().getConstructor(typeArgs);
			} catch (Exception e) {
				System.err.println("迭代Resources1");
				try {
					resMagsCon = context.getResources().getClass().getClassLoader()
							.loadClass("android.content.res.Resources").getConstructor(typeArgs);
				} catch (Exception ex) {
					System.err.println("迭代Resources2");
					typeArgs[0] = AssetManager.class;
					try {
						resMagsCon = context.getResources().getClass().getConstructor(typeArgs);
					} catch (Exception e1) {
						System.err.println("迭代Resources3");
						resMagsCon = context.getResources().getClass().getClassLoader()
								.loadClass("android.content.res.Resources").getConstructor(typeArgs);
					}
				}
			}

			Object[] valueArgs = new Object[3];
			valueArgs[0] = pluginPackage.assetManager;
			valueArgs[1] = originalDm;
			// Copying the configuration keeps the new Resources from sharing the host's
			// Configuration instance.
			Configuration config = new Configuration(resources.getConfiguration());
			valueArgs[2] = config;
			Resources res = (Resources) resMagsCon.newInstance(valueArgs);
			// Only replace equal to "false" stores the raw Resources; every other value, null
			// included, stores a ResourcesWrapper over res, the context and special, whatever the
			// host Resources class name is.
			if (replace != null) {
				if(replace.equals("false")){
					pluginPackage.resources = res;
				}else{
					if (context.getResources().getClass().getCanonicalName().equals("android.content.res.MiuiResources")) {
						pluginPackage.resources = new ResourcesWrapper(res, context, special);
					}else if (context.getResources().getClass().getCanonicalName().equals("android.content.res.VivoResources")) {
						pluginPackage.resources = new ResourcesWrapper(res, context, special);
					} else {
						pluginPackage.resources = new ResourcesWrapper(res, context, special);
					}
				}
			} else {
				if (context.getResources().getClass().getCanonicalName().equals("android.content.res.MiuiResources")) {
					pluginPackage.resources = new ResourcesWrapper(res, context, special);
				}else if (context.getResources().getClass().getCanonicalName().equals("android.content.res.VivoResources")) {
					pluginPackage.resources = new ResourcesWrapper(res, context, special);
				} else {
					pluginPackage.resources = new ResourcesWrapper(res, context, special);
				}
			}
		} catch (Exception e) {
			// Any failure after the package was built discards it, so callers see either a
			// complete package with resources or null.
			e.printStackTrace();
			pluginPackage = null;
		}

		return pluginPackage;
	}
}
