/*
 * A progress dialog without background dimming, whose loading indicator is shown and hidden with a
 * 500 ms grace period. show and dismiss work directly on the indicator's fields and runnables. A
 * show is posted after a delay, and a hide waits until the indicator has been up for at least 500
 * ms.
 */
package com.evletix.chat.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.wang.avi.AVLoadingIndicatorView;
import com.evletix.chat.R;

public class CustomProgressDialog extends Dialog {

   public CustomProgressDialog(Context context, int theme) {
       super(context, theme);
   }

   private AVLoadingIndicatorView avLoadingIndicatorView;

   public static CustomProgressDialog createDialog(Context context) {
       CustomProgressDialog customProgressDialog = new CustomProgressDialog(context, R.style.customProgressDialog);
       // A failing setContentView is only logged, and the dialog is still returned.
       try {
           //setContentView 可能出现异常
           customProgressDialog.setContentView(R.layout.dialog_progress_view);

       } catch (Exception e) {
           e.printStackTrace();
       }
       Window window = customProgressDialog.getWindow();
       WindowManager.LayoutParams lp = window.getAttributes();
       lp.dimAmount = 0f;
       lp.gravity = Gravity.CENTER;
       window.setAttributes(lp);
       return customProgressDialog;
   }

   /**
    * [Summary]
    *       设置提示文字
    */
   public CustomProgressDialog setMessage(String strMessage) {
       // Shows the view with id message, sets its text and returns this dialog for chaining; the
       // content view must already be set.
       TextView tvMsg = (TextView) this.findViewById(R.id.message);
       tvMsg.setVisibility(View.VISIBLE);
       tvMsg.setText(strMessage);
       return this;
   }

   /**
    * [Summary]
    *       隐藏标题
    */
   public void hideMessage() {
       findViewById(R.id.message).setVisibility(View.GONE);
   }

   @Override
   public void show() {
       if (isShowing()) {
           return;
       }
       // The indicator is looked up once and then cached.
       if(avLoadingIndicatorView==null)
      avLoadingIndicatorView = (AVLoadingIndicatorView) findViewById(R.id.AVLoadingIndicatorView);
       avLoadingIndicatorView.setVisibility(View.VISIBLE);
       AVLoadingIndicatorView v = avLoadingIndicatorView;
         // Resets the indicator's start time and dismissed flag, cancels any pending hide, and
         // posts the delayed show unless one is already queued.
         v.mStartTime = -1;
         v.mDismissed = false;
         v.removeCallbacks(v.mDelayedHide);
         if (!v.mPostedShow) {
             v.postDelayed(v.mDelayedShow, 500);
             v.mPostedShow = true;
         }
       super.show();
   }

   @Override
   public void dismiss() {
       if (isShowing()) {
           if(avLoadingIndicatorView==null)
           avLoadingIndicatorView = (AVLoadingIndicatorView) findViewById(R.id.AVLoadingIndicatorView);
           AVLoadingIndicatorView v = avLoadingIndicatorView;
           v.mDismissed = true;
           v.removeCallbacks(v.mDelayedShow);
           long diff = System.currentTimeMillis() - v.mStartTime;
           // Example: if the indicator was shown 200 ms ago, the hide is posted 300 ms later. A
           // start time still at -1, or one 500 ms or more old, hides at once. The dialog itself
           // is dismissed immediately either way.
           if (diff >= 500 || v.mStartTime == -1) {
               v.setVisibility(View.GONE);
           } else {
               if (!v.mPostedHide) {
                   v.postDelayed(v.mDelayedHide, 500 - diff);
                   v.mPostedHide = true;
               }
           }
           super.dismiss();
       }
   }
}
