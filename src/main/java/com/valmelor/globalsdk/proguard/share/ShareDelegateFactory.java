/*
 * Creates share activity delegates for a given activity, each wired to the one ShareCallback
 * passed to the constructor.
 */
package com.valmelor.globalsdk.proguard.share;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.valmelor.globalsdk.internal.ActivityDelegate;
import com.valmelor.globalsdk.internal.ActivityDelegateFactory;
import com.valmelor.globalsdk.internal.share.ShareActivityDelegateImpl;
import com.valmelor.globalsdk.internal.share.ShareCallback;

public class ShareDelegateFactory implements ActivityDelegateFactory {

    /**
     * Shared by every delegate this factory creates.
     */
    public ShareCallback callback;

    public ShareDelegateFactory(ShareCallback callback) {
        this.callback = callback;
    }

    @Override
    public ActivityDelegate create(@NonNull Activity activity) {
        ShareActivityDelegateImpl delegate = new ShareActivityDelegateImpl(activity);
        delegate.setShareCallback(callback);
        return delegate;
    }
}
