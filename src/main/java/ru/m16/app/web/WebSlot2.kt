/*
 * Subclasses WebAppActivity and only overrides its slot value, fixing it at 2.
 */
package ru.m16.app.web

class WebSlot2 : WebAppActivity() {
    override val slot = 2
}
