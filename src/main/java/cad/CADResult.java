/*
 * Pairs an outcome status with a value or an error; the constructor stores all three unchecked.
 */
package cad;

public class CADResult<T> {
    public enum Status {
        Ok,
        ErrorReadingFile,
        InternalError
    }

    public final Status status;
    public final T value;
    public final Throwable error;

    public CADResult(Status status, T value, Throwable error) {
        this.status = status;
        this.value = value;
        this.error = error;
    }
}
