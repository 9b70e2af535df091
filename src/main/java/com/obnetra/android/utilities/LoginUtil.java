/*
 * Validates sign-up input with regular expressions. Whole-string checks rate e-mail format and
 * password quality, and single-character checks accept or reject one typed symbol.
 * getPasswordQuality combines the private character-group tests into one status.
 */
package com.obnetra.android.utilities;

public class LoginUtil
{
    private static final int PWD_MINIMUM_LENGTH = 8;
    public static final int PWD_MINIMUN_STRENGTH = 50;

    public static enum PasswordStatus
    {
        PWD_SHORT, PWD_EQUALS_USERNAME, PWD_ONLY_CHARS, PWD_ONLY_DIGITS, PWD_ONLY_SYMBOLS, PWD_OK
    };

    public static enum EmailStatus
    {
        EMAIL_SHORT, EMAIL_OK
    };

    public static enum UsernameStatus
    {
        USERNAME_SHORT, USERNAME_OK
    };

    /**
     * The checks run in order and the first hit wins: length under 8, then a case-insensitive
     * match with username, then a lack of two character groups. For example, "abcdefgh" gives
     * PWD_ONLY_CHARS and "abcdefg1" gives PWD_OK, while an empty password returns PWD_OK without
     * any check.
     */
    public static PasswordStatus getPasswordQuality(String password, String username)
    {
        PasswordStatus status = PasswordStatus.PWD_OK;
        if (password.length() > 0)
        {
            if (password.length() < PWD_MINIMUM_LENGTH)
            {
                status = PasswordStatus.PWD_SHORT;
            }
            else
            if (password.toLowerCase().equals(username.toLowerCase()))
            {
                status = PasswordStatus.PWD_EQUALS_USERNAME;
            }
            else if (!isPWDHas2CharGroups(password))
            {
                if(doesContainOnlyChars(password))
                {
                    status = PasswordStatus.PWD_ONLY_CHARS;
                }
                else if(doesContainOnlyDigits(password))
                {
                    status = PasswordStatus.PWD_ONLY_DIGITS;
                }
                else if(doesContainOnlySymbols(password))
                {
                    status = PasswordStatus.PWD_ONLY_SYMBOLS;
                }
            }
        }
        return status;
    }


    /** Checks is entered symbol may be used in e-mail */
    public static boolean isEmailSymbolValid(CharSequence c)
    {
        // matches requires the whole input to fit the pattern, so anything other than exactly one
        // character returns false.
        return c.toString().matches("([a-zA-Z0-9\\._%\\-\\+@])");
    }

    /**
     * Checks e-mail format.
     * 
     * @param email
     *            e-mail to validate
     * @return true if valid
     */
    public static boolean isEmailValid(String email)
    {
        return email.matches("([a-zA-Z0-9\\._%\\-\\+]+@([a-zA-Z0-9\\-]+\\.)+[a-zA-Z]{2,4})");
    }

    /** Checks is entered symbol may be used in username */
    public static boolean isUsernameSymbolValid(CharSequence c)
    {
        return c.toString().matches("([0-9a-zA-Z_\\-])");
    }

    /** Checks is entered symbol may be used in password */
    public static boolean isPasswordSymbolValid(CharSequence c)
    {
        return c.toString().matches("([0-9a-zA-Z!@#$%^&*()_+|~\\-={}\\[\\]:;<>?,.\\\\/'\"])");
    }

    private static boolean isPWDHasCharsAndDigits(String password)
    {
        return password.matches(".*[a-zA-Z].*") && password.matches(".*\\d.*");
    }

    /**
     * Only !@#$%^&*?_~ count as symbols in the group tests, a narrower set than
     * isPasswordSymbolValid accepts.
     */
    private static boolean isPWDHasSymbolsAndDigits(String password)
    {
        return password.matches(".*[!@#$%^&*?_~].*") && password.matches(".*\\d.*");
    }

    private static boolean isPWDHasSymbolsAndChars(String password)
    {
        return password.matches(".*[!@#$%^&*?_~].*") && password.matches(".*[a-zA-Z].*");
    }

    /**
     * True when any two of letters, digits and that symbol set appear anywhere in the password.
     */
    private static boolean isPWDHas2CharGroups(String password)
    {
        return isPWDHasCharsAndDigits(password) || isPWDHasSymbolsAndDigits(password) || isPWDHasSymbolsAndChars(password);
    }

    private static boolean doesContainOnlyChars(String password)
    {
        return password.matches("[a-zA-Z]+");
    }
    private static boolean doesContainOnlyDigits(String password)
    {
        return password.matches("[0-9]+");
    }
    private static boolean doesContainOnlySymbols(String password)
    {
        return password.matches("[!@#$%^&*?_~]+");
    }

}
