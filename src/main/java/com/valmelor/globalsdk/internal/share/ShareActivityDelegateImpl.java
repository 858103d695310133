/*
 * Runs a one-shot Facebook link share inside a host Activity. onCreate opens the share dialog for
 * the app's own Google Play page. The Facebook SDK's result returns through onActivityResult to
 * the registered callback, and the outcome goes to ShareCallback before the Activity finishes.
 * setShareCallback must be called before onCreate, since a result can be dispatched inside
 * onCreate itself.
 */
package com.valmelor.globalsdk.internal.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.valmelor.globalsdk.internal.ActivityDelegate;

@Keep
public class ShareActivityDelegateImpl extends ActivityDelegate implements FacebookCallback<Sharer.Result> {
    /**
     * Store-page prefix; onCreate appends the host's package name to form the shared link.
     */
    public static final String GOOGLE_PLAY_LINK = "https://play.google.com/store/apps/details?id=";

    public Activity mActivity;
    public ShareCallback mShareCallback;

    public CallbackManager mCallbackManager;
    public ShareDialog mShareDialog;

    public ShareActivityDelegateImpl(@NonNull Activity activity) {
        mActivity = activity;
    }

    public void setShareCallback(@NonNull ShareCallback callback) {
        mShareCallback = callback;
    }

    @Override
    public void onCreate() {
        mCallbackManager = CallbackManager.Factory.create();
        mShareDialog = new ShareDialog(mActivity);
        mShareDialog.registerCallback(mCallbackManager, this);
        // If link content cannot be shown, the share is reported as failed at once and the
        // Activity is closed without opening a dialog.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(GOOGLE_PLAY_LINK + mActivity.getPackageName()))
                    .build();
            mShareDialog.show(content);
        } else {
            dispatchShareResult(false);
            mActivity.finish();
        }
    }

    @Override
    public void onDestroy() {
        mActivity = null;
        mCallbackManager = null;
        mShareDialog = null;
        mShareCallback = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // This forwarding lets the CallbackManager route the dialog's result to onSuccess,
        // onCancel or onError below.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSuccess(Sharer.Result result) {
        dispatchShareResult(true);
    }

    @Override
    public void onCancel() {
        dispatchShareResult(false);
    }

    @Override
    public void onError(FacebookException error) {
        dispatchShareResult(false);
    }

    /**
     * Cancellation and errors both map to failure, and every outcome ends by finishing the
     * Activity.
     */
    private void dispatchShareResult(boolean success) {
        if (success) {
            mShareCallback.onShareSuccess();
        } else {
            mShareCallback.onShareFailed();
        }
        mActivity.finish();
    }
}
