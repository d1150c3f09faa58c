/*
 * Builds the input filters for a name field: the first turns each forbidden character into an
 * underscore, and the second caps the text at length characters. The platform applies filters in
 * array order, so characters are replaced before the length cap is checked.
 */
package com.synerel;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

public class NameInputFilters {
    static char[] forbiddenChars = new char[] {
        '|',
        '"',
        '<',
        '>',
        '\'',
        '(',
        ')'
    };
    public static InputFilter[] createNameFilters(int length) {
        return new InputFilter[]{
            (source, start, end, dest, dstart, dend) -> {
                // Returning null accepts the inserted text as typed. Otherwise the replacement is
                // exactly as long as the source range, so typing a(b gives a_b.
                StringBuilder filtered = new StringBuilder(end - start);
                boolean keepOriginal = true;
                for (int i = start; i < end; ++i) {
                    char c = source.charAt(i);
                    if (isAllowedChar(c)) {
                        filtered.append(c);
                    } else {
                        keepOriginal = false;
                        filtered.append("_");
                    }
                }
                if (keepOriginal) {
                    return null;
                } else {
                    // Spans from the source, such as composing-text styling, are copied onto the
                    // replacement at the same offsets.
                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(filtered);
                        TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
                        return sp;
                    } else {
                        return filtered;
                    }
                }
            },
            new InputFilter.LengthFilter(length)
        };
    }

    private static boolean isAllowedChar(char c) {
        return isNotForbidden(c);
    }

    private static boolean isNotForbidden(char c) {
        for (char c1 : forbiddenChars) {
            if (c == c1) {
                return false;
            }
        }
        return true;
    }
}
