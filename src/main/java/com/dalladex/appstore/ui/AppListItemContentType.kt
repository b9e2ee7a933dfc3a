/*
 * Turns a per-app content-type function into an index-based one for the lazy list's items() call.
 */
package com.dalladex.appstore.ui

import com.dalladex.appstore.StoreApi.StoreAppInfo

// 인덱스로 해당 항목의 종류를 구한다
internal class AppListItemContentType(
private val contentType: Function1<StoreAppInfo, Any?>,
private val items: List<StoreAppInfo>,
) : Function1<Int, Any?> {
override fun invoke(index: Int): Any? {
return contentType(items[index])
}
}
