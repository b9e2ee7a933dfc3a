package com.dalladex.appstore.ui

// 버튼 종류
enum class BtnKind { PRIMARY, SOFT, GHOST }
