/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

public object GroupMembersNullContentType : Function1<Any?, Nothing?> {
  public override operator fun invoke(it: Any?): Nothing? = null
}
