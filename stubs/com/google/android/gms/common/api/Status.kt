// Stand-in for Google Play services' Status (com.google.android.gms.common.api.Status): whether a
// call succeeded.
package com.google.android.gms.common.api

class Status(val isSuccess: Boolean)
