/* Stand-in for the payment SDK, which no registry serves: only what alroNia calls. */
package ibox.pro.sdk.external.entities;

public class Account {
    private final String email;
    private final String bankName;
    private final String clientName;
    private final String clientLegalName;
    private final String clientPhone;
    private final String clientWeb;

    public Account(String email, String bankName, String clientName, String clientLegalName, String clientPhone, String clientWeb) {
        this.email = email;
        this.bankName = bankName;
        this.clientName = clientName;
        this.clientLegalName = clientLegalName;
        this.clientPhone = clientPhone;
        this.clientWeb = clientWeb;
    }

    public String getEmail() {
        return email;
    }

    public String getBankName() {
        return bankName;
    }

    public String getClientName() {
        return clientName;
    }

    public String getClientLegalName() {
        return clientLegalName;
    }

    public String getClientPhone() {
        return clientPhone;
    }

    public String getClientWeb() {
        return clientWeb;
    }
}
