/*
 * Checked exception carrying a message for scanner setup failures.
 */
package cz.obdalia.porter.blegui.scanner;

public class ScannerException extends Exception {
    public ScannerException(String detailMessage) {
        super(detailMessage);
    }
}
