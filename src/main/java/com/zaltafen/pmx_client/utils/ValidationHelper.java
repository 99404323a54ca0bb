/*
 * Each check computes a boolean, then check sets the error text on the field when it fails and
 * clears it when it passes. Running a check again after the user edits therefore removes a stale
 * error.
 */
package com.zaltafen.pmx_client.utils;

import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;

/**
 * Checks input fields and flags a failing one with its error text.
 */
public class ValidationHelper {

    public static boolean isFilled(EditText editText, String errorMessage) {
        // Trimmed first, so a field of only spaces counts as empty.
        return check(editText, !TextUtils.isEmpty(editText.getText().toString().trim()), errorMessage);
    }

    public static boolean isEmailValid(EditText editText, String errorMessage) {
        return check(editText, Patterns.EMAIL_ADDRESS.matcher(editText.getText().toString().trim()).matches(),
                errorMessage);
    }

    public static boolean isPasswordMatching(EditText password, EditText passwordConfirm, String errorMessage) {
        // Compared untrimmed and case-sensitive. The error is shown on the confirmation field.
        return check(passwordConfirm, password.getText().toString().equals(passwordConfirm.getText().toString()),
                errorMessage);
    }

    private static boolean check(EditText editText, boolean isValid, String errorMessage) {
        editText.setError(isValid ? null : errorMessage);
        return isValid;
    }
}
