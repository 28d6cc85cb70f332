/*
 * Turns RadioGroup check changes into a call that also carries the checked button's child index,
 * so subclasses can work with positions instead of view ids.
 */
package jalnenia.util.listener;

import android.widget.RadioGroup;

public abstract class OnCheckedPositionListener implements RadioGroup.OnCheckedChangeListener {
    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // Gives -1 for a null group or when no direct child has that id.
        int checkedPosition = group != null ? group.indexOfChild(group.findViewById(checkedId)) : -1;
        onCheckedChanged(group, checkedId, checkedPosition);
    }

    public abstract void onCheckedChanged(RadioGroup group, int checkedId, int checkedPosition);
}
