/*
 * Mutable pairing of an Integer index with a name. Either value can be replaced later, and null is
 * accepted, since nothing is checked.
 */
package app.localbackup;

public class IndexedName {

    private Integer index;
    private String name;

    public IndexedName(Integer index, String name) {
        setIndex(index);
        setName(name);
    }

    public Integer getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public void setName(String name) {
        this.name = name;
    }

}
