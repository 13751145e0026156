/*
 * Action names and Bundle keys that clients use to request terminal operations and pass their
 * arguments; every value here is a fixed string, so a client must send exactly the same text for a
 * command or parameter to match.
 */
package alroNia;

/**
 * Client commands
 */
public class Consts {

    /**
     * Command identifiers that share one prefix, so each one is unique among the other actions in
     * this class.
     */
    public static final String ACTION_GET_VERSION = "alroNia.GET_VERSION";
    public static final String ACTION_OPEN = "alroNia.OPEN";
    public static final String ACTION_CANCEL_PAYMENT = "alroNia.CANCEL_PAYMENT";
    public static final String ACTION_CLOSE = "alroNia.CLOSE";
    public static final String ACTION_PAYMENT = "alroNia.PAYMENT";
    public static final String ACTION_RETURN_PAYMENT = "alroNia.RETURN_PAYMENT";
    public static final String ACTION_SETTLEMENT = "alroNia.SETTLEMENT";
    public static final String ACTION_GET_PARAMETERS = "alroNia.GET_PARAMETERS";
    public static final String ACTION_GET_AVAILABLE = "alroNia.GET_AVAILABLE";
    public static final String ACTION_GETLAST_ERROR = "alroNia.вы";


    // incoming parameters
    public static final String PARAM_ACCESSCODE = "AccessCode";
    /**
     * Bundle keys for the arguments that go with the commands above.
     */
    public static final String PARAM_READER_TYPE = "ReaderType";
    public static final String PARAM_CONNECTED_READER = "ConnectedReader";
    public static final String PARAM_AMOUNT = "Amount";
    public static final String PARAM_DESCRIPTION = "Description";
    public static final String PARAM_RECEIPT_NUMBER = "ReceiptNumber";
    public static final String PARAM_RRNCODE = "RRNCode";
    public static final String PARAM_EMAIL = "Email";
    public static final String PARAM_PASSWORD = "Password";
    public static final String PARAM_SLIPWIDTH = "SlipWidth";
    public static final String PARAM_SLIPCOUNT = "SlipCount";
    /**
     * PaymentControllerService.prepareController reads this key with Bundle.getBoolean, so a
     * missing key means single-step EMV is off.
     */
    public static final String PARAM_SINGLESTEP = "SingleStepEMV";

}
