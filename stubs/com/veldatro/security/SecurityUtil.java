// Stand-in for the library's hidden decoder: it decodes nothing. The encrypted resources it would
// open stay unread, so every call is refused.
package com.veldatro.security;

public class SecurityUtil {

    public static String decrypt(String encoded) {
        throw new UnsupportedOperationException("SecurityUtil.decrypt is a stand-in and decodes nothing");
    }
}
