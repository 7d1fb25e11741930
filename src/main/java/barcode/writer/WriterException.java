package barcode.writer;

/**
 * This class is use to provide writer exception
 */
public final class WriterException extends Exception {

    public WriterException(String message) {
        super(message);
    }

    public WriterException(Throwable throwable) {
        super(throwable);
    }

    public WriterException() {
    }
}
