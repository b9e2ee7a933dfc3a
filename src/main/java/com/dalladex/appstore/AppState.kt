/*
 * Lists the install states that stateOf derives from store and device data.
 */
package com.dalladex.appstore

enum class AppState { NOT_INSTALLED, UPDATE, CURRENT, NEWER_THAN_STORE, SIGNER_MISMATCH }
