/*
 * Forwards every Floater call to a delegate that can be set later, and does nothing while none is
 * set. This lets callers always hold a Floater without checking whether a channel provides one.
 */
package com.valmelor.globalsdk.proguard.floater;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.valmelor.globalsdk.internal.floater.Floater;

/**
 * 代理模式，如果 {@link #delegate} 未设置，则相当于没有实现渠道悬浮窗功能
 */
public class FloaterProxy implements Floater {

    /**
     * Null until setDelegate is called; replacing it mid-lifecycle sends later calls to the new
     * delegate only.
     */
    public Floater delegate;

    public FloaterProxy() {

    }

    public void setDelegate(Floater delegate) {
        this.delegate = delegate;
    }

    @Override
    public void show() {
        if (delegate != null) {
            delegate.show();
        }
    }

    @Override
    public void hide() {
        if (delegate != null) {
            delegate.hide();
        }
    }

    @Override
    public void onCreate(@NonNull Activity activity) {
        if (delegate != null) {
            delegate.onCreate(activity);
        }
    }

    @Override
    public void onDestroy() {
        if (delegate != null) {
            delegate.onDestroy();
        }
    }

    @Override
    public void onPause() {
        if (delegate != null) {
            delegate.onPause();
        }
    }

    @Override
    public void onResume() {
        if (delegate != null) {
            delegate.onResume();
        }
    }
}
