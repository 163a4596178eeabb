// The start: brings the app up under Robolectric as Android would (AppLog and MainActivity from
// the manifest, the host's part from Host) and prints what the screen shows. Its arguments are
// steps: "share PORT" and "stop" on the Server tab, "connect IP PORT" and "disconnect" on the
// Client tab, "wait SECONDS" to keep the app running meanwhile.
package com.ixveto.vpn2share.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixveto.vpn2share.MainActivity;
import com.ixveto.vpn2share.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // The test runs in Robolectric's class loader, with its own copy of this class.
        System.setProperty("start.steps", String.join("\n", args));
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host host = new Host();
        MainActivity activity = host.launch();
        host.await(() -> false, 1500);
        print(activity, host, "started");
        String[] steps = System.getProperty("start.steps", "").split("\n");
        for (int i = 0; i < steps.length; i++) {
            String step = steps[i];
            if (step.equals("share")) {
                ((EditText) activity.findViewById(R.id.sport)).setText(steps[++i]);
                activity.findViewById(R.id.sserver).performClick();
            } else if (step.equals("stop")) {
                activity.findViewById(R.id.sserver).performClick();
            } else if (step.equals("connect")) {
                ((EditText) activity.findViewById(R.id.cip)).setText(steps[++i]);
                ((EditText) activity.findViewById(R.id.cport)).setText(steps[++i]);
                activity.findViewById(R.id.accion).performClick();
            } else if (step.equals("disconnect")) {
                activity.findViewById(R.id.accion).performClick();
            } else if (step.equals("wait")) {
                host.await(() -> false, Long.parseLong(steps[++i]) * 1000);
            } else {
                continue;
            }
            host.await(() -> false, 2500);
            print(activity, host, step);
        }
        host.close();
    }

    private static void print(MainActivity activity, Host host, String step) {
        System.out.println("== screen after " + step);
        show(activity.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            show(dialog.getWindow().getDecorView(), "dialog: ");
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        host.services.forEach((name, service) -> {
            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            if (notification != null)
                System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        });
    }

    private static void show(View view, String prefix) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            if (!shown.equals("[null]"))
                System.out.println(prefix + view.getClass().getSimpleName() + ": " + shown.trim());
        } else if (view.getContentDescription() != null && !(view instanceof ViewGroup)) {
            System.out.println(prefix + view.getClass().getSimpleName() + ": " + view.getContentDescription());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                show(((ViewGroup) view).getChildAt(i), prefix);
    }
}
