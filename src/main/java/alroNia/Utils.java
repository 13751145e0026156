/*
 * Builds the text of a payment slip as fixed-width lines from the SDK's Account and
 * TransactionItem. buildSlip writes, in order, a merchant header, the transaction fields, a
 * payment-method line, any EMV tags, the totals, a status line and a line for the signature or
 * PIN. Each line is made by appendKeyValue, which pushes the value to the right edge or wraps the
 * key and value onto their own lines with splitString when they do not fit. Amounts are formatted
 * with the transaction's own pattern and English number symbols.
 */
package alroNia;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.entities.Account;
import ibox.pro.sdk.external.entities.TransactionItem;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class Utils {

    /**
     * Dates print as day.month.year with 24-hour time, for example 05.03.2024 14:07:09.
     */
    private final static SimpleDateFormat SLIP_DT_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.UK);

    /**
     * Cuts a string into pieces of at most split characters, with only the last one shorter; for
     * example "ABCDEFG" with 3 gives ABC, DEF and G, and an empty string gives an empty list.
     */
    private static List<String> splitString(String value, int split){
        List<String> result = new ArrayList<>();
        for(int i=0; i<value.length(); i+=split)
            result.add(value.substring(i, i + Math.min(split, value.length()-i)));
        return result;
    }

    /**
     * Every entry starts with a newline, so the slip text begins with one. If the key, a space and
     * the value fit within slipWidth, they share a line and the value is padded to the right edge.
     * Example: width 20, "RRN " and "123456" give 4 + 10 spaces + 6 = 20 characters. If they do
     * not fit, the key goes on its own line or lines, and the value goes on the next line,
     * right-aligned or split. In that branch an empty value still adds a line of slipWidth spaces.
     */
    private static void appendKeyValue(StringBuilder builder, int slipWidth, String key, String val){
        final String keyAndSpace = key + ' ';
        if((keyAndSpace.length() + val.length()) <= slipWidth){
            builder.append("\n").append(keyAndSpace);
            for(int i=keyAndSpace.length(); i<(slipWidth-val.length()); i++)
                builder.append(' ');
            builder.append(val);
        }
        else{
            if(keyAndSpace.length() <= slipWidth){
                builder.append("\n").append(keyAndSpace);
            }
            else{
                for(String part : splitString(keyAndSpace, slipWidth))
                    builder.append("\n").append(part);
            }
            if(val.length() <= slipWidth){
                builder.append("\n");
                for(int i=0; i<(slipWidth-val.length()); i++)
                    builder.append(' ');
                builder.append(val);
            }
            else{
                for(String part : splitString(val, slipWidth))
                    builder.append("\n").append(part);
            }
        }
    }

    /**
     * The locale only supplies the symbols, so Locale.ENGLISH gives a dot as the decimal
     * separator, while the pattern sets the grouping and the currency sign.
     */
    private static String getFormattedAmount(Double amount, Locale locale, String amountFormat){
        return new DecimalFormat(amountFormat, new DecimalFormatSymbols(locale)).format(amount);
    }

    /**
     * Each header field of the account after the bank name is added only when it is not empty;
     * those lines are written with an empty value, so they are left-aligned.
     */
    public static String buildSlip(Account account, TransactionItem transactionItem, int slipWidth){
        StringBuilder sb = new StringBuilder();
        appendKeyValue(sb, slipWidth, account.getBankName(), "");
        if(StringUtils.isNotEmpty(account.getClientName())){
            appendKeyValue(sb, slipWidth, account.getClientName(), "");
        }
        if(StringUtils.isNotEmpty(account.getClientLegalName())){
            appendKeyValue(sb, slipWidth, account.getClientLegalName(), "");
        }
        if(StringUtils.isNotEmpty(account.getClientPhone())){
            appendKeyValue(sb, slipWidth, account.getClientPhone(), "");
        }
        if(StringUtils.isNotEmpty(account.getClientWeb())){
            appendKeyValue(sb, slipWidth, account.getClientWeb(), "");
        }

        appendKeyValue(sb, slipWidth, "Дата и время операции", SLIP_DT_FORMAT.format(transactionItem.getDate()));
        appendKeyValue(sb, slipWidth, "Терминал", transactionItem.getTerminalName());
        appendKeyValue(sb, slipWidth, "Код подтверждения", transactionItem.getInvoice());
        appendKeyValue(sb, slipWidth, "RRN",  transactionItem.getRRN());

        // If the transaction has no card, this stays empty and the "Оплачено" line carries only
        // its key.
        String cardString = "";
        if(transactionItem.getCard() != null){
            if(transactionItem.getCard().isPrepaid()){
                cardString += "Предоплатой";
            }
            else if(transactionItem.getCard().isCredit()){
                cardString += "Кредитом";
            }
            else if(transactionItem.getCard().isOuter()){
                cardString += "Внешней картой";
            }
            else if(transactionItem.getCard().isCash()){
                cardString += "Наличными";
            }
            else{
                // For a plain card, the brand label is added only for the three brands checked
                // here, followed by the masked PAN with each asterisk widened, so "4111*1111"
                // becomes "4111 **** 1111".
                cardString += "Картой ";
                String cardIIN = transactionItem.getCard().getIin();
                if(cardIIN.equalsIgnoreCase("visa")){
                    cardString += " Visa " ;
                }
                else if(cardIIN.equalsIgnoreCase("mastercard")){
                    cardString += " MC " ;
                }
                else if(cardIIN.equalsIgnoreCase("mir")){
                    cardString += " МИР " ;
                }
                cardString += transactionItem.getCard().getPanMasked().replace("*", " **** ");
            }
        }

        appendKeyValue(sb, slipWidth, "Оплачено",  cardString);

        // EMV tags are printed with their keys upper-cased, in whatever order the map iterates.
        if(transactionItem.getEMVData() != null){
            for(Map.Entry<String, String> emvEntry : transactionItem.getEMVData().entrySet())
                appendKeyValue(sb, slipWidth, emvEntry.getKey().toUpperCase(), emvEntry.getValue());
        }

        appendKeyValue(sb, slipWidth, "Операция", transactionItem.getOperation());
        // The currency sign made by the amount pattern is swapped for its safe variant before the
        // amount is printed.
        appendKeyValue(sb, slipWidth, "Итого", getFormattedAmount(transactionItem.getAmount(), Locale.ENGLISH, transactionItem.getFormat().getAmountFormat())
                .replace(transactionItem.getFormat().getCurrencySign(), transactionItem.getFormat().getCurrencySignSafe()));
        // Commission is always formatted from zero, so it shows the pattern's zero amount with the
        // same currency swap.
        appendKeyValue(sb, slipWidth, "Комиссия", getFormattedAmount(0d, Locale.ENGLISH, transactionItem.getFormat().getAmountFormat())
                .replace(transactionItem.getFormat().getCurrencySign(), transactionItem.getFormat().getCurrencySignSafe()));
        appendKeyValue(sb, slipWidth, "Статус", "Успешно");
        if(transactionItem.getSignatureRequired()){
            sb.append("\n\n");
            // The key "Подпись клиента" has 15 characters and a space, so at width 32 the line
            // gets 16 underscores and fills the row exactly. Below width 16, abs keeps the length
            // positive and the key wraps.
            char[] lineToAppend = new char[Math.abs(slipWidth - 15 - 1)];
            Arrays.fill(lineToAppend, '_');
            appendKeyValue(sb, slipWidth, "Подпись клиента", String.copyValueOf(lineToAppend));
        }
        else{
            // The PIN note is printed only when no signature is required and the card was read by
            // chip.
            if(transactionItem.getInputType() == PaymentController.PaymentInputType.CHIP){
                appendKeyValue(sb, slipWidth, "Подтверждено вводом PIN-кода", "");
            }
        }

        return sb.toString();
    }

}
