// Stand-in for the source-control API library: the locale-independent normal form of names that
// the name columns and name queries compare (Unicode compatibility composed form, lower case in the
// root locale), so that name lookups ignore case and equivalent spellings.
package com.ibm.team.scm.common;

import java.text.Normalizer;
import java.util.Locale;

public class LocaleUtil {

    /** The normal form of {@code name}; null stays null. LIKE wildcards and escapes are kept. */
    public static String localeIndependentSafeNormalization(String name) {
        if (name == null) {
            return null;
        }
        return Normalizer.normalize(name, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
    }
}
