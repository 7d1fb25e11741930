/*
 * Holds either a value or an error. attempt runs a Callable and stores its return value or the
 * Exception it throws, and getOrThrow returns the value or throws the stored error.
 */
package util.bytes;

import java.util.concurrent.Callable;

public class Result<T, E extends Throwable> {
    private final T value;
    private final E error;

    private Result(T value, E error) {
        this.error = error;
        this.value = value;
    }

    public static <T, E extends Throwable> Result<T, E> failure(E error) {
        return new Result<>(null, error);
    }

    public static <T> Result<T,Exception> attempt(Callable<T> operation) {
        try {
            return success(operation.call());
        } catch (Exception error) {
            return failure(error);
        }
    }

    public static <T, E extends Throwable> Result<T, E> success(T value) {
        return new Result<>(value, null);
    }

    @SuppressWarnings("unchecked,ConstantConditions")
    public T getOrThrow() {
        if (value == null) {
            throw unsafeThrow(error);
        } else {
            return value;
        }
    }

    /**
     * T is inferred as an unchecked type at the call site, so a checked error can be thrown
     * without a throws clause. The RuntimeException return type lets callers write "throw
     * unsafeThrow(...)".
     */
    private static <T extends Throwable> RuntimeException unsafeThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
