/*
 * start() is the entry that every test here uses. It creates a fresh PaymentControllerService and
 * hands its binder to the shadow application, so the activity's bindService reaches it. It then
 * builds the activity through setup() and pumps the main looper until the activity finishes or ten
 * seconds pass. run() turns the start system property into actions with typed extras, starts each
 * in turn with that same method, and prints the outcome and the result extras sorted by key.
 */
package alroNia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.TreeSet;

/**
 * The start: the Android host's part under Robolectric. Each command of -Dstart, an action and its
 * Key=Value extras, with " -- " between commands, starts iboxProActivity in this one process as a
 * client would; the result code and every result extra are printed.
 * mvn -q test -Dtest=Start -Dstart="alroNia.GET_VERSION"
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Binds the real PaymentControllerService, starts the activity and waits, bounded, until it finishes. */
    static iboxProActivity start(String action, Bundle extras) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        PaymentControllerService service = Robolectric.buildService(PaymentControllerService.class).create().get();
        // From here on, a bindService call for this component gets this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PaymentControllerService.class), service.onBind(null));
        // setClass makes the intent explicit; replaceExtras with null leaves it without extras.
        Intent intent = new Intent(action).setClass(app, iboxProActivity.class).replaceExtras(extras);
        ActivityController<iboxProActivity> controller = Robolectric.buildActivity(iboxProActivity.class, intent).setup();
        // Idles the paused main looper every 5 ms, so work posted after an earlier idle still
        // runs. After ten seconds it gives up and returns an unfinished activity, which
        // ActionsTest.code rejects.
        for (long end = System.currentTimeMillis() + 10000; !controller.get().isFinishing() && System.currentTimeMillis() < end; Thread.sleep(5))
            shadowOf(Looper.getMainLooper()).idle();
        // One more idle runs anything still queued when the loop ends.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void run() throws InterruptedException {
        // Needs -Dstart. Commands are split on " -- ", then each command on whitespace, so a value
        // cannot hold a space.
        for (String command : System.getProperty("start").split(" -- ")) {
            String[] words = command.trim().split("\\s+");
            Bundle extras = new Bundle();
            for (int i = 1; i < words.length; i++) {
                // Only the first '=' splits key from value, so A=B=C stores B=C under A; a word
                // without '=' makes substring(0, -1) throw.
                String key = words[i].substring(0, words[i].indexOf('='));
                String value = words[i].substring(key.length() + 1);
                // Amount and SlipWidth become doubles and SingleStep a boolean, as in
                // ActionsTest.extras. Boolean.parseBoolean reads anything but true, in any case,
                // as false.
                if (key.equals(Consts.PARAM_AMOUNT) || key.equals(Consts.PARAM_SLIPWIDTH))
                    extras.putDouble(key, Double.parseDouble(value));
                else if (key.equals(Consts.PARAM_SINGLESTEP))
                    extras.putBoolean(key, Boolean.parseBoolean(value));
                else
                    extras.putString(key, value);
            }
            iboxProActivity activity = start(words[0], extras);
            int code = shadowOf(activity).getResultCode();
            // Prints not finished when the ten-second wait ran out.
            System.out.println(words[0] + ": " + (!activity.isFinishing() ? "not finished" : code == Activity.RESULT_OK ? "OK" : "CANCELED"));
            Intent result = shadowOf(activity).getResultIntent();
            if (result != null && result.getExtras() != null)
                for (String key : new TreeSet<>(result.getExtras().keySet()))
                    System.out.println(key + " = " + result.getExtras().get(key));
        }
    }
}
