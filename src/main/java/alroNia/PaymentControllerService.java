/*
 * An Android bound service that owns the payment SDK's PaymentController singleton and hands its
 * operations to clients in the same process through a Binder that returns the service object
 * itself. onCreate gets the controller, and a client must then call prepareController to set the
 * listener and options and to enable the controller before it calls auth, startPayment,
 * reversePayment, settlement or getHistory. Most of these methods pass the service as the Context
 * argument. onDestroy detaches the listener, disables the controller and then releases it.
 */
package alroNia;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import ibox.pro.sdk.external.PaymentContext;
import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.PaymentControllerException;
import ibox.pro.sdk.external.PaymentControllerListener;
import ibox.pro.sdk.external.PaymentException;
import ibox.pro.sdk.external.ReversePaymentContext;
import ibox.pro.sdk.external.entities.APIAuthResult;
import ibox.pro.sdk.external.entities.APIGetHistoryResult;
import ibox.pro.sdk.external.entities.SettlementResult;

public class PaymentControllerService extends Service {

    /**
     * There is one binder per service instance, so every client that binds gets the same service
     * object.
     */
    private final IBinder binder = new PaymentServiceBinder();
    private PaymentController paymentController;

    @Override
    public void onCreate() {
        Log.i(getClass().getSimpleName(), "onCreate");
        super.onCreate();
        // The controller is a process-wide singleton, so state set through it here is shared with
        // any other code that calls getInstance.
        paymentController = PaymentController.getInstance();
    }

    @Override
    public void onDestroy() {
        Log.i(getClass().getSimpleName(), "onDestroy");
        // The listener is cleared first, so callbacks raised while the controller disables or is
        // destroyed do not reach a client that may already be gone.
        paymentController.setPaymentControllerListener(null);
        paymentController.disable();
        paymentController.onDestroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Настройка платежного контроллера
     */
    public void prepareController(Bundle params, PaymentControllerListener listener){
        paymentController.setPaymentControllerListener(listener);
        // If the Bundle has no SingleStepEMV entry, getBoolean returns false, so single-step EMV
        // is off by default.
        paymentController.setSingleStepEMV(params.getBoolean(Consts.PARAM_SINGLESTEP));
        // Repeat on error is always turned off here, so a failed operation is reported through the
        // listener and is not retried by the SDK.
        paymentController.setRepeatOnError(false);
        paymentController.enable();
    }

    /**
     * Авторизация по кабинету
     */
    public APIAuthResult auth() throws PaymentControllerException {
        return paymentController.auth(this);
    }
    /**
     * Прием платежа
     */
    public void startPayment(PaymentContext paymentContext) throws PaymentException{
        paymentController.startPayment(this, paymentContext);
    }
    /**
     * Возврат платежа
     */
    public void reversePayment(ReversePaymentContext paymentContext) throws PaymentException{
        paymentController.reversePayment(this, paymentContext);
    }
    /**
     * Сверка итогов
     */
    public SettlementResult settlement() throws PaymentControllerException {
        return paymentController.settlement();
    }
    /**
     * История операций
     */
    public APIGetHistoryResult getHistory(int limit){
        // The limit is passed through unchanged, and the call throws no checked exception, unlike
        // auth and settlement.
        return paymentController.getHistory(this, limit);
    }


    /**
     * getService returns the outer instance, so a bound client calls the service's methods
     * directly instead of through IPC.
     */
    public class PaymentServiceBinder extends Binder {
        public PaymentControllerService getService() {
            return PaymentControllerService.this;
        }
    }

}
