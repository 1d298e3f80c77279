package com.norsanix.wendaolesson.model;

/**
 * A comment label. The selected flag is local state set while the user picks labels.
 */
public class LabelInfo {

    private String mId;
    private String mName;
    private boolean mSelected;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        this.mSelected = selected;
    }
}
