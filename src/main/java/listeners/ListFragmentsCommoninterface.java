package listeners;

/**
 * Choice of the restore location in the file dialog.
 */
public interface ListFragmentsCommoninterface {

    void restoreToInternalMemory();

    void restoreToExternalMemory();
}
