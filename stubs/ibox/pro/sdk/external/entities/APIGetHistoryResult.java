/* Stand-in for the payment SDK, which no registry serves: only what alroNia calls. */
package ibox.pro.sdk.external.entities;

import java.util.List;

public class APIGetHistoryResult {
    private final List<TransactionItem> transactions;

    public APIGetHistoryResult(List<TransactionItem> transactions) {
        this.transactions = transactions;
    }

    public boolean isValid() {
        return transactions != null;
    }

    public List<TransactionItem> getTransactions() {
        return transactions;
    }
}
