/* Stand-in for the payment SDK, which no registry serves: only what alroNia calls. */
package ibox.pro.sdk.external;

public class PaymentContext {
    String extID;
    double amount;
    String description;
    PaymentController.Currency currency;
    PaymentController.PaymentMethod method;
    int ern;

    public void setExtID(String extID) {
        this.extID = extID;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCurrency(PaymentController.Currency currency) {
        this.currency = currency;
    }

    public void setMethod(PaymentController.PaymentMethod method) {
        this.method = method;
    }

    public void setErn(int ern) {
        this.ern = ern;
    }
}
