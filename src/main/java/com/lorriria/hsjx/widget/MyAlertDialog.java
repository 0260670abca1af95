/*
 * Builds a dialog from an inflated layout and fills it through chained setters. builder() must run
 * before any setter, showFinishBtn() or show(), because it creates both the views and the Dialog
 * they act on. Each setter makes its view visible, so parts never set keep whatever visibility the
 * layout gives them. A button tap runs the caller's listener and then dismisses the dialog, while
 * the close icon only dismisses.
 */
package com.lorriria.hsjx.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorriria.hsjx.R;

/**
 * 通用提示框：builder() 之后链式设置标题、内容和按钮，只显示设置过的部分
 */
public class MyAlertDialog {
    private Context mContext;
    private Dialog mDialog;
    private TextView mTitleTv;
    private TextView mMsgTv;
    private Button mNegBtn;
    private Button mPosBtn;
    private ImageView mFinishIv;

    public MyAlertDialog(Context context) {
        mContext = context;
    }

    public MyAlertDialog builder() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_alert_dialog, null);
        mTitleTv = view.findViewById(R.id.txt_title);
        mMsgTv = view.findViewById(R.id.txt_msg);
        mNegBtn = view.findViewById(R.id.btn_neg);
        mPosBtn = view.findViewById(R.id.btn_pos);
        mFinishIv = view.findViewById(R.id.img_finish);
        // The listener reads mDialog only when tapped, and builder() has assigned it below by
        // then.
        mFinishIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        mDialog = new Dialog(mContext, R.style.publicDialogStyle);
        mDialog.setContentView(view);
        return this;
    }

    public MyAlertDialog setTitle(String title) {
        mTitleTv.setText(title);
        mTitleTv.setVisibility(View.VISIBLE);
        return this;
    }

    public MyAlertDialog setMsg(String msg) {
        mMsgTv.setText(msg);
        mMsgTv.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Like every setter here, this throws NullPointerException if builder() has not run, because
     * mDialog is still null.
     */
    public MyAlertDialog setCancelable(boolean cancel) {
        mDialog.setCancelable(cancel);
        return this;
    }

    public MyAlertDialog setPositiveButton(String text, final View.OnClickListener listener) {
        setButton(mPosBtn, text, listener);
        return this;
    }

    public MyAlertDialog setNegativeButton(String text, final View.OnClickListener listener) {
        setButton(mNegBtn, text, listener);
        return this;
    }

    /**
     * 显示右上角的关闭按钮
     */
    public void showFinishBtn() {
        mFinishIv.setVisibility(View.VISIBLE);
    }

    public void show() {
        mDialog.show();
    }

    /**
     * The listener may be null, and the button then only dismisses. dismiss() runs after the
     * listener, so the listener runs while the dialog is still showing.
     */
    private void setButton(Button button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                mDialog.dismiss();
            }
        });
    }
}
