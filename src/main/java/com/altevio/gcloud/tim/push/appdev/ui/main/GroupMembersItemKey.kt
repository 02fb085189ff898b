/*
 * Turns a per-item key function into an index lookup returning key(items[index]).
 */
package com.altevio.gcloud.tim.push.appdev.ui.main

public class GroupMembersItemKey<T>(
  private val key: Function1<T, Any>,
  private val items: List<T>
) : Function1<Int, Any> {
  public override operator fun invoke(index: Int): Any = key(items[index])
}
