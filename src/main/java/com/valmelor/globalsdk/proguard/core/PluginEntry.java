/*
 * Holds one plugin update reported by the server, filled by Gson from the JSON keys filename,
 * version and path.
 */
package com.valmelor.globalsdk.proguard.core;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class PluginEntry {

    /**
     * Used by PluginLoader as the plugin name when building file names; a name without an
     * installed APK gets local version 0 and is never downloaded.
     */
    @SerializedName("filename")
    public String name;
    @SerializedName("version")
    public int version;
    @SerializedName("path")
    public String source;

    public String getName() {
        return name;
    }

    public String getSource() {
        return source;
    }

    public int getVersion() {
        return version;
    }

    @NonNull
    @Override
    public String toString() {
        return "PluginEntry{" +
                "name='" + name + '\'' +
                ", version=" + version +
                ", source='" + source + '\'' +
                '}';
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
