/*
 * Holds a domain with a set of cookie strings, and the set drops duplicates.
 */
package com.telnevel.aos.provider.login

import java.util.HashSet

data class SessionData(
    var domain: String,
    var cookieSet: HashSet<String>
)
