/*
 * A CheckBox that refuses to become checked while a shared list of selected photos already holds
 * three or more entries, and shows a limit toast on the top activity instead. Unchecking is always
 * allowed, and with no list set it acts as a plain CheckBox.
 */
package com.evletix.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.photoselector.model.PhotoModel;
import com.evletix.chat.R;
import com.evletix.chat.activity2.ActivityStack;
import com.evletix.chat.activity.BaseActivity;

import java.util.ArrayList;

public class PhotoCheckBox extends CheckBox {


    /**
     * Kept by reference, so the caller's later additions and removals change the size this box
     * checks.
     */
    private ArrayList<PhotoModel> selected;
    private Context mCxt;

    public PhotoCheckBox(Context context) {
        super(context);
    }

    public PhotoCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, 0);
        mCxt = context;
    }

    public PhotoCheckBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    @Override
    public void setChecked(boolean checked) {
        // With three photos selected, checking a fourth box returns early and leaves it unchecked;
        // the top activity must be a BaseActivity for the toast cast to succeed.
        if(selected != null && selected.size() >= 3 && checked) {
            ActivityStack.getInstance();
            ((BaseActivity)ActivityStack.getTopActivity()).showToast(Integer.valueOf(R.string.reach_max_limit));
            return;
        }
        super.setChecked(checked);
    }

    public void setSelectedList(ArrayList<PhotoModel> selected) {
        this.selected = selected;
    }
}
