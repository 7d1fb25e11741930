package app.model;

import androidx.annotation.NonNull;

/**
 * This interface act as code format for barcode and qr code
 */
public interface CodeFormat {

    /**
     * For display format name
     *
     * @return String
     */
    @NonNull
    String getName();

    boolean isValid();

    @Override
    @NonNull
    String toString();

}
