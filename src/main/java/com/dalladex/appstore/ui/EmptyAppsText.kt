package com.dalladex.appstore.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// 받을 수 있는 앱이 없을 때 목록에 표시하는 항목
internal val emptyAppsText: @Composable LazyItemScope.() -> Unit = {
Txt(
text = "아직 받을 수 있는 앱이 없어요",
modifier = Modifier.padding(vertical = 40.dp),
color = theme.inkSoft,
)
}
