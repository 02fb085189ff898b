/*
 * Turns a per-item content-type function into an index lookup that applies it to items[index].
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

public class GroupMembersItemContentType<T>(
  private val contentType: Function1<T, Any?>,
  private val items: List<T>
) : Function1<Int, Any?> {
  public override operator fun invoke(index: Int): Any? = contentType(items[index])
}
