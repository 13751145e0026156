/* Stand-in for the payment SDK, which no registry serves: only what alroNia calls. */
package ibox.pro.sdk.external;

public class ReversePaymentContext extends PaymentContext {
    PaymentController.ReverseAction action;
    double returnAmount;
    String transactionID;

    public void setAction(PaymentController.ReverseAction action) {
        this.action = action;
    }

    public void setReturnAmount(double returnAmount) {
        this.returnAmount = returnAmount;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }
}
