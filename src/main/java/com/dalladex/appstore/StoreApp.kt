package com.dalladex.appstore

import android.app.Application

/** Application에서 알림 채널과 업데이트 예약을 걸어 둔다. */
class StoreApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // This runs on every process start, before any activity, service or receiver.
        Updates.createChannel(this)
        Updates.schedule(this)
    }
}
