/*
 * Mutable holder that pairs an integer position with a text label; the constructor sets both
 * through the setters, and either value may be null because the position is a boxed Integer.
 */
package app.db;

public class TextIndexPair {
    private Integer position;
    private String label;

    public TextIndexPair(Integer position, String label) {
        this.setPosition(position);
        this.setLabel(label);
    }

    public Integer getPosition() {
        return position;
    }

    public String getLabel() {
        return label;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
