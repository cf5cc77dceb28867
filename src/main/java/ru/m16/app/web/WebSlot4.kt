/*
 * Subclasses WebAppActivity and only overrides its slot value, fixing it at 4.
 */
package ru.m16.app.web

class WebSlot4 : WebAppActivity() {
    override val slot = 4
}
