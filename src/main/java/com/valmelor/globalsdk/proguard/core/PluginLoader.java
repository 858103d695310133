/*
 * Loads the configured plugin APKs into VirtualAPK and fetches newer versions from the server, all
 * in one run on an IO thread. Plugins live as <name>.apk in a private plugins directory; when the
 * host app's version code has grown, the copies bundled in assets overwrite them first. Loading a
 * plugin first moves in any update staged in the downloading directory, so downloads made in one
 * run take effect in the next. A download is kept only when it is newer than the installed APK and
 * signed by the same certificates, and a download failure for base stops the remaining downloads.
 */
package com.valmelor.globalsdk.proguard.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.didi.virtualapk.PluginManager;
import com.valmelor.globalsdk.internal.api.ApiResponse;
import com.valmelor.globalsdk.internal.api.RetrofitX;
import com.valmelor.globalsdk.util.CloseUtils;
import com.valmelor.globalsdk.util.FileIOUtils;
import com.valmelor.globalsdk.util.FileUtils;
import com.valmelor.globalsdk.util.Logger;
import com.valmelor.globalsdk.util.PackageUtils;
import com.valmelor.globalsdk.util.Preferences;
import com.valmelor.globalsdk.util.ThreadExecutor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 加载插件.
 */
public class PluginLoader implements Runnable {

    public static final String TAG = "PluginLoader";
    public static final String VERSION_CODE_KEY = "APP_VERSION_CODE";
    public static final String PLUGINS_DIR = "plugins";
    public static final String DOWNLOADING_DIR = "plugins_downloading";
    public static final String APK_SUFFIX = ".apk";
    /**
     * Fixed at compile time; it decides which asset names are loaded and which names are sent in
     * the update request.
     */
    public static final PluginConfig pluginConfig = PluginConfig.KOREA_GOOGLE;
    public final Context context;
    /**
     * Set in the constructor and read by run; false on the very first run, when no version code
     * was stored yet.
     */
    public boolean versionChanged = false;

    public PluginLoader(Context context) {
        this.context = context;
        long lastVersionCode = Preferences.getLong(VERSION_CODE_KEY);
        long currentVersionCode = PackageUtils.getVersionCode(context);
        // No stored code means first run: the current code is saved and no asset copy is forced,
        // since loadPlugin copies missing files anyway. Example: stored 5 and current 6 give
        // versionChanged true; stored 6 and current 6 give false.
        if (lastVersionCode <= 0) {
            Preferences.putLong(VERSION_CODE_KEY, currentVersionCode);
        } else {
            versionChanged = currentVersionCode > lastVersionCode;
        }
    }

    public static void load(@NonNull Context context) {
        ThreadExecutor.runOnIoThread(new PluginLoader(context));
    }

    /**
     * 把asset目录下的插件复制到本地.
     */
    private void copyAssetPlugins() {
        for (String pluginName : pluginConfig.getPluginNames()) {
            File destFile = new File(getPluginDir(), apkFileName(pluginName));
            // The old file is removed before copying; if the asset is missing, the IOException is
            // ignored and loadPlugin tries the asset again.
            if (destFile.exists()) {
                destFile.delete();
            }
            try {
                InputStream is = context.getAssets().open("xkglobalsdk/plugins/" + pluginName);
                FileIOUtils.writeFileFromIS(destFile, is);
                Logger.d(TAG, "Copy the new plugin : " + pluginName + " to local.");
            } catch (IOException ignored) {
            }
        }
    }

    private void loadPlugin(String pluginName) throws Exception {
        // Several names share a package, e.g. login_korea resolves to the login package, so a
        // variant is skipped when that package is already loaded.
        String pluginPackage = pluginConfig.getPluginPackages().get(pluginName);
        if (PluginManager.getInstance(context).getLoadedPlugin(pluginPackage) == null) {
            File localFile = new File(getPluginDir(), apkFileName(pluginName));
            // Either copies the bundled asset or applies a staged download; a failure to open the
            // asset throws and is caught per plugin in loadAllPlugins.
            if (!localFile.exists()) {
                // 如果本地没有，则连安装包拷贝过去
                InputStream is = context.getAssets().open("xkglobalsdk/plugins/" + pluginName);
                FileIOUtils.writeFileFromIS(localFile, is);
                Logger.d(TAG, "Copy plugin: " + pluginName + " to local.");
            } else {
                // 如果本地有，则尝试更新
                updatePlugin(localFile, pluginName);
            }

            if (localFile.exists()) {
                // 加载插件
                Logger.d(TAG, "Load plugin : " + pluginName);
                PluginManager.getInstance(context).loadPlugin(localFile);
            } else {
                Logger.d(TAG, "Load plugin : " + pluginName + " failed.");
            }
        } else {
            Logger.d(TAG, "Plugin : " + pluginName + " is loaded.");
        }
    }

    private File getDownloadDir() {
        return context.getDir(DOWNLOADING_DIR, Context.MODE_PRIVATE);
    }

    private void loadAllPlugins() {
        for (String pluginName : pluginConfig.getPluginNames()) {
            try {
                loadPlugin(pluginName);
            } catch (Exception e) {
                // One plugin failing to load does not stop the rest.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        // 版本号变化了, 拷贝asset中的插件到本地
        if (versionChanged) {
            // The asset copies replace every configured plugin, including earlier downloaded
            // updates, and the new code is saved so this happens once per version.
            copyAssetPlugins();
            // 重新保存现在的版本号
            Preferences.putLong(VERSION_CODE_KEY, PackageUtils.getVersionCode(context));
        }

        // 加载插件
        loadAllPlugins();

        // 检查是否有所有更新
        checkUpdates();
    }

    private void updatePlugin(File targetFile, String pluginName) {
        // 本地下载的文件
        File downloadedFile = new File(getDownloadDir(), apkFileName(pluginName));
        // Only a staged <name>.apk in the downloading directory counts; .downloading files are not
        // yet verified and are left alone.
        if (downloadedFile.exists()) {
            Logger.d(TAG, "Updating plugin : " + pluginName);
            // 删除原先的apk
            targetFile.delete();
            // 下载的文件覆盖
            FileUtils.copyFile(downloadedFile, targetFile);
            // 删除下载文件
            downloadedFile.delete();
        }
    }

    private void checkUpdates() {
        // 组装插件名
        String[] pluginNames = pluginConfig.getPluginNames();
        StringBuilder sb = new StringBuilder();
        for (String pluginName : pluginNames) {
            sb.append(pluginName).append("|");
        }
        // Drops the trailing separator, e.g. base|login_korea|pay_google|center; this relies on
        // the configuration listing at least one name.
        sb.deleteCharAt(sb.length() - 1);
        // 请求服务器
        Call<ApiResponse<List<PluginEntry>>> call = RetrofitX.service().updatePlugins(sb.toString());
        try {
            // A blocking call, which runs on the IO thread here; only code 0 with data triggers
            // downloads, and other answers are ignored.
            Response<ApiResponse<List<PluginEntry>>> response = call.execute();
            if (response.isSuccessful() && response.body() != null) {
                ApiResponse<List<PluginEntry>> body = response.body();
                if (body.getCode() == 0 && body.getData() != null) {
                    List<PluginEntry> plugins = body.getData();
                    downloadUpdates(plugins);
                }
            }
        } catch (IOException e) {
            Logger.e(TAG, "checkPluginUpdates error.");
        }
    }

    private int getLocalVersion(PluginEntry pluginEntry) {
        File localFile = new File(getPluginDir(), apkFileName(pluginEntry.getName()));
        if (localFile.exists()) {
            // Reads versionCode from the APK file without installing it; 0 means there is no file
            // or it could not be parsed.
            PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(localFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                return packageInfo.versionCode;
            }
        }
        return 0;
    }

    private String apkFileName(String pluginName) {
        return pluginName + APK_SUFFIX;
    }

    private File getPluginDir() {
        return context.getDir(PLUGINS_DIR, Context.MODE_PRIVATE);
    }

    private void downloadUpdates(List<PluginEntry> entries) {
        for (PluginEntry pluginEntry : entries) {
            String name = pluginEntry.getName();
            File downloadDir = getDownloadDir();
            // Each name from the server must resolve to a file directly inside its directory; a
            // name such as ../x is logged and skipped.
            if (!isDirectChild(downloadDir, downloadingFileName(name))
                    || !isDirectChild(downloadDir, apkFileName(name))
                    || !isDirectChild(getPluginDir(), apkFileName(name))) {
                Logger.e(TAG, "Invalid plugin name : " + name);
                continue;
            }
            if (!needsUpdate(pluginEntry)) {
                continue;
            }
            // Downloads go to <name>.downloading first, so updatePlugin never takes up an
            // unverified file.
            File targetFile = new File(getDownloadDir(), downloadingFileName(name));
            try {
                downloadFile(pluginEntry.getSource(), targetFile);
                // If the HTTP answer was unsuccessful, no file is written, opening it as a JAR
                // fails, and it is treated as not signed.
                if (!isSignedAsLocal(targetFile, name)) {
                    // 签名与本地插件不同, 不安装
                    Logger.e(TAG, "Plugin : " + name + " is not signed as the local one.");
                    targetFile.delete();
                    continue;
                }
                // The verified file becomes the staged <name>.apk that updatePlugin looks for on
                // the next run.
                FileUtils.rename(targetFile, apkFileName(name));
            } catch (IOException e) {
                // Other failed downloads are skipped and the loop continues.
                if (name.equals("base")) {
                    // base 插件下载失败, 就不再继续下载了
                    break;
                }
            }
        }
    }

    private boolean isSignedAsLocal(File downloadedFile, String name) {
        Set<Certificate> signers = signers(downloadedFile);
        // Both sets must be non-null and equal; a missing or unsigned installed APK yields null,
        // and the update is rejected.
        return signers != null && signers.equals(signers(new File(getPluginDir(), apkFileName(name))));
    }

    /**
     * 插件 apk 的签名证书: 每个文件都须由同样的证书签名且摘要无误, 否则返回 null
     */
    private static Set<Certificate> signers(File apk) {
        // The second argument turns on JAR verification, which the digest check while reading
        // depends on.
        try (JarFile jar = new JarFile(apk, true)) {
            Set<Certificate> signers = null;
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                // Signature files themselves carry no entry certificates and are skipped.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                // 读完才会校验摘要, 不符时抛出 SecurityException
                try (InputStream is = jar.getInputStream(entry)) {
                    while (is.read(buffer) != -1) {
                    }
                }
                // Certificates are available only once the entry has been read to the end; null
                // marks an unsigned entry, which rejects the whole APK.
                Certificate[] certificates = entry.getCertificates();
                if (certificates == null) {
                    return null;
                }
                Set<Certificate> entrySigners = new HashSet<>(Arrays.asList(certificates));
                if (signers == null) {
                    signers = entrySigners;
                } else if (!signers.equals(entrySigners)) {
                    return null;
                }
            }
            // Also null when the APK has no entries outside META-INF.
            return signers;
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    private boolean needsUpdate(PluginEntry pluginEntry) {
        int localVersion = getLocalVersion(pluginEntry);
        // No installed copy means no update. Example: installed 3 and server 5 give true; server 3
        // or 2 gives false.
        if (localVersion == 0 || pluginEntry.getVersion() <= localVersion) {
            return false;
        }
        return true;
    }

    private void downloadFile(String url, File destFile) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();
        okhttp3.Response response = null;
        try {
            // Fetched with the shared OkHttp client; the response is closed in finally whether
            // writing succeeds or throws.
            response = RetrofitX.getInstance().getHttpClient().newCall(request).execute();
            if (response.isSuccessful() && response.body() != null) {
                InputStream inputStream = response.body().byteStream();
                FileIOUtils.writeFileFromIS(destFile, inputStream);
            }
        } finally {
            CloseUtils.closeIO(response);
        }
    }

    private String downloadingFileName(String name) {
        return name + ".downloading";
    }

    private boolean isDirectChild(File dir, String fileName) {
        try {
            File parent = new File(dir, fileName).getCanonicalFile().getParentFile();
            // Both paths are made canonical, so .. segments and symlinks are resolved before
            // comparing.
            return parent != null && parent.equals(dir.getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }
}
