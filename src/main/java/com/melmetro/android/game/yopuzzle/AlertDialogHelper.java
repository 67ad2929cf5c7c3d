/*
 * Wraps AlertDialog.Builder so that callers handle one listener, which receives 2 for the positive
 * button and 3 for the negative one instead of the platform constants. The setters chain and must
 * all run before create. setOnClickListener must be called before any button is clicked, because
 * buttonListener forwards to it without a check.
 */
package com.melmetro.android.game.yopuzzle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialogHelper {

    /**
     * Chainable AlertDialog builder with one listener for all buttons: the positive button reports
     * which 2 and the negative one which 3. A button click dismisses the dialog, which can be shown
     * again later.
     */
    public static class AlertDialogBuilder {
        private final AlertDialog.Builder builder;
        private DialogInterface.OnClickListener listener;
        /**
         * Kept beside the builder because create needs it for the touch-outside rule, and
         * AlertDialog.Builder has no getter for it.
         */
        private boolean cancelable = true;
        private final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Every code other than BUTTON_POSITIVE becomes 3; only positive and negative
                // buttons are ever attached here.
                listener.onClick(dialog, which == DialogInterface.BUTTON_POSITIVE ? 2 : 3);
            }
        };

        public AlertDialogBuilder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public AlertDialogBuilder setTitle(String title) {
            builder.setTitle(title);
            return this;
        }

        public AlertDialogBuilder setMessage(String message) {
            builder.setMessage(message);
            return this;
        }

        public AlertDialogBuilder setView(View view) {
            builder.setView(view);
            return this;
        }

        public AlertDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            builder.setCancelable(cancelable);
            return this;
        }

        public AlertDialogBuilder setPositiveButton(int resId) {
            builder.setPositiveButton(resId, buttonListener);
            return this;
        }

        public AlertDialogBuilder setNegativeButton(int resId) {
            builder.setNegativeButton(resId, buttonListener);
            return this;
        }

        public AlertDialogBuilder setOnClickListener(DialogInterface.OnClickListener listener) {
            this.listener = listener;
            return this;
        }

        public Dialog create() {
            // By default a cancelable dialog closes on an outside touch.
            return create(true);
        }

        /**
         * closeOnTouchOutside lets a touch outside a cancelable dialog cancel it.
         */
        public Dialog create(boolean closeOnTouchOutside) {
            AlertDialog dialog = builder.create();
            // Example: after setCancelable(false), create(true) still passes false, so only a
            // cancelable dialog can close from an outside touch.
            dialog.setCanceledOnTouchOutside(cancelable && closeOnTouchOutside);
            return dialog;
        }
    }
}
