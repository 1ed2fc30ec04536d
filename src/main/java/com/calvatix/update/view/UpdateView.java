/*
 * Builds the update dialog's content in code: a title, the version and content texts, a row with
 * confirm and cancel buttons, and a row with a download label and a progress bar. showButtonLinear
 * and showProgressLinear each make one row visible and hide the other; until one of them is
 * called, both rows show. Every size passes through StaticData, so the layout scales with screen
 * width.
 */
package com.calvatix.update.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvatix.update.data.StaticData;
import com.dream.eyemode.R;

public class UpdateView extends LinearLayout {
    private final StaticData mStaticData;
    private final TextView mVersionText;
    private final TextView mContentText;
    private final LinearLayout mButtonLinear;
    private final Button mConfirmBtn;
    private final Button mCancelBtn;
    private final LinearLayout mProgressLinear;
    private final ProgressBar mProgressBar;

    public UpdateView(Context context) {
        super(context);
        mStaticData = StaticData.getInstance(context);
        // Uses 30 design pixels, which is 30 on a 1280-wide screen and 45 on a 1920-wide one.
        int padding = mStaticData.getNumberWidth(30);
        setOrientation(VERTICAL);
        setPadding(padding, padding, padding, padding);
        setBackgroundResource(R.drawable.calvatix_update_dialog_bg);
        addView(newText(context.getString(R.string.calvatix_update_title_content_string), 32));
        mVersionText = newText(null, 24);
        addView(mVersionText);
        mContentText = newText(null, 24);
        addView(mContentText);

        // mButtonLinear must exist before newButton runs, because newButton adds each button to
        // it. Confirm is added first, so it is the left of the two horizontally laid-out buttons.
        mButtonLinear = new LinearLayout(context);
        mButtonLinear.setPadding(0, padding, 0, 0);
        mConfirmBtn = newButton(R.string.calvatix_update_confirm_button_content_string);
        mCancelBtn = newButton(R.string.calvatix_update_cancel_button_content_string);
        addView(mButtonLinear);

        mProgressLinear = new LinearLayout(context);
        mProgressLinear.setPadding(0, padding, 0, 0);
        mProgressLinear.addView(newText(context.getString(R.string.calvatix_update_download_content_string), 24));
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.calvatix_update_progress_bar));
        // With a maximum of 100, setProgressAsync expects a percentage from 0 to 100.
        mProgressBar.setMax(100);
        // Zero width with weight 1 lets the bar fill whatever width the label leaves.
        mProgressLinear.addView(mProgressBar, new LayoutParams(0, mStaticData.getNumberWidth(20), 1));
        addView(mProgressLinear);
    }

    private TextView newText(CharSequence text, int size) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        // The size is set in raw pixels after scaling; for example, 24 becomes 36 px on a
        // 1920-wide screen.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mStaticData.getNumberWidth(size));
        return textView;
    }

    private Button newButton(int textId) {
        Button button = new Button(getContext());
        button.setText(textId);
        button.setTextColor(Color.WHITE);
        button.setBackgroundResource(R.drawable.calvatix_update_button_bg);
        // Zero width with equal weights splits the row evenly between the two buttons.
        LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(mStaticData.getNumberWidth(10), 0, mStaticData.getNumberWidth(10), 0);
        mButtonLinear.addView(button, params);
        return button;
    }

    public void showButtonLinear() {
        mButtonLinear.setVisibility(View.VISIBLE);
        mProgressLinear.setVisibility(View.GONE);
    }

    public void showProgressLinear() {
        mButtonLinear.setVisibility(View.GONE);
        mProgressLinear.setVisibility(View.VISIBLE);
    }

    public void setContent(String content) {
        mContentText.setText(content);
    }

    public void setVersion(String version) {
        mVersionText.setText(version);
    }

    public void setOnConfirmBtnListener(OnClickListener listener) {
        mConfirmBtn.setOnClickListener(listener);
    }

    public void setOnCancelBtnListener(OnClickListener listener) {
        mCancelBtn.setOnClickListener(listener);
    }

    /** 可在下载线程调用 */
    public void setProgressAsync(final int progress) {
        // post queues the change on the view's UI thread, which is why download threads may call
        // this; the progress value is captured as final.
        post(() -> mProgressBar.setProgress(progress));
    }

    public void requestConfirmBtnFocus() {
        mConfirmBtn.requestFocus();
    }
}
