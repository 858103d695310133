/*
 * Describes which plugin APKs to load. getPluginNames lists the asset and file names, and
 * getPluginPackages maps each name to the package the loaded plugin is looked up by. Several names
 * share one package, so store-specific variants such as pay_google and pay_onestore stand for the
 * same pay plugin, and each configuration lists only one of them.
 */
package com.valmelor.globalsdk.proguard.core;

import java.util.HashMap;
import java.util.Map;

/**
 * 插件配置.
 */
public interface PluginConfig {

    /**
     * The loader and PluginChecker look plugins up by these package names.
     */
    String PLUGIN_BASE = "com.valmelor.globalsdk.plugin.base";
    String PLUGIN_LOGIN = "com.valmelor.globalsdk.plugin.login";
    String PLUGIN_PAY = "com.valmelor.globalsdk.plugin.pay";
    String PLUGIN_CENTER = "com.valmelor.globalsdk.plugin.center";
    /**
     * 默认插件配置.(Global)
     */
    PluginConfig DEFAULT = new PluginConfigBase() {
    };
    /**
     * 韩国(Google Play store)
     */
    PluginConfig KOREA_GOOGLE = new PluginConfigBase() {
        @Override
        public String[] getPluginNames() {
            // Same as the default list except that login_korea replaces login.
            return new String[]{
                    "base",
                    "login_korea",
                    "pay_google",
                    "center",
            };
        }
    };
    /**
     * 韩国(One store)
     */
    PluginConfig KOREA_ONESTORE = new PluginConfigBase() {
        @Override
        public String[] getPluginNames() {
            // Same as KOREA_GOOGLE except that pay_onestore replaces pay_google.
            return new String[]{
                    "base",
                    "login_korea",
                    "pay_onestore",
                    "center",
            };
        }
    };

    /**
     * 插件名对应的插件包名.
     */
    Map<String, String> getPluginPackages();

    /**
     * 插件名.
     */
    String[] getPluginNames();

    /**
     * 基础配置, 仅供内部继承.
     */
    abstract class PluginConfigBase implements PluginConfig {

        @Override
        public Map<String, String> getPluginPackages() {
            // Builds a new map on each call; every name returned by the shown configurations has
            // an entry here.
            Map<String, String> map = new HashMap<>();
            map.put("base", PLUGIN_BASE);
            map.put("login", PLUGIN_LOGIN);
            map.put("login_korea", PLUGIN_LOGIN);
            map.put("pay_google", PLUGIN_PAY);
            map.put("pay_onestore", PLUGIN_PAY);
            map.put("center", PLUGIN_CENTER);
            return map;
        }

        @Override
        public String[] getPluginNames() {
            // Used unchanged by DEFAULT.
            return new String[]{
                    "base",
                    "login",
                    "pay_google",
                    "center",
            };
        }
    }
}
