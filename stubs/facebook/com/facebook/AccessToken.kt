// Stand-in for the Facebook SDK's AccessToken: the token text.
package com.facebook

class AccessToken(val token: String)
