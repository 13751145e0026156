/* Stand-in for the payment SDK, which no registry serves: only what alroNia calls. */
package ibox.pro.sdk.external;

public class PaymentControllerException extends Exception {
}
