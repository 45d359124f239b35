/*
 * Holds corner radius sizes as plain Int constants, with no unit attached.
 */
package com.norrevik.companion.ui

object CoachRadius {
    const val Card = 20
    const val Bubble = 22
    const val Pill = 28
}
