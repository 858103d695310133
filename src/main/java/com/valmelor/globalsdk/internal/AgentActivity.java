/*
 * A static factory field carries the delegate maker from start() to the new activity. The activity
 * builds its delegate in onCreate and then forwards activity results and destruction to it.
 */
package com.valmelor.globalsdk.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An activity that hosts the delegate its factory makes and forwards its lifecycle to it.
 */
@Keep
public class AgentActivity extends Activity {

    /**
     * Static and only ever assigned in start(), so each start() replaces the factory, and a
     * re-created activity reuses the last one.
     */
    public static ActivityDelegateFactory sFactory;

    public ActivityDelegate delegate;

    public static void start(@NonNull Context context, @NonNull ActivityDelegateFactory factory) {
        sFactory = factory;
        Intent intent = new Intent(context, AgentActivity.class);
        // NEW_TASK lets start() run from a non-Activity context such as the application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sFactory != null) {
            delegate = sFactory.create(this);
        }
        // With no factory, or when the factory returns null, the activity closes at once and no
        // later callback reaches a delegate.
        if (delegate == null) {
            finish();
            return;
        }
        delegate.onCreate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (delegate != null) {
            delegate.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (delegate != null) {
            delegate.onDestroy();
        }
    }
}
