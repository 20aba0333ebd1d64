/*
 * Checked exception with an optional message and no added fields.
 */
package meltanex;

public class ProtocolProcessException extends Exception {

    public ProtocolProcessException(String message) {
        super(message);
    }

    public ProtocolProcessException() {
        super();
    }
}
