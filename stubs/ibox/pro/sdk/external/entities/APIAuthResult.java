/* Stand-in for the payment SDK, which no registry serves: only what alroNia calls. */
package ibox.pro.sdk.external.entities;

public class APIAuthResult {
    private final Account account;
    private final String errorMessage;

    public APIAuthResult(Account account, String errorMessage) {
        this.account = account;
        this.errorMessage = errorMessage;
    }

    public boolean isValid() {
        return account != null;
    }

    public Account getAccount() {
        return account;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
