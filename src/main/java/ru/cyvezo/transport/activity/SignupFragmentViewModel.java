/*
 * Declares a final ViewModel subclass that adds no fields or methods of its own.
 */
package ru.cyvezo.transport.activity;

import androidx.lifecycle.ViewModel;

public final class SignupFragmentViewModel extends ViewModel {}
