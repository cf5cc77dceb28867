/*
 * Subclasses WebAppActivity and only overrides its slot value, fixing it at 6.
 */
package ru.m16.app.web

class WebSlot6 : WebAppActivity() {
    override val slot = 6
}
