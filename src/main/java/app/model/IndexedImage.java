package app.model;

import java.io.Serializable;

public class IndexedImage implements Serializable {
    /**
     * A plain holder that starts with index 0 and empty source. Nothing here parses or checks it.
     */
    private int index = 0;
    private String source = "";

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
