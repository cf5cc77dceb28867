/*
 * Subclasses WebAppActivity and only overrides its slot value, fixing it at 0.
 */
package ru.m16.app.web

class WebSlot0 : WebAppActivity() {
    override val slot = 0
}
