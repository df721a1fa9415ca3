/*
 * Process-wide map of active tunnels keyed by random UUID strings, each carrying the action that
 * stops it; add returns the id that remove later takes.
 */
package com.belneno.pc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class TunnelRegistry
{
    record Tunnel(String id, String name, String endpoint, Runnable stop)
    {
    }

    private static final Map<String, Tunnel> ACTIVE = new ConcurrentHashMap<>();

    static String add(String name, String endpoint, Runnable stop)
    {
        String id = UUID.randomUUID().toString();
        ACTIVE.put(id, new Tunnel(id, name, endpoint, stop));
        return id;
    }

    static void remove(String id)
    {
        // A null id is ignored, since ConcurrentHashMap rejects null keys.
        if (id != null)
            ACTIVE.remove(id);
    }

    static List<Tunnel> list()
    {
        // Returns a copy in map order, not insertion order.
        return new ArrayList<>(ACTIVE.values());
    }
}
