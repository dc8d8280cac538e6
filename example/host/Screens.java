package host;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part in moving between the app's screens under Robolectric: it starts the
 * activity that the top screen asked for, and hands a finished screen's result back to the one
 * below it, as the system would.
 */
public class Screens {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    public Screens(ActivityController<? extends Activity> first) {
        stack.add(first);
    }

    public Activity top() {
        settle();
        return stack.get(stack.size() - 1).get();
    }

    /** Starts every activity the top screen asked for, and closes every screen that finished. */
    @SuppressWarnings("unchecked")
    public void settle() {
        boolean changed = true;
        while (changed) {
            changed = false;
            Activity top = stack.get(stack.size() - 1).get();
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() == null) {
                changed = true; // a system screen, such as the permission dialog: bt-grant answers it
            } else if (next != null) {
                try {
                    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.intent.getComponent().getClassName());
                    stack.add(Robolectric.buildActivity(type, next.intent).setup());
                    changed = true;
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            } else if (top.isFinishing() && stack.size() > 1) {
                ShadowActivity shadow = shadowOf(top);
                int resultCode = shadow.getResultCode();
                Intent data = shadow.getResultIntent();
                stack.remove(stack.size() - 1).pause().stop().destroy();
                Activity below = stack.get(stack.size() - 1).get();
                shadowOf(below).receiveResult(top.getIntent(), resultCode, data);
                changed = true;
            }
            DartSide.idle();
        }
    }
}
