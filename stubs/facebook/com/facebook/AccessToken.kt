// Stand-in for the Facebook SDK's AccessToken: p is the token text, under the name the app reads.
package com.facebook

class AccessToken(val p: String)
