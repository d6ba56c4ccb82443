/*
 * Holds the service's base address, which callers join with a path for their requests, and the
 * bearer token type that carries the signed-in identity.
 */
package com.welmebex.launcher;

/** The WelmeBex service the launcher reports to and brokers its social calls through. */
final class Queue {
    private Queue() {}

    /** No trailing slash: callers append the path. */
    static final String BASE = "https://launcher.example";

    /** The launcher's proof of who is signed in, handed to the service as a bearer token. */
    record Identity(String token) {}
}
