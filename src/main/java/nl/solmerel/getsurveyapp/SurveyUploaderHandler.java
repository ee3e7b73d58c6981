/*
 * Shows the result of a sync on the screen that started it. For every message, the public callback
 * hides the progress layout and shows the done button. On what 1 it shows a success toast and
 * finishes the activity; on what 0 it shows a failure toast and leaves the activity open.
 */
package nl.solmerel.getsurveyapp;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import nl.solmerel.getsurveyapp.common.Utils;

public class SurveyUploaderHandler extends Handler {
    /**
     * Relies on Handler's default constructor, so it binds to the Looper of the thread that
     * creates it.
     */
    public SurveyUploaderHandler(Activity activity,
            View mProgressBarLayout, Button doneBtn) {
        mActivity = activity;
        this.mProgressBarLayout = mProgressBarLayout;
        this.mDoneBtn = doneBtn;
    }

    private Activity mActivity;

    private View mProgressBarLayout;

    private Button mDoneBtn;

    public Callback callback = new Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            mProgressBarLayout.setVisibility(View.GONE);
            mDoneBtn.setVisibility(View.VISIBLE);

            // Codes other than 0 and 1 only swap the progress layout for the done button.
            switch (msg.what) {
            case 1: {
                Utils.showToast(mActivity, "Sync successful");
                
                if (mActivity != null) {
                    mActivity.finish();
                }
                break;
            }
            case 0: {
                Utils.showToast(mActivity, "Sync failed. Please try again later");
                break;
            }
            }
            // Returning true marks the message as handled.
            return true;
        }

    };
}
