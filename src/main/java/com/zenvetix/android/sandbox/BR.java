package com.zenvetix.android.sandbox;

/**
 * Data binding variable ids of this package's layouts (written by hand: there is no data binding
 * compiler here). 0 stands for all of them.
 */
public class BR {
    public static final int _all = 0;

    public static final int viewModel = 1;
}
