/*
 * Stand-in for React Native's ViewManager (see ../bridge/Bridge.kt).
 */
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
