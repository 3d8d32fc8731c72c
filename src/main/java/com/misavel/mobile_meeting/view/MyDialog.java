/*
 * Builds a dialog without a title from the dialog_my layout. Builder collects the message and the
 * two listeners. create puts the message into the layout's text view and wires both buttons
 * through bind. create does not show anything; the caller shows the returned dialog.
 */
package com.misavel.mobile_meeting.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.misavel.mobile_meeting.R;

/**
 * 提示框：一段消息，确定、取消两个按钮；按钮先关闭提示框再调用各自的监听
 */
public class MyDialog extends Dialog {

    private MyDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private CharSequence message;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int messageId) {
            // Resolves the string resource right away with the builder's context, keeping any
            // styling the resource text has.
            this.message = context.getText(messageId);
            return this;
        }

        public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
            this.negativeListener = listener;
            return this;
        }

        public MyDialog create() {
            final MyDialog dialog = new MyDialog(context);
            // The title feature has to be removed before setContentView, because window features
            // cannot be requested once content is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_my);
            ((TextView) dialog.findViewById(R.id.dialog_my_message)).setText(message);
            bind(dialog, R.id.dialog_my_positive, positiveListener, DialogInterface.BUTTON_POSITIVE);
            bind(dialog, R.id.dialog_my_negative, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            return dialog;
        }

        private void bind(final MyDialog dialog, int buttonId, final DialogInterface.OnClickListener listener, final int which) {
            dialog.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing first means a button still closes the dialog when no listener was
                    // set. The listener then gets the dialog, with BUTTON_POSITIVE or
                    // BUTTON_NEGATIVE as which.
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                }
            });
        }
    }
}
