package com.mivorio.dev693396.app725108;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ on every call, so that one pending intent never replaces another.
 */
final class NotificationIds {
    private static final AtomicInteger next = new AtomicInteger(1000);

    static int nextId() {
        // Atomic, so ids stay distinct across threads; the first id is 1001.
        return next.incrementAndGet();
    }

    private NotificationIds() {
    }
}
