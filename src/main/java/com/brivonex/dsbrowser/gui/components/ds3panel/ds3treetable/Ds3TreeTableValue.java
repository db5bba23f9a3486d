package com.brivonex.dsbrowser.gui.components.ds3panel.ds3treetable;

/** One object listed in a bucket. */
public class Ds3TreeTableValue {
    private final String fullName;

    /** The object with the given key. */
    public Ds3TreeTableValue(final String fullName) {
        this.fullName = fullName;
    }

    /** The object's key in its bucket. */
    public String getFullName() {
        return fullName;
    }
}
