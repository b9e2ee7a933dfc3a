/*
 * Renders the app at a given index of the lazy list as an AppRow, pairing it with its installed
 * entry looked up by package name.
 */
package com.dalladex.appstore.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dalladex.appstore.Installed
import com.dalladex.appstore.StoreApi.StoreAppInfo

@Composable
internal fun LazyItemScope.AppListItem(
    items: List<StoreAppInfo>,
    index: Int,
    installedMap: Map<String, Installed>,
    canInstall: Boolean,
    onAllowInstall: () -> Unit,
    onOpen: (String) -> Unit
) {
    val item = items[index]
    // The click lambda is remembered per onOpen and item, so it keeps this row's package name
    // bound across recompositions.
    AppRow(
        info = item,
        installed = installedMap[item.packageName],
        canInstall = canInstall,
        onAllowInstall = onAllowInstall,
        onOpen = remember(onOpen, item) { { onOpen(item.packageName) } }
    )
}
