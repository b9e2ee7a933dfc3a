/*
 * Index-based key lookup for items(); the index must lie within the list held at construction.
 */
package com.dalladex.appstore.ui

import com.dalladex.appstore.StoreApi.StoreAppInfo

// 인덱스로 해당 항목의 키를 구한다
internal class AppListItemKey(
private val key: Function1<StoreAppInfo, Any>,
private val items: List<StoreAppInfo>,
) : Function1<Int, Any> {
override fun invoke(index: Int): Any {
return key(items[index])
}
}
