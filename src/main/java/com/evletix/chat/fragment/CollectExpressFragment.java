/*
 * Supplies a fixed content view for the collected-expressions tab, inflated on the first
 * onCreateView and cached along with the host activity. Later calls detach the cached view from
 * its previous parent and return it again.
 */
package com.evletix.chat.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evletix.chat.R;

public class CollectExpressFragment extends BaseFragment {
    /**
     * 内容区域
     */
    private View contentView = null;

    /**
     * 上下文引用
     */
    private Context hostContext = null;

    public CollectExpressFragment() {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.contentView == null) {
            this.hostContext = this.getActivity();
            this.contentView = inflater.inflate(R.layout.fragment_collect, null);
        }
        // Needed because the cached view may still be attached.
        ViewGroup parent = (ViewGroup) this.contentView.getParent();
        if (parent != null) {
            parent.removeView(this.contentView);
        }
        return this.contentView;
    }

}
