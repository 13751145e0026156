/* Stand-in for the payment SDK, which no registry serves: only what alroNia calls. */
package ibox.pro.sdk.external.entities;

import ibox.pro.sdk.external.PaymentController;

import java.util.Date;
import java.util.Map;

public class TransactionItem {
    /** Amounts in roubles: the sign is the rouble sign, its safe form a plain abbreviation. */
    private static final Format RUB = new Format("#,##0.00 \u20BD", "\u20BD", "руб.");

    private final String id;
    private final Date date = new Date();
    private final String terminalName;
    private final String approvalCode;
    private final String rrn;
    private final Card card;
    private final Map<String, String> emvData;
    private final String operation;
    private final double amount;
    private final boolean signatureRequired;
    private final PaymentController.PaymentInputType inputType;
    private final int subState;

    public TransactionItem(String id, String terminalName, String approvalCode, String rrn, Card card, Map<String, String> emvData,
                           String operation, double amount, boolean signatureRequired, PaymentController.PaymentInputType inputType, int subState) {
        this.id = id;
        this.terminalName = terminalName;
        this.approvalCode = approvalCode;
        this.rrn = rrn;
        this.card = card;
        this.emvData = emvData;
        this.operation = operation;
        this.amount = amount;
        this.signatureRequired = signatureRequired;
        this.inputType = inputType;
        this.subState = subState;
    }

    public String getID() {
        return id;
    }

    public Date getDate() {
        return date;
    }

    public String getTerminalName() {
        return terminalName;
    }

    /** The invoice is confirmed by the approval code. */
    public String getInvoice() {
        return approvalCode;
    }

    public String getApprovalCode() {
        return approvalCode;
    }

    public String getRRN() {
        return rrn;
    }

    public Card getCard() {
        return card;
    }

    public Map<String, String> getEMVData() {
        return emvData;
    }

    public String getOperation() {
        return operation;
    }

    public double getAmount() {
        return amount;
    }

    public Format getFormat() {
        return RUB;
    }

    public boolean getSignatureRequired() {
        return signatureRequired;
    }

    public PaymentController.PaymentInputType getInputType() {
        return inputType;
    }

    public int getSubState() {
        return subState;
    }

    public static class Card {
        private final String iin;
        private final String panMasked;
        private final boolean prepaid;
        private final boolean credit;
        private final boolean outer;
        private final boolean cash;

        public Card(String iin, String panMasked, boolean prepaid, boolean credit, boolean outer, boolean cash) {
            this.iin = iin;
            this.panMasked = panMasked;
            this.prepaid = prepaid;
            this.credit = credit;
            this.outer = outer;
            this.cash = cash;
        }

        public String getIin() {
            return iin;
        }

        public String getPanMasked() {
            return panMasked;
        }

        public boolean isPrepaid() {
            return prepaid;
        }

        public boolean isCredit() {
            return credit;
        }

        public boolean isOuter() {
            return outer;
        }

        public boolean isCash() {
            return cash;
        }
    }

    public static class Format {
        private final String amountFormat;
        private final String currencySign;
        private final String currencySignSafe;

        Format(String amountFormat, String currencySign, String currencySignSafe) {
            this.amountFormat = amountFormat;
            this.currencySign = currencySign;
            this.currencySignSafe = currencySignSafe;
        }

        public String getAmountFormat() {
            return amountFormat;
        }

        public String getCurrencySign() {
            return currencySign;
        }

        public String getCurrencySignSafe() {
            return currencySignSafe;
        }
    }
}
