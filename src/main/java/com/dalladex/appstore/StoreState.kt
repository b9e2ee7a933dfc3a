package com.dalladex.appstore

/** 간단한 상태 보관. */
object StoreState {
    /** 마지막으로 받아온 전체 앱 목록. */
    @Volatile var lastApps: List<StoreApi.StoreAppInfo>? = null
}
