package com.privonor.android.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part under Robolectric, for the tests and the example: runs the main looper,
 * starts every Activity that was started, and hands each result back to the Activity that asked
 * for it. Screens named with {@link #backOutOf} are backed out of instead of being shown.
 */
public final class TestHost {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Set<String> backOut = new HashSet<>();
    private int opened;

    public TestHost(ActivityController<? extends Activity> root) {
        stack.push(root);
    }

    public TestHost backOutOf(Class<? extends Activity> screen) {
        backOut.add(screen.getName());
        return this;
    }

    /** How many activities this host has started so far. */
    public int openedCount() {
        return opened;
    }

    /** Runs the main looper and starts the started activities until nothing is left to do. */
    @SuppressWarnings("unchecked")
    public void pump() {
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            final ShadowActivity top = shadowOf(stack.peek().get());
            final Intent intent = top.getNextStartedActivity();
            busy = intent != null;
            if (busy) {
                final ShadowActivity.IntentForResult forResult = top.peekNextStartedActivityForResult();
                final boolean wantsResult = forResult != null && forResult.intent == intent;
                if (wantsResult) top.getNextStartedActivityForResult();
                final Activity requester = stack.peek().get();
                final ActivityController<? extends Activity> controller;
                try {
                    controller = Robolectric.buildActivity(
                            (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                opened++;
                stack.push(controller);
                if (backOut.contains(intent.getComponent().getClassName())) {
                    controller.create().start();
                    controller.get().onBackPressed();
                } else {
                    controller.setup();
                }
                finishTop(requester, wantsResult ? forResult.requestCode : -1, intent);
            }
            // A requester that finished on a result is closed in turn.
            while (stack.size() > 1 && stack.peek().get().isFinishing()) {
                stack.pop().pause().stop().destroy();
            }
        }
    }

    private void finishTop(Activity requester, int requestCode, Intent intent) {
        final ActivityController<? extends Activity> top = stack.peek();
        if (!top.get().isFinishing()) {
            return;
        }
        stack.pop();
        top.pause().stop().destroy();
        if (requestCode >= 0) {
            shadowOf(requester).receiveResult(
                    intent, shadowOf(top.get()).getResultCode(), shadowOf(top.get()).getResultIntent());
        }
    }

    /** Pumps until the condition holds; fails after ten seconds. */
    public void await(BooleanSupplier condition) {
        final long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for a condition");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
