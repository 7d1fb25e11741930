/*
 * Mutable holder for an upload's progress, kept as a nullable Integer, and its label; the
 * constructor fills both through the setters.
 */
package app.upload3;

/**
 * Pairs a progress value with a label.
 */
public class UploadEntry {

    private Integer progress;
    private String label;


    public UploadEntry(Integer progress, String label) {
        setProgress(progress);
        setLabel(label);
    }

    public Integer getProgress() {
        return progress;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

}
