/*
 * Android ViewModel tied to the Application, with no state or methods.
 */
package com.zenvetix.android.sandbox.ui

import android.app.Application

import androidx.lifecycle.AndroidViewModel

class JtWebViewModel(app: Application) : AndroidViewModel(app)
