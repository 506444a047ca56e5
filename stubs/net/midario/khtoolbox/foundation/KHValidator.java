// Stands in for the maker's net.midario.khtoolbox KHValidator (not published). Only the members
// the app calls.
package net.midario.khtoolbox.foundation;

import java.util.regex.Pattern;

public final class KHValidator {

    // one "@", no spaces, and a dot in the domain part
    private static final Pattern SIMPLE_EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private KHValidator() {
    }

    public static boolean isValidEmailAddressSimple(CharSequence email) {
        return email != null && SIMPLE_EMAIL.matcher(email.toString().trim()).matches();
    }
}
