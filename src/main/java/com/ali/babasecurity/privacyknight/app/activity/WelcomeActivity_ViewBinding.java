/*
 * Butter Knife binding for WelcomeActivity. It looks up the required view, stores it in
 * splashImage and routes clicks on it to doFinish through a debouncing listener. unbind clears the
 * field and the listener, and a second unbind throws.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ali.babasecurity.privacyknight.R;

public class WelcomeActivity_ViewBinding<T extends WelcomeActivity> implements Unbinder {
    protected T target;
    private View sourceView;

    public WelcomeActivity_ViewBinding(final T target, View source) {
        this.target = target;
        // findRequiredView throws with this description if the layout lacks the view.
        View view = Utils.findRequiredView(source, R.id.eq, "field 'splashImage' and method 'doFinish'");
        target.splashImage = Utils.castView(view, R.id.eq, "field 'splashImage'", ImageView.class);
        this.sourceView = view;
        // DebouncingOnClickListener ignores a click that arrives too soon after the previous one,
        // which limits repeated doFinish calls.
        view.setOnClickListener(new DebouncingOnClickListener() {
    
            @Override
            public final void doClick(View v) {
                target.doFinish();
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A null target means unbind has already run.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.splashImage = null;
        sourceView.setOnClickListener(null);
        sourceView = null;
        this.target = null;
    }
}
