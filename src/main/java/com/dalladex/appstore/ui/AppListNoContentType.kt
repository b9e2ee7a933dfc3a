package com.dalladex.appstore.ui

import com.dalladex.appstore.StoreApi.StoreAppInfo

// 항목 종류를 따로 두지 않는다
internal val noContentType: (StoreAppInfo) -> Any? = { null }
