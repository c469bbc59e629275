/*
 * Shows a portrait, centered dialog built from one inflated layout. The layout holds an optional
 * icon, title, two detail lines, a scrollable message and up to three buttons, and each part
 * appears only when it is given non-empty content. The constructor inflates and wires the views,
 * and onCreate sizes the content from the screen. Each button keeps a Message: either the caller's
 * own or one built on the main-thread handler that carries the listener. A click sends a copy of
 * that Message and then a dismiss request to the same handler, and handleMessage runs the listener
 * and closes the dialog, while AlertDialogBuilder gathers values for create() to apply.
 */
package com.ali.babasecurity.privacyknight.app.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.util.DensityUtil;

public final class MessageDialog extends Dialog implements Handler.Callback, View.OnClickListener {
    private String positiveText;
    private String negativeText;
    private String neutralText;
    /**
     * Messages sent on click, one per button; a null entry means the click only queues the dismiss
     * request.
     */
    private Message positiveMessage;
    private Message negativeMessage;
    private Message neutralMessage;
    private TextView messageView;
    private TextView neutralButton;
    private TextView negativeButton;
    private TextView positiveButton;
    private TextView titleView;
    /**
     * The detail lines have no setter on the dialog; in this class only AlertDialogBuilder.create
     * fills them.
     */
    TextView firstDetailView;
    TextView secondDetailView;
    private ImageView iconView;
    private LinearLayout rootLayout;
    /**
     * Used for every resource lookup here, and onCreate only measures the screen when it is an
     * Activity.
     */
    private Context context;
    private Handler handler;
    private View positiveContainer;
    private View negativeContainer;
    private View neutralContainer;

    /**
     * Returns the dialog's message TextView so outside code can change it directly, for example
     * after setMessage.
     */
    public static TextView getMessageView(MessageDialog dialog) {
        return dialog.messageView;
    }

    public MessageDialog(Context context) {
        super(context);
        // It must be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window background is set from a color resource now, but the content itself is
        // attached only in onCreate.
        getWindow().setBackgroundDrawableResource(R.color.gz);
        this.context = context;
        // The handler is bound to the main looper with this dialog as its callback, so listener
        // calls and the click-triggered dismiss run on the UI thread in the order they were sent.
        handler = new Handler(Looper.getMainLooper(), this);
        // The layout is inflated without a parent, so the root's size comes only from the
        // LayoutParams passed to setContentView in onCreate.
        rootLayout = (LinearLayout) LayoutInflater.from(this.context).inflate(R.layout.ak, null, false);
        titleView = (TextView) rootLayout.findViewById(R.id.ew);
        firstDetailView = (TextView) rootLayout.findViewById(R.id.ex);
        secondDetailView = (TextView) rootLayout.findViewById(R.id.ey);
        messageView = (TextView) rootLayout.findViewById(R.id.ez);
        // Makes the message scroll by touch when its text is taller than the TextView.
        messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
        iconView = (ImageView) rootLayout.findViewById(R.id.ev);
        positiveButton = (TextView) rootLayout.findViewById(R.id.f5);
        positiveContainer = rootLayout.findViewById(R.id.f4);
        // All three buttons share this dialog as click listener, and onClick tells them apart by
        // identity.
        positiveButton.setOnClickListener(this);
        negativeButton = (TextView) rootLayout.findViewById(R.id.f1);
        negativeContainer = rootLayout.findViewById(R.id.f0);
        negativeButton.setOnClickListener(this);
        neutralButton = (TextView) rootLayout.findViewById(R.id.f3);
        neutralContainer = rootLayout.findViewById(R.id.f2);
        neutralButton.setOnClickListener(this);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        int dialogWidth;
        super.onCreate(savedInstanceState);
        // The window fills the screen and is locked to portrait; what looks like the dialog is the
        // centered content, whose width is set below.
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.gravity = Gravity.CENTER;
        attributes.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        getWindow().setAttributes(attributes);
        // shorterSide takes the smaller display dimension so the width is the same in either
        // orientation; a non-Activity context leaves it 0.
        int shorterSide = 0;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            int displayWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
            int displayHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
            int shorter = displayWidth;
            if (displayWidth > displayHeight) {
                shorter = displayHeight;
            }
            shorterSide = shorter;
        }
        // If dpToPx turns 50 dp into 100 px, a 720 x 1280 display gives 720 - 100 = 620 px; with
        // shorterSide 0 the width is that pixel value negated.
        dialogWidth = shorterSide - (int) DensityUtil.dpToPx(context.getResources(), 50.0f);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        setContentView(rootLayout, layoutParams);
    }

    @Override
    public final void show() {
        // Repeated show calls do nothing while the dialog is already up.
        if (!isShowing()) {
            super.show();
        }
    }

    @Override
    public final void dismiss() {
        // onClick always queues a dismiss, so if a listener has already dismissed the dialog, that
        // queued call does nothing here.
        if (isShowing()) {
            super.dismiss();
        }
    }

    /**
     * which is BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL; any other value throws, even
     * with empty text. A supplied Message wins over the listener. With neither, the button only
     * dismisses.
     * Empty text leaves the button as the layout has it and stores nothing.
     */
    private void setButtonInternal(int whichButton, String text, Message msg, DialogInterface.OnClickListener onClickListener) {
        Message buttonMessage = null;
        if (msg == null) {
            if (onClickListener != null) {
                // The message's what is the button constant and its obj is the listener, which
                // handleMessage casts back and calls; its target is this dialog's handler.
                buttonMessage = handler.obtainMessage(whichButton, onClickListener);
            }
        } else {
            // A caller's Message is stored as given and keeps its own target, what and obj, so it
            // may reach a different handler.
            buttonMessage = msg;
        }
        // Calling again for the same button replaces its text and Message, and nothing hides a
        // container once it is shown.
        switch (whichButton) {
            case DialogInterface.BUTTON_NEUTRAL:
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                neutralContainer.setVisibility(View.VISIBLE);
                neutralButton.setText(text);
                neutralText = text;
                neutralMessage = buttonMessage;
                return;
            case DialogInterface.BUTTON_NEGATIVE:
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                negativeContainer.setVisibility(View.VISIBLE);
                negativeButton.setText(text);
                negativeText = text;
                negativeMessage = buttonMessage;
                return;
            case DialogInterface.BUTTON_POSITIVE:
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                positiveContainer.setVisibility(View.VISIBLE);
                positiveButton.setText(text);
                positiveText = text;
                positiveMessage = buttonMessage;
                return;
            default:
                throw new IllegalArgumentException("Button does not exist");
        }
    }

    /**
     * Each click sends a copy of msg, so the stored msg itself can be sent again on later clicks.
     */
    public final void setButton(int whichButton, String text, Message msg) {
        setButtonInternal(whichButton, text, msg, null);
    }

    public final void setButton(int whichButton, String text,DialogInterface.OnClickListener listener) {
        setButtonInternal(whichButton, text, null, listener);
    }

    @Override
    public final void setTitle(CharSequence title) {
        // Empty or null titles are ignored, so a title set earlier cannot be cleared through this
        // method.
        if (!TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
    }

    @Override
    public final void setTitle(int titleId) {
        // getText keeps any styling in the string resource, which getString would drop.
        setTitle(context.getResources().getText(titleId));
    }

    public final void setDefaultMessage() {
        setMessage(context.getResources().getString(R.string.nm));
    }

    public final void setMessage(String message) {
        // Same rule as setTitle: empty or null input changes nothing.
        if (!TextUtils.isEmpty(message)) {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
        }
    }

    public final void setPositiveButton(DialogInterface.OnClickListener onClickListener) {
        // Positive button labelled from string a7; the listener may be null.
        setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.a7), onClickListener);
    }

    public final void setNegativeButton(DialogInterface.OnClickListener onClickListener) {
        // Negative button labelled from string gh, while the builder's no-text negative setter
        // uses string ay.
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.gh), onClickListener);
    }

    /**
     * These three overrides only make the methods final; their behavior is Dialog's.
     */
    @Override
    public final void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        super.setOnCancelListener(onCancelListener);
    }

    @Override
    public final void setCancelable(boolean flag) {
        super.setCancelable(flag);
    }

    @Override
    public final void setCanceledOnTouchOutside(boolean b) { super.setCanceledOnTouchOutside(b); }

    @Override
    public final boolean handleMessage(Message msg) {
        // BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL are negative constants, so what 1
        // cannot collide with them; 1 marks the dismiss request queued by onClick.
        switch (msg.what) {
            case DialogInterface.BUTTON_NEUTRAL:
            case DialogInterface.BUTTON_NEGATIVE:
            case DialogInterface.BUTTON_POSITIVE:
                ((DialogInterface.OnClickListener)msg.obj).onClick(this, msg.what);
                break;
            case 1:
                dismiss();
                break;
            default:
                break;
        }
        // Returning false lets the Handler's own handleMessage run as well, which does nothing for
        // a plain Handler.
        return false;
    }

    @Override
    public final void onClick(View view) {
        Message buttonMessage = null;
        // A button shown without a listener has no message to copy
        if (view == negativeButton) {
            // The stored Message is copied because a sent Message is recycled after dispatch, and
            // the original must stay usable for later clicks.
            buttonMessage = negativeMessage != null ? Message.obtain(negativeMessage) : null;
        } else if (view == positiveButton) {
            buttonMessage = positiveMessage != null ? Message.obtain(positiveMessage) : null;
        } else if (view == neutralButton) {
            buttonMessage = neutralMessage != null ? Message.obtain(neutralMessage) : null;
        }
        if (buttonMessage != null) {
            // A message built from a listener reaches the handler before the dismiss request
            // below, so the listener runs first, while the dialog is still showing.
            buttonMessage.sendToTarget();
        }
        // Queued on every click, with or without a listener, so any button closes the dialog.
        handler.obtainMessage(1, this).sendToTarget();
    }

    /**
     * Holds dialog values until create(); the setters return the builder for chaining, and the
     * public fields may also be assigned directly.
     */
    public static final class AlertDialogBuilder {
        public Context context;
        private String negativeText;
        public String title;
        public String firstDetail;
        public String secondDetail;
        public String message;
        public Drawable icon;
        private String positiveText;
        public DialogInterface.OnCancelListener onCancelListener;
        /**
         * Defaults to false, so a built dialog is not cancelable unless this is set to true.
         */
        public boolean cancelable;
        private android.content.DialogInterface.OnClickListener positiveListener;
        private android.content.DialogInterface.OnClickListener negativeListener;
        private String neutralText;
        private android.content.DialogInterface.OnClickListener neutralListener;

        public AlertDialogBuilder(Context context) {
            this.context = context;
        }

        public final AlertDialogBuilder setDefaultTitle() {
            title = context.getResources().getString(R.string.c4);
            return this;
        }

        public final AlertDialogBuilder setTitle(int resId) {
            title = context.getResources().getString(resId);
            return this;
        }

        public final AlertDialogBuilder setMessage(int resId) {
            message = context.getResources().getString(resId);
            return this;
        }

        public final AlertDialogBuilder setPositiveButton(int resId, DialogInterface.OnClickListener onClickListener) {
            positiveText = context.getResources().getString(resId);
            positiveListener = onClickListener;
            return this;
        }

        public final AlertDialogBuilder setPositiveButton(String text, DialogInterface.OnClickListener onClickListener) {
            positiveText = text;
            positiveListener = onClickListener;
            return this;
        }

        public final AlertDialogBuilder setNegativeButton(DialogInterface.OnClickListener onClickListener) {
            negativeText = context.getResources().getString(R.string.ay);
            negativeListener = onClickListener;
            return this;
        }

        public final AlertDialogBuilder setNegativeButton(int resId, DialogInterface.OnClickListener onClickListener) {
            negativeText = context.getResources().getString(resId);
            negativeListener = onClickListener;
            return this;
        }

        public final AlertDialogBuilder setNegativeButton(String text, DialogInterface.OnClickListener onClickListener) {
            negativeText = text;
            negativeListener = onClickListener;
            return this;
        }

        public final AlertDialogBuilder setDefaultIcon() {
            // Loads drawable m6 as the icon; create shows the icon view only when an icon is set.
            icon = context.getResources().getDrawable(R.drawable.m6);
            return this;
        }

        /**
         * Every value is optional: null or empty strings and a null icon leave the layout's
         * defaults, and a button whose text is null is not shown even if it has a listener.
         */
        public final MessageDialog create() {
            MessageDialog dialog = new MessageDialog(context);
            dialog.setMessage(message);
            dialog.setTitle(title);
            String text = firstDetail;
            if (!TextUtils.isEmpty(text)) {
                dialog.firstDetailView.setVisibility(View.VISIBLE);
                dialog.firstDetailView.setText(text);
            }
            String text2 = secondDetail;
            if (!TextUtils.isEmpty(text2)) {
                dialog.secondDetailView.setVisibility(View.VISIBLE);
                dialog.secondDetailView.setText(text2);
            }
            if (icon != null) {
                dialog.iconView.setVisibility(View.VISIBLE);
                dialog.iconView.setImageDrawable(icon);
            }
            // Each button goes to its own container, so this call order does not change placement.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, negativeListener);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, positiveListener);
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralText, neutralListener);
            // The listener is passed even when null, replacing any earlier one.
            dialog.setOnCancelListener(onCancelListener);
            dialog.setCancelable(cancelable);
            // Touch outside is enabled only for cancelable dialogs; otherwise Dialog's default is
            // left as it is.
            if (cancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }
            return dialog;
        }
    }
}
