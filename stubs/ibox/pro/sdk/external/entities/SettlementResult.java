/* Stand-in for the payment SDK, which no registry serves: only what alroNia calls. */
package ibox.pro.sdk.external.entities;

public class SettlementResult {
    private final boolean success;

    public SettlementResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
