package com.pribeno.android;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Plays Android's part for the app under Robolectric, where startActivity only records the intent:
 * it resolves each recorded intent through the PackageManager, builds that activity with it, and
 * when an activity finishes hands its result back to the one that asked for it. The system's
 * account chooser is answered with the device's first Google account. Serves the tests and the
 * start command alike.
 */
public class AndroidStage {

    /** Told of every screen the stage passes through: a new top activity or a new content view. */
    public interface Listener {
        void onScreen(Activity activity);
    }

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Entry caller;
        final int requestCode;
        boolean started;
        boolean resumed;

        Entry(ActivityController<? extends Activity> controller, Entry caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    private Listener listener;
    private View lastScreen;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Starts the app as the launcher does. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(null, intent, -1);
    }

    /** Starts one activity with the given intent, as if another app had sent it. */
    public Activity start(Intent intent) {
        return start(null, intent, -1);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs the app until the condition holds on the top activity, or fails after the timeout. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(Class<T> type, Predicate<T> condition, long timeoutMillis) {
        waitUntil(type.getSimpleName(), () -> type.isInstance(top()) && !top().isFinishing()
                && condition.test((T) top()), timeoutMillis);
        return (T) top();
    }

    public <T extends Activity> T waitFor(Class<T> type) {
        return waitFor(type, a -> true, 20000);
    }

    /** Runs the app until nothing is left on the stack. */
    public void waitForEnd(long timeoutMillis) {
        waitUntil("the app to end", stack::isEmpty, timeoutMillis);
    }

    /** Runs the app until the condition holds, or fails after the timeout. */
    public void waitUntil(BooleanSupplier condition, long timeoutMillis) {
        waitUntil("a condition", condition, timeoutMillis);
    }

    private void waitUntil(String what, BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what + "; top is " + top());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** One round: run what is posted, start what was asked for, return what has finished. */
    public void step() {
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
            start(stack.isEmpty() ? null : stack.get(stack.size() - 1), next.intent, next.requestCode);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            Activity activity = entry.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            stack.remove(i);
            if (entry.resumed) {
                entry.controller.pause();
            }
            if (entry.started) {
                entry.controller.stop();
            }
            entry.controller.destroy();
            if (entry.caller != null && entry.requestCode >= 0 && stack.contains(entry.caller)) {
                shadowOf(entry.caller.controller.get()).callOnActivityResult(entry.requestCode,
                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            resumeTop();
            shadowOf(Looper.getMainLooper()).idle();
            i = stack.size();
        }
        report();
    }

    private void resumeTop() {
        if (!stack.isEmpty()) {
            Entry top = stack.get(stack.size() - 1);
            if (!top.resumed && !top.controller.get().isFinishing()) {
                top.controller.resume();
                top.resumed = true;
            }
        }
    }

    /** Tells the listener when the top activity or its content view has changed. */
    private void report() {
        Activity top = top();
        if (listener != null && top != null) {
            ViewGroup content = top.findViewById(android.R.id.content);
            View screen = content != null && content.getChildCount() > 0 ? content.getChildAt(0) : null;
            if (screen != null && screen != lastScreen) {
                lastScreen = screen;
                listener.onScreen(top);
            }
        }
    }

    /** Whether a view of the activity shows the text (or, when the text is empty, exists). */
    public static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text, false) != null;
    }

    public static boolean shows(Activity activity, int stringId) {
        return shows(activity, activity.getString(stringId));
    }

    /** Clicks the shown view whose text is the given one (buttons may show it in capitals). */
    public static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text, true);
        if (view == null) {
            throw new AssertionError("Nothing shows " + text + " on " + activity);
        }
        view.performClick();
    }

    public static void click(Activity activity, int stringId) {
        click(activity, activity.getString(stringId));
    }

    private static View find(View view, String text, boolean exact) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        String shown = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        if (shown != null && (exact ? shown.equalsIgnoreCase(text) : shown.contains(text))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, exact);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Activity start(Entry caller, Intent intent, int requestCode) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().startsWith("android.accounts.")) {
                answerAccountChooser(caller, requestCode);
                return null;
            }
            throw new AssertionError("No activity of the manifest handles " + intent);
        }
        ActivityInfo ai = info.activityInfo;
        String className = ai.targetActivity != null ? ai.targetActivity : ai.name;
        try {
            Class<? extends Activity> type = Class.forName(className).asSubclass(Activity.class);
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                // The running instance and every activity above it finish.
                for (int i = 0; i < stack.size(); i++) {
                    if (type.isInstance(stack.get(i).controller.get())) {
                        for (Entry above : stack.subList(i, stack.size())) {
                            above.controller.get().finish();
                        }
                        break;
                    }
                }
            }
            if (caller != null && caller.resumed) {
                caller.controller.pause();
                caller.resumed = false;
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, new Intent(intent));
            Entry entry = new Entry(controller, caller, requestCode);
            stack.add(entry);
            // As on a device, an activity that finishes in onCreate is not started or resumed.
            controller.create();
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
                entry.started = true;
                entry.resumed = true;
            }
            report();
            return controller.get();
        } catch (ClassNotFoundException ex) {
            throw new AssertionError(ex);
        }
    }

    private void answerAccountChooser(Entry caller, int requestCode) {
        Account[] accounts = AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("com.google");
        Intent result = new Intent();
        int code = Activity.RESULT_CANCELED;
        if (accounts.length > 0) {
            result.putExtra(AccountManager.KEY_ACCOUNT_NAME, accounts[0].name);
            result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accounts[0].type);
            code = Activity.RESULT_OK;
        }
        shadowOf(caller.controller.get()).callOnActivityResult(requestCode, code, result);
    }
}
