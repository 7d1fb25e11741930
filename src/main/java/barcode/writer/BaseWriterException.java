package barcode.writer;

/**
 * This class is use to provide base writer exception
 */
public abstract class BaseWriterException extends Exception {

    protected static final boolean IS_TEST_ENV = System.getProperty("surefire.test.class.path") != null;
    protected static final StackTraceElement[] NO_STACK_TRACE = new StackTraceElement[0];

    @Override
    public final synchronized Throwable fillInStackTrace() {
        return null;
    }

    BaseWriterException() {
        // do nothing
    }

}
