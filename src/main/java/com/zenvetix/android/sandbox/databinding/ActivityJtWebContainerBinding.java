/*
 * Hand-written binding for the web container. inflate builds the layout without a parent, and the
 * constructor looks up the web view and its progress line by id once. The view model is only
 * stored, through setViewModel or through setVariable with BR.viewModel. The remaining overrides
 * report no observed fields and no pending bindings, so nothing is re-bound when data changes.
 */
package com.zenvetix.android.sandbox.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zenvetix.android.sandbox.BR;
import com.zenvetix.android.sandbox.R;
import com.zenvetix.android.sandbox.ui.JtWebView;
import com.zenvetix.android.sandbox.ui.JtWebViewModel;
import com.zenvetix.android.sandbox.ui.WebProgress;

/**
 * Binding of R.layout.activity_jt_web_container (written by hand: there is no data binding compiler
 * here). The layout binds no expressions; the variable viewModel is only kept.
 */
public class ActivityJtWebContainerBinding extends ViewDataBinding {
    @NonNull
    public final JtWebView jtWv;
    @NonNull
    public final WebProgress jtWvProgress;
    @Nullable
    private JtWebViewModel mViewModel;

    private ActivityJtWebContainerBinding(@NonNull View root) {
        // No binding component and zero observed local fields, which matches onFieldChange never
        // reacting.
        super((DataBindingComponent) null, root, 0);
        jtWv = root.findViewById(R.id.jt_wv);
        jtWvProgress = root.findViewById(R.id.jt_wv_progress);
    }

    @NonNull
    public static ActivityJtWebContainerBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflated with a null parent and attachToRoot false, so the caller places getRoot()
        // itself.
        return new ActivityJtWebContainerBinding(inflater.inflate(R.layout.activity_jt_web_container, null, false));
    }

    public void setViewModel(@Nullable JtWebViewModel viewModel) {
        mViewModel = viewModel;
    }

    @Nullable
    public JtWebViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Any other id, e.g. BR._all (0), is refused with false and leaves the view model
        // unchanged.
        if (variableId != BR.viewModel) return false;
        setViewModel((JtWebViewModel) variable);
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }
}
