/*
 * Stand-in for the payment SDK's controller, which no registry serves: only the members that alroNia
 * calls. The card reader (a device) and the payment server behind it are plain stand-ins, but what
 * they answer is computed from the input: the login from the credentials, each transaction from its
 * payment or reversal context, the history from the transactions made here.
 */
package ibox.pro.sdk.external;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;

import ibox.pro.sdk.external.entities.APIAuthResult;
import ibox.pro.sdk.external.entities.APIGetHistoryResult;
import ibox.pro.sdk.external.entities.Account;
import ibox.pro.sdk.external.entities.SettlementResult;
import ibox.pro.sdk.external.entities.TransactionItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PaymentController {

    public enum ReaderType { P17, TTK, SOFTPOS }

    public enum Currency { RUB }

    public enum PaymentMethod { CARD }

    public enum ReverseAction { CANCEL, RETURN }

    public enum PaymentInputType { CHIP }

    public enum PaymentError {
        EMV_CARD_ERROR, EMV_CARD_NOT_SUPPORTED, EMV_DECLINED, EMV_ERROR, EMV_NOT_ALLOWED, EMV_TERMINATED,
        EXT_APP_FAILED, EMV_CARD_BLOCKED, EMV_CANCEL, EMV_DEVICE_ERROR, EMV_ZERO_TRAN_EMV, INVALID_AMOUNT,
        NFC_NOT_ALLOWED, NFC_LIMIT_EXCEEDED, TTK_FAILED, TRANSACTION_NULL_OR_EMPTY, NO_SUCH_TRANSACTION,
        CONNECTION_ERROR, RESUBMIT_FAILED, SERVER_ERROR, SWIPE_NOT_ALLOWED, INVALID_INPUT_TYPE
    }

    public enum ReaderEvent {
        SWIPE_CARD, WAITING_FOR_CARD, PAYMENT_CANCELED, CARD_TIMEOUT, PIN_TIMEOUT, BAD_SWIPE, DISCONNECTED,
        INIT_FAILED, INIT_SUCCESSFULLY, EMV_TRANSACTION_STARTED, NFC_TRANSACTION_STARTED
    }

    private static final PaymentController INSTANCE = new PaymentController();
    private static final int HISTORY_PAGE_SIZE = 10;
    /** The card that the stand-in reader reads by chip. */
    private static final TransactionItem.Card READER_CARD =
            new TransactionItem.Card("visa", "4276*0012", false, false, false, false);

    /** The server's transactions, newest first, and what is left to reverse of each payment. */
    private final List<TransactionItem> transactions = new ArrayList<>();
    private final Map<String, Double> leftToReverse = new HashMap<>();
    private PaymentControllerListener listener;
    private ReaderType readerType;
    private String readerAddress;
    private String email;
    private String password;
    private Account account;

    public static PaymentController getInstance() {
        return INSTANCE;
    }

    public static void setClientProductCode(String productCode) {
    }

    public void onCreate(Context context, Bundle savedInstanceState) {
    }

    public void onDestroy() {
    }

    public void setPaymentControllerListener(PaymentControllerListener listener) {
        this.listener = listener;
    }

    public void setSingleStepEMV(boolean singleStepEMV) {
    }

    public void setRepeatOnError(boolean repeatOnError) {
    }

    public void setCredentials(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public void setReaderType(Context context, ReaderType readerType, String address) throws PaymentControllerException {
        this.readerType = readerType;
        this.readerAddress = address;
    }

    public ReaderType getReaderType() {
        return readerType;
    }

    public void setCustomReaderParams(Hashtable<String, Object> customReaderParams) {
    }

    public ArrayList<BluetoothDevice> getBluetoothDevices(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? null : new ArrayList<>(adapter.getBondedDevices());
    }

    public void enable() {
        listener.onReaderEvent(readerType != null ? ReaderEvent.INIT_SUCCESSFULLY : ReaderEvent.INIT_FAILED, null);
    }

    public void disable() {
    }

    public APIAuthResult auth(Context context) throws PaymentControllerException {
        boolean valid = email != null && !email.trim().isEmpty() && password != null && !password.isEmpty();
        account = valid ? new Account(email.trim(), "Банк-эквайер", email.trim(), null, null, null) : null;
        return new APIAuthResult(account, valid ? null : "Неверный email или пароль");
    }

    public void startPayment(Context context, PaymentContext paymentContext) throws PaymentException {
        checkLogin();
        if (paymentContext.amount <= 0) {
            listener.onError(PaymentError.INVALID_AMOUNT, null);
            return;
        }
        listener.onReaderEvent(ReaderEvent.WAITING_FOR_CARD, null);
        listener.onReaderEvent(ReaderEvent.EMV_TRANSACTION_STARTED, null);
        finish(paymentContext.amount, "Оплата", 411);
    }

    public void reversePayment(Context context, ReversePaymentContext reverseContext) throws PaymentException {
        checkLogin();
        Double left = leftToReverse.get(reverseContext.transactionID);
        if (left == null) {
            listener.onError(PaymentError.NO_SUCH_TRANSACTION, null);
        } else if (reverseContext.returnAmount > left) {
            listener.onError(PaymentError.INVALID_AMOUNT, null);
        } else {
            leftToReverse.put(reverseContext.transactionID, left - reverseContext.returnAmount);
            boolean cancel = reverseContext.action == ReverseAction.CANCEL;
            finish(reverseContext.returnAmount, cancel ? "Отмена" : "Возврат", cancel ? 502 : 504);
        }
    }

    public APIGetHistoryResult getHistory(Context context, int page) {
        if (account == null)
            return new APIGetHistoryResult(null);
        int from = Math.min((page - 1) * HISTORY_PAGE_SIZE, transactions.size());
        int to = Math.min(from + HISTORY_PAGE_SIZE, transactions.size());
        return new APIGetHistoryResult(new ArrayList<>(transactions.subList(from, to)));
    }

    public SettlementResult settlement() throws PaymentControllerException {
        return new SettlementResult(readerType == ReaderType.TTK);
    }

    private void checkLogin() throws PaymentException {
        if (account == null)
            throw new PaymentException("Вход не выполнен");
    }

    /** The server records the operation, with a new ID, RRN and approval code, and reports it. */
    private void finish(double amount, String operation, int subState) {
        int number = transactions.size() + 1;
        String id = String.valueOf(number);
        listener.onTransactionStarted(id);
        String rrn = new SimpleDateFormat("yyMMdd", Locale.UK).format(new Date()) + String.format("%06d", number);
        String approvalCode = String.format("%06d", Math.abs((rrn + amount).hashCode()) % 1000000);
        String terminal = readerType + (readerAddress != null ? " " + readerAddress : "");
        TransactionItem item = new TransactionItem(id, terminal, approvalCode, rrn, READER_CARD,
                Collections.singletonMap("aid", "A0000000031010"), operation, amount, false, PaymentInputType.CHIP, subState);
        transactions.add(0, item);
        if (subState == 411)
            leftToReverse.put(id, amount);
        listener.onFinished(new PaymentResultContext(item));
    }
}
