/*
 * Checks the slip text that Utils.buildSlip lays out from an account, a TransactionItem and a
 * width. slip() fixes everything but the terminal, card, EMV tags, signature flag, input type and
 * width, with an amount of 1500.5. The tests look for exact lines: how keys and values share or
 * split lines, how the card line names the way of payment, how EMV tags are listed and how the
 * slip ends.
 */
package alroNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ibox.pro.sdk.external.PaymentController.PaymentInputType;
import ibox.pro.sdk.external.entities.Account;
import ibox.pro.sdk.external.entities.TransactionItem;
import ibox.pro.sdk.external.entities.TransactionItem.Card;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

public class UtilsTest {
    /**
     * Its second field, the bank name, opens the slip as a line padded to the width.
     */
    private static final Account ACCOUNT = new Account("shop@example.ru", "Банк", null, null, null, null);
    private static final Card VISA = new Card("Visa", "4276*0012", false, false, false, false);

    private static String slip(String terminal, Card card, Map<String, String> emv, boolean signature, PaymentInputType input, int width) {
        // The amount 1500.5 shows as 1,500.50 руб.
        TransactionItem item = new TransactionItem("1", terminal, "123456", "261218000001", card, emv, "Оплата", 1500.5, signature, input, 411);
        return Utils.buildSlip(ACCOUNT, item, width);
    }

    private static String paidWith(Card card) {
        // Reads the rest of the line after Оплачено and its spaces, at width 60.
        return slip("TTK", card, null, false, PaymentInputType.CHIP, 60).split("\nОплачено +", 2)[1].split("\n")[0];
    }

    @Test
    public void keyAndValueShareALineOnlyWhenTheyFit() {
        // At width 30 the terminal line is 8 + 1 + 21 characters, exactly full, so key and value
        // share it. The bank line pads 4 letters with 26 spaces, and the total line is 5 + 12 +
        // 13.
        String fits = slip("P17 00:11:22:33:44:55", VISA, null, false, null, 30);
        assertTrue(fits.contains("\nТерминал P17 00:11:22:33:44:55\n"));
        assertTrue(fits.startsWith("\nБанк" + " ".repeat(26) + "\n"));
        assertTrue(fits.contains("\nИтого" + " ".repeat(12) + "1,500.50 руб.\n"));
        // At 24 the pair no longer fits, so the value moves to its own line, right-aligned as 3
        // spaces + 21 characters.
        assertTrue(slip("P17 00:11:22:33:44:55", VISA, null, false, null, 24).contains("\nТерминал \n   P17 00:11:22:33:44:55\n"));
        // At 16 the value itself is too long and is cut into 16-character pieces, and so is the
        // 21-character date key.
        String narrow = slip("P17 00:11:22:33:44:55", VISA, null, false, null, 16);
        assertTrue(narrow.contains("\nТерминал \nP17 00:11:22:33:\n44:55\n"));
        assertTrue(narrow.contains("\nДата и время опе\nрации \n"));
    }

    @Test
    public void cardKinds() {
        // The first true flag in constructor order picks the kind: each case also sets the next
        // flag, and the earlier one still wins.
        assertEquals("Предоплатой", paidWith(new Card("visa", "4276*0012", true, true, false, false)));
        assertEquals("Кредитом", paidWith(new Card("visa", "4276*0012", false, true, true, false)));
        assertEquals("Внешней картой", paidWith(new Card("visa", "4276*0012", false, false, true, true)));
        assertEquals("Наличными", paidWith(new Card("visa", "", false, false, false, true)));
        // With no flag set, the line names the brand and spreads the masked number as first four,
        // ****, last four. An unknown brand is left out, which leaves one space fewer.
        assertEquals("Картой  Visa 4276 **** 0012", paidWith(VISA));
        assertEquals("Картой  MC 5469 **** 0013", paidWith(new Card("MasterCard", "5469*0013", false, false, false, false)));
        assertEquals("Картой  МИР 2200 **** 0014", paidWith(new Card("mir", "2200*0014", false, false, false, false)));
        assertEquals("Картой 9999 **** 0015", paidWith(new Card("unionpay", "9999*0015", false, false, false, false)));
        // Without a card there is no Картой line.
        assertFalse(slip("TTK", null, null, false, null, 60).contains("Картой"));
    }

    @Test
    public void emvTagsAreUppercasedInTheirOrder() {
        Map<String, String> emv = new LinkedHashMap<>();
        // The LinkedHashMap keeps aid before tvr, the order in which the uppercased tags must
        // appear. Each line pads to 30: 3 + 13 + 14 and 3 + 17 + 10.
        emv.put("aid", "A0000000031010");
        emv.put("tvr", "0000008000");
        assertTrue(slip("TTK", VISA, emv, false, null, 30).contains("\nAID" + " ".repeat(13) + "A0000000031010\nTVR" + " ".repeat(17) + "0000008000\n"));
    }

    @Test
    public void signatureLineOrPinLine() {
        String signed = slip("TTK", VISA, null, true, PaymentInputType.CHIP, 32);
        // A signed slip ends with two empty lines, then a 16-character label followed by
        // underscores up to width 32.
        assertTrue(signed.endsWith("\n\n\nПодпись клиента " + "_".repeat(16)));
        assertFalse(signed.contains("PIN"));
        // Unsigned with chip input, the last line is the PIN text padded with 4 spaces to 32.
        assertTrue(slip("TTK", VISA, null, false, PaymentInputType.CHIP, 32).endsWith("\nПодтверждено вводом PIN-кода    "));
        // With no input type, the status line ends the slip instead: 6 + 19 + 7 characters.
        assertTrue(slip("TTK", VISA, null, false, null, 32).endsWith("\nСтатус                   Успешно"));
    }
}
