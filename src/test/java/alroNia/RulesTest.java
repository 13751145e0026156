/*
 * Checks the rules that several actions share: which login is reused, what settlement totals and
 * how it clears the ERN, how the ERN wraps and which operations take one, how the terminal line
 * follows the reader, and which texts SDK errors and reader events leave as the last error. Each
 * test chains starts through the ActionsTest helpers. Each relies on PaymentController's single
 * instance keeping the login, reader type and transactions from one start to the next.
 */
package alroNia;

import static alroNia.ActionsTest.EMAIL;
import static alroNia.ActionsTest.ageHistory;
import static alroNia.ActionsTest.code;
import static alroNia.ActionsTest.ern;
import static alroNia.ActionsTest.extras;
import static alroNia.ActionsTest.lastError;
import static alroNia.ActionsTest.login;
import static alroNia.ActionsTest.payment;
import static alroNia.ActionsTest.result;
import static alroNia.ActionsTest.reversal;
import static alroNia.ActionsTest.start;
import static alroNia.ActionsTest.text;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.PaymentController.PaymentError;
import ibox.pro.sdk.external.PaymentController.ReaderEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the actions rest on, through iboxProActivity with the real service and the SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Overwrites Email and Password in the given bundle and returns that same bundle, so a
     * helper's extras can be sent under other credentials.
     */
    private static Bundle as(String email, String password, Bundle extras) {
        extras.putString("Email", email);
        extras.putString("Password", password);
        return extras;
    }

    @Test
    public void loginIsReusedForTheSameEmailOnly() throws InterruptedException {
        // The open logs in once. The payment that follows still matches this login although its
        // email differs in case and has spaces around it.
        assertEquals(RESULT_OK, code(start(Consts.ACTION_OPEN, login())));
        // the cached login serves; the wrong password is never sent
        assertEquals(RESULT_OK, code(start(Consts.ACTION_PAYMENT, as(" SHOP@example.RU ", "", payment("TTK", 10)))));
        // Another email forces a fresh login, and with an empty password that login fails with
        // auth's own text.
        assertEquals(RESULT_CANCELED, code(start(Consts.ACTION_PAYMENT, as("cafe@example.ru", "", payment("TTK", 10)))));
        assertEquals("Неверный email или пароль", lastError());
        assertEquals(RESULT_OK, code(start(Consts.ACTION_OPEN, login())));
        // An open with the right email and an empty password is cancelled even right after a good
        // open, so OPEN never serves from the cached login.
        assertEquals(RESULT_CANCELED, code(start(Consts.ACTION_OPEN, as(EMAIL, "", new Bundle()))));
    }

    @Test
    public void settlementTotalsTodaysPaymentsLessReversalsAndResetsTheErn() throws InterruptedException {
        ageHistory();
        start(Consts.ACTION_PAYMENT, payment("TTK", 100));
        // The second payment's RRN names the transaction that both reversals target.
        String second = result(start(Consts.ACTION_PAYMENT, payment("TTK", 40))).getString("RRNCode");
        // The cancel reverses all 40, which leaves 0 of that payment to reverse, so the 10 below
        // is more than is left.
        start(Consts.ACTION_CANCEL_PAYMENT, reversal(second, 40));
        start(Consts.ACTION_RETURN_PAYMENT, reversal(second, 10)); // nothing is left of it: refused
        assertEquals(4, ern()); // every reversal takes one, the refused one too
        String slip = result(start(Consts.ACTION_SETTLEMENT, extras("Email", EMAIL, "Password", "secret", "ReaderType", "TTK"))).getString("Slip");
        // Newest first: the cancel, then both payments. The refused return was never recorded, and
        // the total is 100 + 40 - 40 = 100.
        assertEquals("4276*0012 : Отмена 40.00\r\n4276*0012 : Оплата 40.00\r\n4276*0012 : Оплата 100.00\r\nИтоговая сумма: 100.00\r\n", slip);
        // Settlement resets the counter to 0.
        assertEquals(0, ern());
    }

    @Test
    public void settlementWithoutHistoryFails() throws Exception {
        // A login under a second email with a TTK reader; the same bundle later drives the
        // settlement.
        Bundle other = as("other@example.ru", "secret", extras("ReaderType", "TTK"));
        start(Consts.ACTION_OPEN, other);
        // the server's session ends while the app still holds the login
        PaymentController.getInstance().setCredentials("", "");
        // auth with empty credentials clears PaymentController's account, so getHistory then gives
        // no transaction list.
        PaymentController.getInstance().auth(RuntimeEnvironment.getApplication());
        // The app keeps its cached login for this email and does not log in again, so the missing
        // history cancels the settlement.
        assertEquals(RESULT_CANCELED, code(start(Consts.ACTION_SETTLEMENT, other)));
        assertEquals(text(R.string.couldnt_get_history), lastError());
    }

    @Test
    public void ernWrapsAndOnlyTtkPaymentsAndReversalsTakeOne() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        // Sets the counter to one below Integer.MAX_VALUE; commit() writes synchronously, so the
        // activity reads 2147483646.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putInt("ERN", 2147483646).commit();
        start(Consts.ACTION_PAYMENT, payment("TTK", 10));
        assertEquals(2147483647, ern());
        start(Consts.ACTION_PAYMENT, payment("TTK", 10));
        // The step past Integer.MAX_VALUE goes to 1 and not to a negative value.
        assertEquals(1, ern());
        String paid = result(start(Consts.ACTION_PAYMENT, payment("P17", 10))).getString("RRNCode");
        // A P17 payment leaves the counter alone.
        assertEquals(1, ern());
        start(Consts.ACTION_RETURN_PAYMENT, reversal(paid, 10));
        // A return of that P17 payment still takes one, moving the counter from 1 to 2.
        assertEquals(2, ern());
    }

    @Test
    public void p17TakesUsbOrAnAddressAndTtkNone() throws InterruptedException {
        // PaymentController names the terminal by the reader type, followed by the address when
        // one is set; P17 over USB shows usb_mode.
        assertTrue(result(start(Consts.ACTION_PAYMENT, payment("P17", 10))).getString("Slip").contains(" P17 usb_mode\n"));
        Bundle bluetooth = payment("P17", 10);
        bluetooth.putString("ConnectedReader", "00:11:22:33:44:55");
        // A Bluetooth address is passed on as it is.
        assertTrue(result(start(Consts.ACTION_PAYMENT, bluetooth)).getString("Slip").contains(" P17 00:11:22:33:44:55\n"));
        // For TTK the line ends right after the type, so no address, not even an empty one,
        // reaches setReaderType.
        assertTrue(result(start(Consts.ACTION_PAYMENT, payment("TTK", 10))).getString("Slip").contains(" TTK\n"));
    }

    @Test
    public void sdkErrorsAndReaderEventsKeepTheirTexts() throws InterruptedException {
        // Transaction 0 is not among those recorded, so reversePayment reports
        // NO_SUCH_TRANSACTION.
        assertEquals(RESULT_CANCELED, code(start(Consts.ACTION_CANCEL_PAYMENT, reversal("0", 10))));
        assertEquals(text(R.string.error_no_such_transaction), lastError());

        iboxProActivity activity = start(Consts.ACTION_PAYMENT, payment("TTK", 10));
        // The listener methods are called directly on the finished activity, and each call
        // replaces the last error.
        activity.onError(PaymentError.TTK_FAILED, "нет связи");
        assertEquals(RESULT_CANCELED, code(activity));
        // TTK_FAILED joins the app's text and the SDK message with a colon.
        assertEquals(text(R.string.error_ttk_failed) + ":нет связи", lastError());
        activity.onError(PaymentError.CONNECTION_ERROR, null);
        // CONNECTION_ERROR fills the login email into the app's format string.
        assertEquals(String.format(text(R.string.connection_error), EMAIL), lastError());
        activity.onError(PaymentError.SERVER_ERROR, "Сервер занят");
        // SERVER_ERROR keeps the server's own message.
        assertEquals("Сервер занят", lastError());
        activity.onReaderEvent(ReaderEvent.PAYMENT_CANCELED, null);
        // A cancel on the reader gives the fixed text CANCELLED, not an app string.
        assertEquals("CANCELLED", lastError());
        activity.onReaderEvent(ReaderEvent.PIN_TIMEOUT, null);
        assertEquals(text(R.string.pin_timeout), lastError());
        activity.onReaderEvent(ReaderEvent.DISCONNECTED, null);
        // DISCONNECTED under the TTK reader gives the TTK-specific text.
        assertEquals(text(R.string.reader_not_connected_ttk), lastError());
        // GET_AVAILABLE switches the shared controller's reader type to P17.
        start(Consts.ACTION_GET_AVAILABLE, extras("ReaderType", "P17", "ConnectedReader", "USB"));
        activity.onReaderEvent(ReaderEvent.INIT_FAILED, null);
        // After that switch, INIT_FAILED gives the general reader-not-connected text.
        assertEquals(text(R.string.reader_not_connected), lastError());
    }
}
