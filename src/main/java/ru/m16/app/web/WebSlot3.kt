/*
 * Subclasses WebAppActivity and only overrides its slot value, fixing it at 3.
 */
package ru.m16.app.web

class WebSlot3 : WebAppActivity() {
    override val slot = 3
}
