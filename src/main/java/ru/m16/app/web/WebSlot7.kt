/*
 * Subclasses WebAppActivity and only overrides its slot value, fixing it at 7.
 */
package ru.m16.app.web

class WebSlot7 : WebAppActivity() {
    override val slot = 7
}
