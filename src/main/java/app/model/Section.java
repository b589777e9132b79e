/*
 * Plain holder for a section with a visibility flag, an index and a list of Slot entries. Nothing
 * is parsed here, so its values come only from the setters or, for slots, from direct access
 * within the same package.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Section implements Serializable {

    /**
     * Has no initializer, so a new Section is not visible until setVisible(true) is called.
     */
    private boolean visible;
    private int index = 0;
    ArrayList<Slot> slots = new ArrayList<>();


    public void setSlots(ArrayList<Slot> slots) {
        this.slots = slots;
    }

    public ArrayList<Slot> getSlots() {
        return slots;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }


}
