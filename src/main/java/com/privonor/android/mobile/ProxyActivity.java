package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An invisible activity that the login widget and the payment screen are started from, so their
 * results come back here instead of to the app's activity. The listener is told once when the
 * proxy opens and once when it closes: with the first activity result, or with null when the
 * proxy goes away without one.
 */
public final class ProxyActivity extends Activity {

    private static final String EXTRA_LISTENER_ID = "com.privonor.android.mobile.ProxyActivity.LISTENER_ID";

    /**
     * Listeners of the proxies started and not yet closed, by the id carried in the intent.
     */
    private static final Map<String, IListener> listeners = new ConcurrentHashMap<>();

    private @Nullable String listenerId;
    private @Nullable IListener listener;
    private boolean resultReported;

    interface IListener {
        void onProxyActivityOpened(@NonNull Activity proxy);

        void onProxyActivityClosed(@Nullable Result result);
    }

    static final class Result {
        private final int requestCode;
        private final int code;
        private final @Nullable Intent data;

        private Result(int requestCode, int code, @Nullable Intent data) {
            this.requestCode = requestCode;
            this.code = code;
            this.data = data;
        }

        int getRequestCode() {
            return requestCode;
        }

        /**
         * The result code, e.g. Activity.RESULT_OK.
         */
        int getCode() {
            return code;
        }

        @Nullable Intent getData() {
            return data;
        }
    }

    /**
     * Starts a proxy from the given activity. If starting fails, the listener is dropped and the
     * exception is thrown on.
     */
    static void open(@NonNull Activity from, @NonNull IListener listener) {
        final String id = UUID.randomUUID().toString();
        listeners.put(id, listener);
        try {
            from.startActivity(new Intent(from, ProxyActivity.class).putExtra(EXTRA_LISTENER_ID, id));
        } catch (final RuntimeException e) {
            listeners.remove(id);
            throw e;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listenerId = getIntent().getStringExtra(EXTRA_LISTENER_ID);
        listener = listenerId != null ? listeners.get(listenerId) : null;
        if (listener == null) {
            Logger.debug("[ProxyActivity] No listener found (id=%s), finishing", listenerId);
            finish();
            return;
        }

        // A proxy recreated after a configuration change was already reported as opened.
        if (savedInstanceState == null) {
            listener.onProxyActivityOpened(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        reportClosed(new Result(requestCode, resultCode, data));
        finish();
    }

    @Override
    protected void onDestroy() {
        // A recreation keeps the listener for the new instance.
        if (!isChangingConfigurations()) {
            reportClosed(null);
        }
        super.onDestroy();
    }

    private void reportClosed(@Nullable Result result) {
        if (resultReported || listener == null) {
            return;
        }
        resultReported = true;
        if (listenerId != null) {
            listeners.remove(listenerId);
        }
        listener.onProxyActivityClosed(result);
    }
}
