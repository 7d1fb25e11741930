package barcode.writer;

/**
 * Exception shared as a single instance without a stack trace, except in test runs.
 */
public final class SilentWriterException extends BaseWriterException {

    private static final SilentWriterException INSTANCE = new SilentWriterException();
    static {
        INSTANCE.setStackTrace(NO_STACK_TRACE);
    }

    public static SilentWriterException getInstance() {
        return IS_TEST_ENV ? new SilentWriterException() : INSTANCE;
    }

    private SilentWriterException() {
        // do nothing
    }
}
