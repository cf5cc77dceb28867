/*
 * Subclasses WebAppActivity and only overrides its slot value, fixing it at 5.
 */
package ru.m16.app.web

class WebSlot5 : WebAppActivity() {
    override val slot = 5
}
