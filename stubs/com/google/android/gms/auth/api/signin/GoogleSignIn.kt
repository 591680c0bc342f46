// Stand-in for Google Sign-In, which can't be had here (see README): one account, always signed in.
package com.google.android.gms.auth.api.signin

import android.content.Context

class GoogleSignInAccount

object GoogleSignIn {
    private val account = GoogleSignInAccount()

    fun getAccountForExtension(context: Context, options: l3.d_2) = account

    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? = account
}
