/* Stand-in for the payment SDK, which no registry serves: only what alroNia calls. */
package ibox.pro.sdk.external;

import ibox.pro.sdk.external.entities.TransactionItem;

public class PaymentResultContext {
    private final TransactionItem transactionItem;

    public PaymentResultContext(TransactionItem transactionItem) {
        this.transactionItem = transactionItem;
    }

    public TransactionItem getTransactionItem() {
        return transactionItem;
    }
}
