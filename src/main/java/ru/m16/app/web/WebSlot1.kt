/*
 * Subclasses WebAppActivity and only overrides its slot value, fixing it at 1.
 */
package ru.m16.app.web

class WebSlot1 : WebAppActivity() {
    override val slot = 1
}
