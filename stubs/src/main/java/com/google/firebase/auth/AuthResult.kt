// Stand-in for Firebase Auth (not served by any registry here): the result of a successful sign-in;
// the project only checks that the Task succeeded.
package com.google.firebase.auth

class AuthResult internal constructor()
