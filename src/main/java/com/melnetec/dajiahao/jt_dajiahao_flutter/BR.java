/*
 * Declares two int constants, _all as 0 and viewModel as 1, and nothing else.
 */
package com.melnetec.dajiahao.jt_dajiahao_flutter;

@SuppressWarnings("unused")
public class BR {
	public static final int _all = 0;

	public static final int viewModel = 1;
}
