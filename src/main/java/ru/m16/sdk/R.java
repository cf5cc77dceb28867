package ru.m16.sdk;

public final class R {
    private R() {}
}
