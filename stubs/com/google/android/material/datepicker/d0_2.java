package com.google.android.material.datepicker;

import com.google.android.material.textfield.TextInputLayout;

import java.text.DateFormat;

/** Stands for the material date picker's DateFormatTextWatcher (field, format, error callbacks). */
public final class d0_2 {
    public TextInputLayout a;
    public DateFormat g;
    public TextInputLayout p;
    public Runnable o;
}
