/*
 * Base activity that inflates its view binding with the inflater passed to its constructor. During
 * onCreate it runs the subclass setup in a fixed order: view model, then views, then data.
 */
package com.zenvetix.android.sandbox.ui

import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.AndroidViewModel

/**
 *描述： [BaseWebActivity] 泛型
 */
abstract class BaseWebActivity<VB : ViewDataBinding, VM : AndroidViewModel>(open val vbInflater: (LayoutInflater) -> VB) :
    AppCompatActivity() {

    /**
     * Inflation waits until binding is first read, which happens in onCreate once layoutInflater
     * is usable.
     */
    private val lazyBinding: VB by lazy { vbInflater.invoke(layoutInflater) }
    protected val binding: VB
        get() = lazyBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // The view model comes first so initView and initData can rely on it.
        initViewModel()
        initView()
        initData()
    }

    abstract fun initViewModel()

    abstract fun initView()

    abstract fun initData()

}
