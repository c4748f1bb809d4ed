/*
 * What ReceiptPrinterManager prints: title, ordered label-value details, footer, divider.
 */
package com.solnorix.etc.print;

import java.util.LinkedHashMap;

public interface Receipt {

    String getTitle();

    String getDivider();

    String getFooter();

    LinkedHashMap<String, String> getDetails();

}
