/*
 * Runs one payment-terminal request named by the launching Intent's action and extras, then
 * returns its outcome through setResult and finish. onCreate copies the credentials and reader
 * settings into the shared PaymentController, binds PaymentControllerService, and starts a worker
 * thread once the service is connected. That thread dispatches on the action to a do* method. Card
 * payments and reversals only build a context and ask the service to prepare the controller, and
 * the listener callbacks start the operation and end the activity. Each request ends in
 * FinishActivity, and the static error text and login stay in place for the next instance.
 */
package alroNia;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ibox.pro.sdk.external.PaymentContext;
import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.PaymentControllerException;
import ibox.pro.sdk.external.PaymentControllerListener;
import ibox.pro.sdk.external.PaymentResultContext;
import ibox.pro.sdk.external.ReversePaymentContext;
import ibox.pro.sdk.external.entities.APIAuthResult;
import ibox.pro.sdk.external.entities.APIGetHistoryResult;
import ibox.pro.sdk.external.entities.TransactionItem;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Acts as the controller's listener, so reader events, errors and the final result reach this
 * activity as callbacks, possibly off the UI thread.
 */
public class iboxProActivity extends AppCompatActivity implements PaymentControllerListener {
    private final  String LogTag = "alroNia";

    private TextView txtStatus;
    private String mEmail;
    private String mAccessCode;
    /**
     * Cached login result, static so it is shared by every instance; auth reuses it while it stays
     * valid and its account email matches mEmail.
     */
    private static APIAuthResult mAuthResult;
    /**
     * Set from the slip-width extra, with the double cut down to an int; being static, it keeps
     * the last value given across instances.
     */
    private static int mSlipWidth = 40;
    /**
     * Counts onCreate calls across all instances; onCreate is the only place that changes it.
     */
    private static int instanceCounter = 0;

    /**
     * doPayment sets this and doCancel sets the reverse context below; INIT_SUCCESSFULLY checks
     * this one first and uses whichever is non-null.
     */
    private PaymentContext mPaymentContext = null;
    private ReversePaymentContext mReversePaymentContext = null;

    /**
     * Static, so the text outlives the activity that set it; onCreate clears it for every action
     * except the last-error query, which then reports it.
     */
    private static String mLastError = null;
    /**
     * Set by onTransactionStarted; once true, onBackPressed no longer ends the activity.
     */
    private boolean mTransactionStarted = false;

    private Bundle mExtras = null;
    private String mAction = null;

    private void Log(String message){
        android.util.Log.i(LogTag, message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log("onCreate");
        Log("Activity started");
        instanceCounter++;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iboxpro);
        txtStatus = findViewById(R.id.txtStatus);

        // The controller gets the lifecycle call before any credentials or reader type are set on
        // it below.
        PaymentController.getInstance().onCreate(this, savedInstanceState);
        try {
            // The product code is the app_id string with the package version name appended, e.g.
            // app_id "X" and version "1.2" give "X1.2"; if the lookup fails, no code is set and
            // startup continues.
            PaymentController.setClientProductCode(getString(R.string.app_id) + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception e){
        }

        UpdateUI(getString(R.string.please_wait));
        // A launch without extras gets an empty Bundle, so the containsKey checks below just find
        // nothing.
        mExtras = getIntent().getExtras();
        if(mExtras == null)
            mExtras = new Bundle();
        mAction = getIntent().getAction();
        try {
            // Credentials are set only when both email and password are present; otherwise mEmail
            // stays null, and auth and the connection_error message use that value.
            if(mExtras.containsKey(Consts.PARAM_EMAIL) && mExtras.containsKey(Consts.PARAM_PASSWORD)){
                mEmail = mExtras.getString(Consts.PARAM_EMAIL);
                PaymentController.getInstance().setCredentials(mEmail, mExtras.getString(Consts.PARAM_PASSWORD));
            }
            if(mExtras.containsKey(Consts.PARAM_ACCESSCODE)){
                mAccessCode = mExtras.getString(Consts.PARAM_ACCESSCODE);
            }
            // The reader is configured only when both type and connection extras are present;
            // otherwise the controller keeps whatever reader type it already had.
            if(mExtras.containsKey(Consts.PARAM_READER_TYPE) && mExtras.containsKey(Consts.PARAM_CONNECTED_READER)){
                String readerType = mExtras.getString(Consts.PARAM_READER_TYPE);
                String connectedReader = mExtras.getString(Consts.PARAM_CONNECTED_READER);
                // For P17 the connection value "USB" is passed to the controller as "usb_mode",
                // and any other value is passed as it is.
                if("P17".equals(readerType))
                    PaymentController.getInstance().setReaderType(getApplicationContext(), PaymentController.ReaderType.P17, "USB".equals(connectedReader) ? "usb_mode" : connectedReader);
                else if("TTK".equals(readerType))
                    PaymentController.getInstance().setReaderType(getApplicationContext(), PaymentController.ReaderType.TTK, null);
                else if("tap2go".equals(readerType)){
                    // tap2go selects the SOFTPOS reader, and the access code goes to the
                    // controller as the "AccessCode" custom parameter only when it is non-empty.
                    PaymentController.getInstance().setReaderType(getApplicationContext(), PaymentController.ReaderType.SOFTPOS, null);
                    if(mAccessCode != null && !"".equals(mAccessCode)){
                        Hashtable<String, Object> customParams = new Hashtable<>();
                        customParams.put("AccessCode", mAccessCode);
                        PaymentController.getInstance().setCustomReaderParams(customParams);
                    }
                }
                else {
                    // An unknown reader type ends the activity before the service is bound, so
                    // mConnection stays null and onDestroy skips unbinding.
                    mLastError = getString(R.string.configuration_error);
                    FinishActivity(false, null);
                    return;
                }
            }

            try
            {
                // The width arrives as a double and is truncated, e.g. 42.9 becomes 42; a read
                // failure is only logged, and the previous width is kept.
                if(mExtras.containsKey(Consts.PARAM_SLIPWIDTH))
                    mSlipWidth = (int) mExtras.getDouble(Consts.PARAM_SLIPWIDTH);
            } catch (Exception ex){
                Log(ex.toString());
            }

            Log("Action: " + mAction);
            for (String key : mExtras.keySet()) {
                // The password, access code and email are masked so they never reach the log.
                Log(key + " : " + (Consts.PARAM_PASSWORD.equals(key) || Consts.PARAM_ACCESSCODE.equals(key) || Consts.PARAM_EMAIL.equals(key) ? "*********" : mExtras.get(key)));
            }

            // Clearing the error here means a later last-error query reports only what went wrong
            // in the run just before it.
            if(!Consts.ACTION_GETLAST_ERROR.equals(mAction))
                mLastError = null;

            // Starting parallel flow
            Thread worker = new Thread(new Runnable(){
                @Override
                public void run() {
                    // Any exception from a do* method is caught below and ends the activity with
                    // the unknown_error text, so the caller always gets a result.
                    try {
                        // A launch with no action makes this switch on null throw, and the catch
                        // below reports it as unknown_error.
                        switch (mAction) {
                            case Consts.ACTION_GET_VERSION:
                                doGetVersion();
                                break;
                            case Consts.ACTION_OPEN:
                                doOpen();
                                break;
                            case Consts.ACTION_CLOSE:
                            // These two actions succeed at once, without a login or any call to
                            // the service.
                            case Consts.ACTION_GET_AVAILABLE:
                                FinishActivity(true, null);
                                break;
                            case Consts.ACTION_GET_PARAMETERS:
                                doGetParameters();
                                break;
                            case Consts.ACTION_PAYMENT:
                                // When auth fails it has already set mLastError and finished the
                                // activity, so a false return only skips the operation.
                                if (auth())
                                    doPayment();
                                break;
                            case Consts.ACTION_CANCEL_PAYMENT:
                                if (auth())
                                    doCancel(false);
                                break;
                            case Consts.ACTION_RETURN_PAYMENT:
                                if (auth())
                                    doCancel(true);
                                break;
                            case Consts.ACTION_GETLAST_ERROR:
                                doGetLastError();
                                break;
                            case Consts.ACTION_SETTLEMENT:
                                if (auth())
                                    doSettlement();
                                break;
                            default:
                                mLastError = getString(R.string.method_not_supported);
                                FinishActivity(false, null);
                        }
                    } catch (Exception e) {
                        Log(e.toString());
                        mLastError = getString(R.string.unknown_error);
                        FinishActivity(false, null);
                    }
                }
            });

            // The action runs once the payment service is bound
            if(mService == null) {
                // The same connection object is reused if one exists, and it is the one onDestroy
                // passes to unbindService.
                if(mConnection == null) {
                    mConnection = new ServiceConnection() {

                        @Override
                        public void onServiceConnected(ComponentName className,
                                                       IBinder binder) {
                            Log("Service connected");
                            mService = ((PaymentControllerService.PaymentServiceBinder) binder).getService();
                            // The worker starts only after the binder has been turned into
                            // mService, so every do* method can call the service.
                            worker.start();
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName className) {
                            Log("Service disconnected");
                            mService = null;
                        }
                    };
                }
                // BIND_AUTO_CREATE creates the service if it is not running; the actual work waits
                // for onServiceConnected.
                bindService(new Intent(this, PaymentControllerService.class), mConnection, BIND_AUTO_CREATE);
            } else {
                // With a service already in hand, the action runs straight away.
                worker.start();
            }
        } catch (PaymentControllerException e) {
            Log(e.toString());
            mLastError = getString(R.string.unknown_error);
            FinishActivity(false, null);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log("onNewIntent " + intent);
    }

    /**
     * Callers include the worker thread and controller callbacks, so the text change is posted to
     * the UI thread.
     */
    private void UpdateUI(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtStatus.setText(text);
            }
        });
    }

    /**
     * Set by onServiceConnected and set back to null by onServiceDisconnected; FinishActivity
     * stops it only when it is set.
     */
    private PaymentControllerService mService;
    private ServiceConnection mConnection;

    @Override
    protected void onDestroy(){
        Log("OnDestroy");
        // This pairs with the bindService call in onCreate, which a configuration error skips.
        if (mConnection != null)
            unbindService(mConnection);
        super.onDestroy();
    }

    /**
     * Open always forces a fresh login, so it checks the credentials even when a valid cached
     * result exists; on success it returns RESULT_OK with no data.
     */
    private void doOpen() throws PaymentControllerException {
        if (auth(true))
            FinishActivity(true, null);
    }

    private void doGetParameters() {
        try {
            // The raw settings resource is a text template; it is read line by line, with each
            // line ending in '\n', before the placeholders are filled in.
            InputStream inputStream = getResources().openRawResource(R.raw.settings);
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = in.readLine())!= null) {
                stringBuilder.append(line).append('\n');
            }
            in.close();
            ArrayList<BluetoothDevice> devices = PaymentController.getInstance().getBluetoothDevices(this);
            String items = "";
            if(devices != null && devices.size() > 0){
                for(BluetoothDevice dev:devices){
                    // Each device becomes one Item element, with its address as Value and its name
                    // as the text, and the elements are joined with no separator.
                    items += "<Item Value=\"" + dev.getAddress() + "\">" + dev.getName() + "</Item>";
                }
            }
            // The default reader is the first device's address, or an empty string when the
            // controller returns no devices.
            String params = stringBuilder.toString().replace("%readers_placeholder%", items).replace("%default_reader_placeholder%", devices !=null && devices.size() > 0 ? devices.get(0).getAddress():"");
            FinishActivity(true, new Intent().putExtra("TableParameters", params));
        } catch (Exception e) {
            // This failure path leaves mLastError as onCreate cleared it, so a later last-error
            // query falls back to unknown_error.
            FinishActivity(false, null);
        }
    }

    /**
     * The normal login check, which reuses a matching cached result.
     */
    private boolean auth() throws PaymentControllerException {
       return auth(false);
    }

    /**
     * A new login happens when forced, when nothing is cached, when the cached result is invalid,
     * or when the cached account email differs from mEmail after trimming and ignoring case.
     * mAuthResult is static and shared across instances, so a repeat call with the same email
     * reuses it. A failed login ends the call, and false tells the caller to stop.
     */
    private boolean auth(boolean force) throws PaymentControllerException {
        if(force || mAuthResult == null || !mAuthResult.isValid() || !mAuthResult.getAccount().getEmail().toLowerCase().trim().equals(mEmail.toLowerCase().trim())) {
            Log("Auth required.");
            // The service performs the login, and its result replaces the cache even when it is
            // invalid, so the check below sees the new result.
            mAuthResult = mService.auth();
        }
        if(mAuthResult == null || !mAuthResult.isValid()){
            // The error comes from the login result, or from connection_error formatted with the
            // email when the service returned nothing.
            mLastError = (mAuthResult != null) ? mAuthResult.getErrorMessage() : String.format(getString(R.string.connection_error), mEmail);
            FinishActivity(false, null);
            return false;
        }
        return true;
    }

    private void preparePaymentController() {
        try {
            // This activity is passed as the listener, so the reader's progress comes back through
            // onReaderEvent, and the payment or reversal starts there on INIT_SUCCESSFULLY.
            mService.prepareController(mExtras, this);
        } catch (Exception ex){
            mLastError = getString(R.string.configuration_error);
            FinishActivity(false, null);
        }
    }

    private void doPayment() {
        try {
            // Bundle.getDouble returns 0.0 for a missing amount, and a missing description makes
            // trim throw, which the catch below reports as unknown_error.
            double amount = mExtras.getDouble(Consts.PARAM_AMOUNT);
            String orderDescription = mExtras.getString(Consts.PARAM_DESCRIPTION).trim();

            mPaymentContext = new PaymentContext();
            if (mExtras.containsKey(Consts.PARAM_RECEIPT_NUMBER))
                mPaymentContext.setExtID(mExtras.get(Consts.PARAM_RECEIPT_NUMBER).toString());
            mPaymentContext.setAmount(amount);
            mPaymentContext.setDescription(orderDescription);
            mPaymentContext.setCurrency(PaymentController.Currency.RUB);
            mPaymentContext.setMethod(PaymentController.PaymentMethod.CARD);
            // Only a TTK reader gets a new ERN for a payment, and each one advances the stored
            // counter.
            if (PaymentController.getInstance().getReaderType() == PaymentController.ReaderType.TTK) {
                mPaymentContext.setErn(generateERN());
            }

            preparePaymentController();
        } catch (Exception e) {
            Log(e.toString());
            mLastError = getString(R.string.unknown_error);
            FinishActivity(false, null);
        }
    }

    /**
     * There is no local try here, so a missing RRN code throws at trim and the worker's catch
     * reports unknown_error.
     */
    private void doCancel(boolean isReturn) {
        double amount = mExtras.getDouble(Consts.PARAM_AMOUNT);
        String txId = mExtras.getString(Consts.PARAM_RRNCODE).trim();

        mReversePaymentContext = new ReversePaymentContext();
        if (mExtras.containsKey(Consts.PARAM_RECEIPT_NUMBER))
            mReversePaymentContext.setExtID(mExtras.get(Consts.PARAM_RECEIPT_NUMBER).toString());
        // isReturn true asks for a RETURN of the given amount, and false asks for a CANCEL; both
        // are sent in RUB.
        mReversePaymentContext.setAction(isReturn ? PaymentController.ReverseAction.RETURN : PaymentController.ReverseAction.CANCEL);
        mReversePaymentContext.setReturnAmount(amount);
        mReversePaymentContext.setCurrency(PaymentController.Currency.RUB);
        // A reversal always takes a new ERN, whatever the reader type.
        mReversePaymentContext.setErn(generateERN());
        mReversePaymentContext.setTransactionID(txId);
        preparePaymentController();
    }

    private void doSettlement(){
        UpdateUI(getString(R.string.please_wait));
        try {
            String readerType = mExtras.getString(Consts.PARAM_READER_TYPE);
            // Only a TTK reader runs a settlement, and a successful one resets the ERN counter, so
            // the next generateERN returns 1.
            if ("TTK".equals(readerType)) {
                PaymentController.getInstance().setReaderType(getApplicationContext(), PaymentController.ReaderType.TTK, null);
                if (mService.settlement().isSuccess()) {
                    dropERN();
                }
            }

            // History pages are fetched from page 1 for as long as each page holds at least one
            // transaction from today. For example, if page 1 has three of today's and page 2 has
            // one of today's plus older ones, but page 3 has none, four are collected after three
            // requests. An empty page also stops the loop, and an invalid page sets the list to
            // null.
            List<TransactionItem> allTxns = new ArrayList<>();
            int page = 1;
            // Both dates are formatted as yyyyMMdd in the device's time zone, so contains on two
            // 8-character strings is true only when they are equal.
            String todayString = DateFormat.format("yyyyMMdd", new Date().getTime()).toString();
            boolean keepLooking = true;
            while (keepLooking) {
                Log.d("Controller", "Getting page " + page);
                APIGetHistoryResult res = mService.getHistory(page);
                if (res != null && res.isValid()) {
                    List<TransactionItem> txns = res.getTransactions();
                    if(txns != null && txns.size() > 0) {
                        boolean hasToday = false;
                        for (TransactionItem txItem : txns) {
                            String dateString = DateFormat.format("yyyyMMdd", txItem.getDate().getTime()).toString();
                            if (todayString.contains(dateString)) {
                                allTxns.add(txItem);
                                hasToday = true;
                            }
                        }
                        if (hasToday) {
                            page++;
                        } else {
                            keepLooking = false;
                        }
                    }
                    else{
                        keepLooking = false;
                    }
                } else {
                    keepLooking = false;
                    allTxns = null;
                }
            }

            if (allTxns != null) {
                String res = "";
                double total = 0;
                for (TransactionItem txItem : allTxns) {
                    // Only sub-states 411, 502 and 504 are listed: 411 adds its amount, and the
                    // other two subtract theirs. For example, 100.00 under 411 and 30.00 under 502
                    // give a total of 70.00.
                    if (txItem.getSubState() == 411 || txItem.getSubState() == 502 || txItem.getSubState() == 504) {
                        // Each line has the masked PAN, the operation and the amount with two
                        // decimals, ending in CRLF; String.format uses the default locale, so the
                        // decimal mark follows the device settings.
                        res += txItem.getCard().getPanMasked() + " : " + txItem.getOperation() + " " + String.format("%.2f", txItem.getAmount()) + "\r\n";
                        if (txItem.getSubState() == 411)
                            total += txItem.getAmount();
                        else
                            total -= txItem.getAmount();
                    }
                }
                // The totals line always comes last, even when no transaction matched, in which
                // case it shows 0.00.
                res += "Итоговая сумма: " + String.format("%.2f", total) + "\r\n";
                FinishActivity(true, new Intent().putExtra("Slip", res));
            } else {
                mLastError = getString(R.string.couldnt_get_history);
                FinishActivity(false, null);
            }
        } catch (Exception e){
            Log(e.toString());
            mLastError = getString(R.string.unknown_error);
            FinishActivity(false, null);
        }
    }

    private void doGetVersion(){
        // If the package lookup fails, this fallback is the version that gets reported.
        String verName = "2.0";
        try{
            verName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }catch (Exception ex){
            Log(ex.toString());
            mLastError = getString(R.string.unknown_error);
            FinishActivity(false, null);
        }
        Log(verName);
        FinishActivity(true, new Intent().putExtra("Version", verName));
    }

    private void doGetLastError(){
        // With no stored error, the query still succeeds and returns the unknown_error text.
        FinishActivity(true, new Intent().putExtra("ErrorText", mLastError != null ? mLastError  : getString(R.string.unknown_error)));
    }

    /**
     * Turns a finished transaction into the result extras: masked card number, transaction ID as
     * RRNCode, approval code and slip.
     */
    private void doFinishSuccessPayment(TransactionItem transactionItem){
        try {
            Intent intent = new Intent();
            intent.putExtra("CardNumber", transactionItem.getCard().getPanMasked());
            intent.putExtra("RRNCode", transactionItem.getID());
            intent.putExtra("AuthorizationCode", transactionItem.getApprovalCode());
            String slip = "";
            // The slip is built with width 60 and only from a valid cached login, since it needs
            // the account; otherwise an empty slip is sent.
            if(mAuthResult != null && mAuthResult.isValid())
                slip = Utils.buildSlip(mAuthResult.getAccount(), transactionItem, 60);
            intent.putExtra("Slip", slip);
            FinishActivity(true, intent);
        } catch ( Exception e){
            Log(e.toString());
            mLastError = getString(R.string.unknown_error);
            FinishActivity(false, null);
        }
    }

    /**
     * Closes the payment activity
     * @param result Indicates if action succeeded
     */

    public void FinishActivity(boolean result, Intent intent){
        Log("FinishActivity");
        // The result is set before finish so the caller receives it, and a null intent means the
        // caller gets no extras.
        setResult(result ? RESULT_OK : RESULT_CANCELED, intent);
        // Stopping the service ends the controller session that this run used.
        if(mService != null)
            mService.stopSelf();
        finish();
    }

    @Override
    public void onBackPressed()
    {
        // Back cancels only before the controller reports a started transaction; after that it is
        // only logged, so the payment can complete.
        if(!mTransactionStarted) {
            mLastError = getString(R.string.user_cancel);
            FinishActivity(false, null);
        }
        else{
            Log("Transaction started, can't exit now!");
        }
    }

    private int generateERN(){
        // The counter lives in private shared preferences named after the package, so it survives
        // restarts and instances.
        SharedPreferences settings = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
        int ern = settings.getInt("ERN", 0);
        // The counter wraps, so a stored MAX_VALUE becomes 1 instead of overflowing; normally a
        // stored 5 returns 6.
        if(ern == Integer.MAX_VALUE)
            ern = 0;
        ern++;
        // commit writes synchronously, so the new value is saved before it is used in a context.
        settings.edit().putInt("ERN", ern).commit();
        return ern;
    }

    private void dropERN(){
        // Resets the stored counter to 0, so the next generated ERN is 1.
        getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE).edit().putInt("ERN", 0).commit();
    }

    @Override
    public void onTransactionStarted(String transactionID) {
        // From here on onBackPressed refuses to cancel.
        mTransactionStarted = true;
        Log("onTransactionStarted: " + transactionID);
    }

    @Override
    public void onPinRequest() {

    }

    @Override
    public void onPinEntered() {

    }

    @Override
    public void onFinished(PaymentResultContext paymentResultContext) {
        Log("onFinished");
        // A completed payment or reversal both come here and end the activity with RESULT_OK.
        doFinishSuccessPayment(paymentResultContext.getTransactionItem());
    }

    @Override
    public void onError(PaymentController.PaymentError paymentError, String errorText) {
        // Each listed error becomes a specific message; an unlisted error leaves mLastError as it
        // was, which after onCreate's reset is null unless something set it in this run.
        Log("onError: " + paymentError.toString() + " (" + errorText + ")");
        switch (paymentError){
            case EMV_CARD_ERROR:
                mLastError = getString(R.string.error_emv_card_error);
                break;
            case EMV_CARD_NOT_SUPPORTED:
                mLastError = getString(R.string.error_emv_card_not_supported);
                break;
            case EMV_DECLINED:
                mLastError = getString(R.string.error_emv_declined);
                break;
            case EMV_ERROR:
                mLastError = getString(R.string.error_emv_error);
                break;
            case EMV_NOT_ALLOWED:
                mLastError = getString(R.string.error_emv_not_allowed);
                break;
            case EMV_TERMINATED:
                mLastError = getString(R.string.error_emv_terminated);
                break;
            case EXT_APP_FAILED:
                // Both external-app and TTK failures use the ttk_failed text, with ":" plus the
                // SDK text appended when present.
                mLastError = getString(R.string.error_ttk_failed) + (errorText == null ? "":":" + errorText);
                break;
            case EMV_CARD_BLOCKED:
                mLastError  = getString(R.string.error_emv_card_blocked);
                break;
            case EMV_CANCEL:
                mLastError  = getString(R.string.error_emv_cancel);
                break;
            case EMV_DEVICE_ERROR:
                mLastError = getString(R.string.error_emv_device_error);
                break;
            case EMV_ZERO_TRAN_EMV:
                mLastError = getString(R.string.error_emv_zero_tran_emv);
                break;
            case INVALID_AMOUNT:
                mLastError = getString(R.string.error_invalid_amount);
                break;
            case NFC_NOT_ALLOWED:
                mLastError = getString(R.string.error_nfc_not_allowed);
                break;
            case NFC_LIMIT_EXCEEDED:
                mLastError = getString(R.string.error_nfc_limit_exceeded);
                break;
            case TTK_FAILED:
                mLastError = getString(R.string.error_ttk_failed) + (errorText == null ? "":":" + errorText);
                break;
            case TRANSACTION_NULL_OR_EMPTY:
            case NO_SUCH_TRANSACTION:
                mLastError = getString(R.string.error_no_such_transaction);
                break;
            case CONNECTION_ERROR:
            case RESUBMIT_FAILED:
                // Connection and resubmit failures name the account email in the message, using
                // the same format as a failed login.
                mLastError = String.format(getString(R.string.connection_error), mEmail);
                break;
            case SERVER_ERROR:
                // Server errors pass the controller's text through unchanged, which may be null.
                mLastError = errorText;
                break;
            case SWIPE_NOT_ALLOWED:
                mLastError = getString(R.string.error_swipe_not_allowed);
                break;
            case INVALID_INPUT_TYPE:
                mLastError = getString(R.string.error_invalid_input_type);
                break;
            default:
            break;
        }
        FinishActivity(false, null);
        Log("onError");
    }

    @Override
    public void onBatteryState(double v) {

    }

    @Override
    public void onWriteMifareCard(boolean b) {

    }

    @Override
    public void onReadMifareCard(Hashtable<String, String> hashtable) {

    }

    @Override
    public void onVerifyMifareCard(boolean b) {

    }

    @Override
    public void onSearchMifareCard(Hashtable<String, String> hashtable) {

    }

    @Override
    public void onFinishMifareCard(boolean b) {

    }

    @Override
    public void onOperateMifareCard(Hashtable<String, String> hashtable) {

    }

    @Override
    public void onTransferMifareData(String s) {

    }

    @Override
    public void onReaderEvent(PaymentController.ReaderEvent readerEvent, Map<String, String> map) {
        // Waiting events update the prompt, terminal events record an error and finish, and
        // INIT_SUCCESSFULLY starts the prepared operation; any other event is only logged.
        switch(readerEvent){
            case SWIPE_CARD:
            case WAITING_FOR_CARD:
                UpdateUI(getString(R.string.insert_card));
                break;
            case PAYMENT_CANCELED:
                // A cancel from the reader stores the literal "CANCELLED" rather than a resource
                // string.
                mLastError = "CANCELLED";
                FinishActivity(false, null);
                break;
            case CARD_TIMEOUT:
                mLastError = getString(R.string.card_timeout);
                FinishActivity(false, null);
                break;
            case PIN_TIMEOUT:
                mLastError = getString(R.string.pin_timeout);
                FinishActivity(false, null);
                break;
            case BAD_SWIPE:
                mLastError = getString(R.string.bad_swipe);
                FinishActivity(false, null);
                break;
            case DISCONNECTED:
            case INIT_FAILED:
                // The message depends on whether the configured reader is TTK.
                mLastError = getString(PaymentController.getInstance().getReaderType() == PaymentController.ReaderType.TTK ? R.string.reader_not_connected_ttk : R.string.reader_not_connected);
                FinishActivity(false, null);
                break;
            case INIT_SUCCESSFULLY:
                try {
                    // The reader is ready, so the context prepared by doPayment or doCancel is
                    // handed to the service now.
                    if (mPaymentContext != null) {
                        mService.startPayment(mPaymentContext);
                    } else if (mReversePaymentContext != null) {
                        mService.reversePayment(mReversePaymentContext);
                    } else {
                        Log("Payment & reverse contexts are null!");
                        mLastError = getString(R.string.unknown_error);
                        FinishActivity(false, null);
                    }
                } catch (Exception ex){
                    Log(ex.toString());
                    mLastError = getString(R.string.unknown_error);
                    FinishActivity(false, null);
                }
                break;
            case EMV_TRANSACTION_STARTED:
            case NFC_TRANSACTION_STARTED:
                UpdateUI(getString(R.string.please_wait));
                break;
        }
        Log(readerEvent.toString());
    }

    @Override
    public void onSwitchedToCNP() {

    }

    @Override
    public int onSelectApplication(List<String> list) {
        // Always picks the first application in the list, at index 0.
        return 0;
    }

    @Override
    public PaymentController.PaymentInputType onSelectInputType(List<PaymentController.PaymentInputType> list) {
        // Returns null, leaving the choice of input type to the controller.
        return null;
    }

    @Override
    public boolean onScheduleCreationFailed(PaymentController.PaymentError paymentError, String s) {
        // This callback and the two that follow answer false every time.
        return false;
    }

    @Override
    public boolean onCancellationTimeout() {
        return false;
    }

    @Override
    public boolean onConfirmSchedule(List<Map.Entry<Date, Double>> list, double v) {
        return false;
    }

    @Override
    public void onAutoConfigUpdate(double v) {

    }

    @Override
    public void onAutoConfigFinished(boolean b, String s, boolean b1) {

    }

    @Override
    public void onReturnPowerOnNFCResult(boolean b) {

    }

    @Override
    public void onReturnPowerOffNFCResult(boolean b) {

    }

    @Override
    public void onReturnNFCApduResult(boolean b, String s, int i) {

    }
}
