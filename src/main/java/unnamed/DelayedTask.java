package unnamed;

import android.widget.Toast;

import com.victoria.app.MainActivity;

/** Starts the next notification poll (mode 0) or a user-requested update check (mode 1). */
public final class DelayedTask implements Runnable {
    public final int mode;
    public final Object target;

    public DelayedTask(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void run() {
        // The mode decides how target is cast: 0 expects a NotificationPoller and any other value
        // a JsBridge, so a mismatched target throws ClassCastException.
        switch (mode) {
            case 0: {
                NotificationPoller poller = (NotificationPoller) target;
                MainActivity activity = poller.activity;
                // This runs on the handler's thread, so the network poll is moved to a new
                // background thread, which reschedules itself when it finishes.
                new Thread(new NotificationPoller(activity, NotificationPoller.MODE_NETWORK),
                    "aurora-notification-poll").start();
                break;
            }
            default: {
                JsBridge bridge = (JsBridge) target;
                MainActivity activity = bridge.activity;
                Toast.makeText(activity, "Проверяем обновление...", Toast.LENGTH_SHORT).show();
                // Both flags are true here, unlike the first-load check in NotificationPoller,
                // which passes false for both.
                UpdateManager.startCheck(activity, activity.secureStore, true, true);
                break;
            }
        }
    }
}
