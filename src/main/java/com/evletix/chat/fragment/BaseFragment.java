package com.evletix.chat.fragment;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.evletix.chat.utils.ToastUtil;

/**
 * <pre>
 * 可继承这个类, 会有以下好处:
 * 1. 集成toast控制
 * 
 * 2. 会自动监听onVisible, onInvisible事件, 当Fragment第一次创建的时候并不会回调这两个方法, 后面如果出现隐藏和显示再调用这两个方法.
 * 
 * 3. 继承这个类后, 会标记是否已经被加载过
 * </pre>
 */
public class BaseFragment extends Fragment {
    /**
     * 是否被加载过
     */
    protected boolean loaded = false;

    /**
     * 1. 第一次恢复的时候, 不会调用onVisible()
     */
    private boolean firstResumePending = true;
    /**
     * 2. 第一次可见的时候, 不会调用onVisible(), 后面会回调
     */
    private boolean firstVisiblePending = true;
    /**
     * 3. 第一次不可见的时候, 不会调用onInvisible(), 后面会回调
     */
    private boolean firstHidePending = true;

    protected int index = 0;

    public BaseFragment() {
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * 显示一条Toast信息, Activity不为null时才显示
     * 
     * @param msgId
     */
    public final void showToast(Integer msgId) {
        if (getActivity() != null) {
            ToastUtil.showToast(msgId);
        }
    }

    /**
     * 兼容Android 6.0新加入的权限申请, 如果当前版本号大于22且权限没有得到则申请权限并返回false, 其他返回true
     * 
     * @param permission
     * @param requestCode
     */
    public final boolean requestPermission(String permission, int requestCode) {
        // 权限判断
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
            // Reached only on 6.0 or later when the permission is not granted. A request is made
            // and false is returned, so the caller must wait for the result.
            String[] permissions = { permission };
            // The request cannot be made without a host, so an IllegalStateException is thrown instead.
            if (getHost() == null) {
                throw new IllegalStateException("Fragment " + this + " not attached to Activity");
            }
            requestPermissions(permissions, requestCode);
            return false;
        } else {
            // Below 6.0, true is returned without checking the permission.
            return true;
        }

    }

    /**
     * 对用户是否可见的回调
     */
    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        // The first true call marks the fragment loaded instead of calling onVisible, and the
        // first false call is dropped. Only later calls reach onVisible and onInvisible.
        super.setUserVisibleHint(isVisibleToUser);
        // 当前Fragment对于用户是否可见
        if (isVisibleToUser) {
            // 如果是第一次可见
            if (firstVisiblePending) {
                firstVisiblePending = false;
                markLoaded();
            } else {
                onVisible();
            }
        } else {
            // 如果第一次被隐藏
            if (firstHidePending) {
                firstHidePending = false;
            } else {
                onInvisible();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loading is also marked here, so either path sets loaded. markLoaded only ever moves it
        // from false to true.
        markLoaded();
    }

    /**
     * 标记为已加载
     */
    private synchronized void markLoaded() {
        if (!loaded) {
            loaded = true;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // 如果第一次恢复, 那么将不触发onVisible这个方法
        if (firstResumePending) {
            // The first call is skipped. Later calls fire onVisible only while the visible hint is set, which
            // matches onPause(), where onInvisible fires under the same flag.
            firstResumePending = false;
        } else {
            if (getUserVisibleHint()) {
                this.onVisible();
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // 如果当前对用户可见, 那么就触发onInvisible
        if (getUserVisibleHint()) {
            this.onInvisible();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 当前Fragment可见时
     */
    protected void onVisible() {
    }

    /**
     * 当前Fragment不可见时
     */
    protected void onInvisible() {
    }

}
