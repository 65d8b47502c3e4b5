// Stand-in (stubs/) for Firebase's Kotlin entry point: Firebase is not served by Maven Central.
// Only what LicenseManager calls: the object that remoteConfig hangs on.
package com.google.firebase.ktx

object Firebase
