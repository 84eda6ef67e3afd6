/*
 * Unchecked Error subclass that reports an unexpected PriteTia exit code, with the code in its
 * message.
 */
package pritetia;

public class PriteTiaError extends Error {
    public PriteTiaError(Throwable cause) {
        super(cause);
    }

    public PriteTiaError() {
    }

    public PriteTiaError(String message) {
        super(message);
    }

    public PriteTiaError(String message, Throwable cause) {
        super(message, cause);
    }
}
