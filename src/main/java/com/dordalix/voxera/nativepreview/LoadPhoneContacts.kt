/*
 * Returns the phone contacts listed by a NativeContactPhotoLookup built from the given context.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context

internal suspend fun loadPhoneContacts(context: Context): List<NativePhoneContact> = NativeContactPhotoLookup(context).listPhones()
