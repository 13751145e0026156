/*
 * Drives each action of iboxProActivity end to end under Robolectric and checks what a client
 * would see: the result code, the result extras, the stored ERN or the text that the last-error
 * action reports. The helpers build the extras bundles, start the activity through Start.start,
 * assert that it finished and read its result back. PaymentController is one static instance, so a
 * login, a reader type and the recorded transactions carry over from one start to the next inside
 * a test. lastError must be called straight after the action whose error it checks, because the
 * next action replaces that error.
 */
package alroNia;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.entities.TransactionItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.LinkedHashSet;
import java.util.List;

/** One test an action, each through iboxProActivity started as a client starts it. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    /**
     * The login email that every helper uses; readerChoice also checks that it never appears in
     * the app's log.
     */
    static final String EMAIL = "shop@example.ru";

    /**
     * Reads its arguments in pairs as key, value, key, value. A Double goes in with putDouble, a
     * Boolean with putBoolean, and anything else is cast to String, so an Integer value throws
     * ClassCastException. An odd argument count throws on keysAndValues[i + 1]. For example,
     * extras("Amount", 150.0) stores a double under Amount.
     */
    static Bundle extras(Object... keysAndValues) {
        Bundle extras = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            // Numbers must be passed as doubles, such as 32.0 rather than 32, because only Double
            // is matched before the String cast.
            if (value instanceof Double)
                extras.putDouble(key, (Double) value);
            else if (value instanceof Boolean)
                extras.putBoolean(key, (Boolean) value);
            else
                extras.putString(key, (String) value);
        }
        return extras;
    }

    /**
     * Credentials that PaymentController.auth accepts: an email that is not blank and a password
     * that is not empty.
     */
    static Bundle login() {
        return extras("Email", EMAIL, "Password", "secret");
    }

    /**
     * Every extra a payment reads, with a USB-connected reader; the amount is autoboxed to Double
     * and the description has spaces around it. The reader type decides the ERN: RulesTest shows
     * that TTK payments take one and P17 payments do not.
     */
    static Bundle payment(String readerType, double amount) {
        return extras("Email", EMAIL, "Password", "secret", "ReaderType", readerType, "ConnectedReader", "USB",
                "Amount", amount, "Description", " Кофе ", "ReceiptNumber", "17", "SingleStepEMV", true, "SlipWidth", 32.0);
    }

    /**
     * Reuses the payment extras on a P17 reader and adds RRNCode, the RRN an earlier payment
     * returned, to name the transaction to cancel or return; amount is how much of it to reverse.
     */
    static Bundle reversal(String transactionID, double amount) {
        Bundle extras = payment("P17", amount);
        extras.putString("RRNCode", transactionID);
        return extras;
    }

    /**
     * Start.start binds a fresh service, starts the activity and waits at most ten seconds for it.
     */
    static iboxProActivity start(String action, Bundle extras) throws InterruptedException {
        return Start.start(action, extras);
    }

    /**
     * Fails the test unless the activity has finished, so a start that timed out in Start.start is
     * caught here and not read as a default result code.
     */
    static int code(iboxProActivity activity) {
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultCode();
    }

    /**
     * Only a RESULT_OK start has extras worth reading, so any CANCELED action fails the test at
     * this call.
     */
    static Bundle result(iboxProActivity activity) {
        assertEquals(RESULT_OK, code(activity));
        return shadowOf(activity).getResultIntent().getExtras();
    }

    /**
     * Runs GETLAST_ERROR as one more start with an empty bundle and reads ErrorText.
     * lastErrorIsThePreviousCallsError shows that this gives the error of the start before it, and
     * that reading it twice gives the same text.
     */
    static String lastError() throws InterruptedException {
        return result(start(Consts.ACTION_GETLAST_ERROR, new Bundle())).getString("ErrorText");
    }

    /**
     * Resolves an app string, so the assertions follow the app's resources rather than copies of
     * their texts.
     */
    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Reads the ERN counter from the app's private preferences, which are named after its package.
     * It gives 0 when nothing is stored yet, so two TTK payments on fresh preferences read 1, then
     * 2.
     */
    static int ern() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getInt("ERN", 0);
    }

    /** Dates every transaction the server holds back to 1970, so that only what a test makes is today's. */
    static void ageHistory() throws InterruptedException {
        // Logs in first: without an account, PaymentController.getHistory builds its result from
        // null, and the isEmpty check below needs a list.
        start(Consts.ACTION_OPEN, login());
        List<TransactionItem> page;
        // Pages start at 1 and hold ten items each. Page n covers indexes (n - 1) * 10 up to n *
        // 10, clamped to the list size. With 23 transactions, pages 1 to 3 hold 10, 10 and 3, and
        // page 4 is empty, which ends the loop.
        for (int n = 1; !(page = PaymentController.getInstance().getHistory(RuntimeEnvironment.getApplication(), n).getTransactions()).isEmpty(); n++)
            for (TransactionItem item : page)
                item.getDate().setTime(0);
    }

    /**
     * Passing null makes Start.start's replaceExtras leave the intent with no extras bundle at
     * all, and the action must still answer.
     */
    @Test
    public void version() throws InterruptedException {
        assertEquals("2.48", result(start(Consts.ACTION_GET_VERSION, null)).getString("Version")); // an intent without extras
    }

    @Test
    public void logIn() throws InterruptedException {
        assertEquals(RESULT_OK, code(start(Consts.ACTION_OPEN, login())));
        // An empty password fails auth, so the open is cancelled.
        assertEquals(RESULT_CANCELED, code(start(Consts.ACTION_OPEN, extras("Email", EMAIL, "Password", ""))));
        // The error text is the message auth returned, passed through unchanged and not mapped to
        // an app string.
        assertEquals("Неверный email или пароль", lastError());
    }

    @Test
    public void closeAndAvailable() throws InterruptedException {
        // Neither action needs credentials or a reader: both succeed with no extras.
        assertEquals(RESULT_OK, code(start(Consts.ACTION_CLOSE, new Bundle())));
        assertEquals(RESULT_OK, code(start(Consts.ACTION_GET_AVAILABLE, new Bundle())));
    }

    @Test
    public void parameters() throws InterruptedException {
        // Robolectric's shadow adapter serves two named bonded devices, and the parameters table
        // must list both.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice first = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice second = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(first).setName("P17 кассы 1");
        shadowOf(second).setName("P17 кассы 2");
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(List.of(first, second)));
        String table = result(start(Consts.ACTION_GET_PARAMETERS, new Bundle())).getString("TableParameters");
        assertTrue(table.contains("<Item Value=\"00:11:22:33:44:55\">P17 кассы 1</Item>"));
        assertTrue(table.contains("<Item Value=\"66:77:88:99:AA:BB\">P17 кассы 2</Item>"));
        // The default connected reader is the first device that getBluetoothDevices lists. It is
        // read from that call, not assumed, because the devices come from a Set whose order the
        // test does not fix.
        String firstListed = PaymentController.getInstance().getBluetoothDevices(RuntimeEnvironment.getApplication()).get(0).getAddress();
        assertTrue(table.contains("Name=\"ConnectedReader\" Caption=\"Подключенный считыватель\" TypeValue=\"String\" DefaultValue=\"" + firstListed + "\""));
        // No marker ending in placeholder% may be left in the filled-in table.
        assertFalse(table.contains("placeholder%"));
    }

    @Test
    public void payment() throws InterruptedException {
        iboxProActivity activity = start(Consts.ACTION_PAYMENT, payment("TTK", 150));
        Bundle result = result(activity);
        // The masked number is the one carried by the card that PaymentController's reader reads.
        assertEquals("4276*0012", result.getString("CardNumber"));
        assertTrue(result.getString("RRNCode").matches("\\d+"));
        // PaymentController formats the approval code with %06d from a hash taken modulo 1000000,
        // so it is always six digits.
        assertTrue(result.getString("AuthorizationCode").matches("\\d{6}"));
        // The total line is padded between label and amount: 5 + 44 + 11 characters make 60.
        assertTrue(result.getString("Slip").contains("\nИтого" + " ".repeat(44) + "150.00 руб.\n"));
        // Once the payment is done, the status view still shows the please-wait text.
        assertEquals(text(R.string.please_wait), ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString());
    }

    /** Pays 100 and reverses the given amount of it: the reversal's slip. */
    private static String reverse(String action, double amount) throws InterruptedException {
        // The payment runs on a P17 reader, so it takes no ERN.
        String paid = result(start(Consts.ACTION_PAYMENT, payment("P17", 100))).getString("RRNCode");
        Bundle result = result(start(action, reversal(paid, amount)));
        // Each operation gets its own RRN, so a reversal that echoed the payment's RRN would fail
        // here.
        assertNotEquals(paid, result.getString("RRNCode"));
        return result.getString("Slip");
    }

    @Test
    public void cancel() throws InterruptedException {
        // A full cancel; the operation line comes to 8 + 46 + 6 = 60 characters.
        assertTrue(reverse(Consts.ACTION_CANCEL_PAYMENT, 100).contains("\nОперация" + " ".repeat(46) + "Отмена\n"));
        assertEquals(RESULT_CANCELED, code(start(Consts.ACTION_CANCEL_PAYMENT, payment("P17", 100)))); // no RRNCode
        // A reversal without RRNCode reports only the general unknown-error text.
        assertEquals(text(R.string.unknown_error), lastError());
    }

    @Test
    public void returnPayment() throws InterruptedException {
        // A partial return of 40 of the 100 paid. PaymentController allows it because the amount
        // does not exceed what is left, which is 100 here.
        String slip = reverse(Consts.ACTION_RETURN_PAYMENT, 40);
        // Возврат is one letter longer than Отмена, hence 45 spaces rather than 46.
        assertTrue(slip.contains("\nОперация" + " ".repeat(45) + "Возврат\n"));
        assertTrue(slip.contains(" 40.00 руб.\n"));
    }

    @Test
    public void settlement() throws InterruptedException {
        // Settlement lists only today's transactions; without ageHistory, any transaction already
        // recorded would join the list.
        ageHistory();
        start(Consts.ACTION_PAYMENT, payment("TTK", 100));
        // Only the reader type is given besides the login; PaymentController.settlement builds its
        // result from whether that type is TTK.
        Bundle result = result(start(Consts.ACTION_SETTLEMENT, extras("Email", EMAIL, "Password", "secret", "ReaderType", "TTK")));
        // One line per transaction, giving card, operation and amount, each ending in CR LF, then
        // the total.
        assertEquals("4276*0012 : Оплата 100.00\r\nИтоговая сумма: 100.00\r\n", result.getString("Slip"));
    }

    @Test
    public void lastErrorIsThePreviousCallsError() throws InterruptedException {
        // alroNia.REFUND is not an action the activity serves.
        start("alroNia.REFUND", new Bundle());
        assertEquals(text(R.string.method_not_supported), lastError());
        // Reading the error again returns the same text, so GETLAST_ERROR itself does not replace
        // it.
        assertEquals(text(R.string.method_not_supported), lastError());
        start(Consts.ACTION_CLOSE, new Bundle());
        // A close that succeeds leaves the general unknown-error text in place of the older one.
        assertEquals(text(R.string.unknown_error), lastError());
    }

    @Test
    public void unknownAction() throws InterruptedException {
        assertEquals(RESULT_CANCELED, code(start("alroNia.REFUND", new Bundle())));
        assertEquals(text(R.string.method_not_supported), lastError());
    }

    @Test
    public void readerChoice() throws InterruptedException {
        // tap2go selects the SOFTPOS reader, with no connected reader and an access code.
        // GET_AVAILABLE stores the type on the shared controller, which the next line reads.
        start(Consts.ACTION_GET_AVAILABLE, extras("Email", EMAIL, "ReaderType", "tap2go", "ConnectedReader", "", "AccessCode", "4321"));
        assertEquals(PaymentController.ReaderType.SOFTPOS, PaymentController.getInstance().getReaderType());
        // Neither the access code nor the email may reach a log line under the alroNia tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("alroNia"))
            assertFalse(item.msg, item.msg.contains("4321") || item.msg.contains(EMAIL));
        Bundle p18 = extras("ReaderType", "P18", "ConnectedReader", "USB");
        // P18 is refused, and the start is cancelled with the configuration error.
        assertEquals(RESULT_CANCELED, code(start(Consts.ACTION_GET_AVAILABLE, p18)));
        assertEquals(text(R.string.configuration_error), lastError());
        // as on Android, unbinding what was never bound throws
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
        // The test passes only if destroying an activity that failed on its configuration does not
        // throw from unbindService.
        Robolectric.buildActivity(iboxProActivity.class, new Intent(Consts.ACTION_GET_AVAILABLE).putExtras(p18)).setup().destroy();
    }

    @Test
    public void sdkError() throws InterruptedException {
        // PaymentController.startPayment refuses any amount at or below zero with INVALID_AMOUNT,
        // which the app shows as error_invalid_amount.
        assertEquals(RESULT_CANCELED, code(start(Consts.ACTION_PAYMENT, payment("TTK", 0))));
        assertEquals(text(R.string.error_invalid_amount), lastError());
    }

    @Test
    public void back() throws InterruptedException {
        start(Consts.ACTION_CLOSE, new Bundle()); // binds the service for the two started below
        Intent intent = new Intent(Consts.ACTION_CLOSE).putExtras(new Bundle());
        // Built with create() alone, unlike the setup() in Start.start, and without running the
        // looper before back is pressed.
        iboxProActivity before = Robolectric.buildActivity(iboxProActivity.class, intent).create().get();
        before.onBackPressed();
        // Back before any transaction cancels with the user-cancel text.
        assertEquals(RESULT_CANCELED, code(before));
        assertEquals(text(R.string.user_cancel), lastError());

        iboxProActivity after = Robolectric.buildActivity(iboxProActivity.class, intent).create().get();
        // Once onTransactionStarted has reported a transaction, back is ignored and the activity
        // stays open.
        after.onTransactionStarted("1");
        after.onBackPressed();
        assertFalse(after.isFinishing());
    }

    @Test
    public void ernSequence() throws InterruptedException {
        // Each TTK payment adds one to the stored ERN, counting from 0 on fresh preferences.
        start(Consts.ACTION_PAYMENT, payment("TTK", 10));
        assertEquals(1, ern());
        start(Consts.ACTION_PAYMENT, payment("TTK", 10));
        assertEquals(2, ern());
    }
}
