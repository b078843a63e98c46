/*
 * Limits numeric input to digits plus, depending on two flags, a leading minus sign and one
 * decimal separator ('.' or ','). The constructor picks the allowed character set, and the
 * platform NumberKeyListener drops every other character. filter then checks where the sign and
 * separator sit against the text around the edit.
 */
package com.pritenix.tabalign.ui.widget;

import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

public class NumericKeyListener extends NumberKeyListener {
    private static final char[][] CHARSETS = {
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'},
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-'},
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.', ','},
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-', '.', ','},
    };
    private static NumericKeyListener[] instances = new NumericKeyListener[CHARSETS.length];

    private static final char MINUS_SIGN = '-';
    private static final char DECIMAL_POINT = '.';
    private static final char DECIMAL_POINT_2 = ',';

    private boolean signed;
    private boolean decimal;
    private char[] acceptedChars;

    @Override
    protected char[] getAcceptedChars() {
        return acceptedChars;
    }

    public NumericKeyListener() {
        this(false, false);
    }

    public NumericKeyListener(boolean signed, boolean decimal) {
        this.signed = signed;
        this.decimal = decimal;
        // Bit 0 is the sign flag and bit 1 the decimal flag, matching the CHARSETS order, so
        // signed plus decimal gives index 3.
        int charsetIndex = (signed ? 1 : 0) | (decimal ? 2 : 0);
        acceptedChars = CHARSETS[charsetIndex];
    }

    public int getInputType() {
        int inType = signed ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED : InputType.TYPE_CLASS_NUMBER;
        return decimal ? inType | InputType.TYPE_NUMBER_FLAG_DECIMAL : inType;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        // The base class strips characters outside getAcceptedChars and returns null when nothing
        // was removed, so the checks below work on its output if there is one.
        CharSequence filtered = super.filter(source, start, end, dest, dstart, dend);
        if (!signed && !decimal) {
            return filtered;
        }
        if (filtered != null) {
            source = filtered;
            start = 0;
            end = filtered.length();
        }
        final int len = dest.length();
        int foundMinus = -1;
        int foundDecimal = -1;
        // Only whether the text before the edit already holds a sign or separator matters here,
        // not where it is.
        for (int i = 0; i < dstart; i++) {
            char c = dest.charAt(i);
            if (c == MINUS_SIGN) {
                foundMinus = i;
            } else if (c == DECIMAL_POINT || c == DECIMAL_POINT_2) {
                foundDecimal = i;
            }
        }
        // A minus after the edit point means any insertion would land before the sign, so the
        // whole insertion is refused.
        for (int i = dend; i < len; i++) {
            char c = dest.charAt(i);
            if (c == MINUS_SIGN) {
                return "";
            } else if (c == DECIMAL_POINT || c == DECIMAL_POINT_2) {
                foundDecimal = i;
            }
        }
        SpannableStringBuilder result = null;
        // Walking backwards keeps the last separator of the inserted text and deletes earlier
        // ones: inserting "1.2.3" into an empty field gives "12.3". A minus survives only as the
        // first inserted character, at position 0, with no sign already present.
        for (int i = end - 1; i >= start; i--) {
            char c = source.charAt(i);
            boolean delete = false;
            if (c == MINUS_SIGN) {
                if (i != start || dstart != 0 || foundMinus >= 0) {
                    delete = true;
                } else {
                    foundMinus = i;
                }
            } else if (c == DECIMAL_POINT || c == DECIMAL_POINT_2) {
                if (foundDecimal < 0) {
                    foundDecimal = i;
                } else {
                    delete = true;
                }
            }
            if (delete) {
                // A single rejected character needs no copy, because the empty string refuses it.
                if (end == start + 1) {
                    return "";
                }
                if (result == null) {
                    result = new SpannableStringBuilder(source, start, end);
                }
                // Builder positions are relative to start, and deleting from the end backwards
                // leaves the lower indices still valid.
                result.delete(i - start, i + 1 - start);
            }
        }
        if (result != null) {
            return result;
        } else if (filtered != null) {
            return filtered;
        }
        // Null tells the framework to accept the source as typed.
        return null;
    }
}
