/*
 * Plain holder for one slot of a Section: an enabled flag, a capacity, a position, and title and
 * subtitle strings, all set and read through accessors with no parsing or validation.
 */
package app.model;

import java.io.Serializable;

public class Slot implements Serializable {
    /**
     * Defaults to false, so a new Slot is disabled until setEnabled(true) is called; capacity and
     * position start at 0 and both strings start empty.
     */
    private boolean enabled;
    private int capacity = 0;
    private int position = 0;
    private String title = "";
    private String subtitle = "";


    public int getCapacity() {
        return capacity;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
