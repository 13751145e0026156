/* Stand-in for the payment SDK, which no registry serves: only what alroNia calls. */
package ibox.pro.sdk.external;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public interface PaymentControllerListener {
    void onTransactionStarted(String transactionID);

    void onPinRequest();

    void onPinEntered();

    void onFinished(PaymentResultContext paymentResultContext);

    void onError(PaymentController.PaymentError error, String errorText);

    void onBatteryState(double percent);

    void onWriteMifareCard(boolean success);

    void onReadMifareCard(Hashtable<String, String> data);

    void onVerifyMifareCard(boolean success);

    void onSearchMifareCard(Hashtable<String, String> data);

    void onFinishMifareCard(boolean success);

    void onOperateMifareCard(Hashtable<String, String> data);

    void onTransferMifareData(String data);

    void onReaderEvent(PaymentController.ReaderEvent event, Map<String, String> params);

    void onSwitchedToCNP();

    int onSelectApplication(List<String> applications);

    PaymentController.PaymentInputType onSelectInputType(List<PaymentController.PaymentInputType> inputTypes);

    boolean onScheduleCreationFailed(PaymentController.PaymentError error, String errorText);

    boolean onCancellationTimeout();

    boolean onConfirmSchedule(List<Map.Entry<Date, Double>> steps, double totalAmount);

    void onAutoConfigUpdate(double percent);

    void onAutoConfigFinished(boolean success, String config, boolean isDefault);

    void onReturnPowerOnNFCResult(boolean success);

    void onReturnPowerOffNFCResult(boolean success);

    void onReturnNFCApduResult(boolean success, String apdu, int length);
}
