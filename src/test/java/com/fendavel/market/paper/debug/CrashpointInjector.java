/*
 * Test helper of the crash-recovery job test: the fault injector the plug-in loads by name when
 * the system property fendavel.debug.crashpoint is set; it throws at the crash points it names
 * (comma separated).
 */
package com.fendavel.market.paper.debug;

import com.fendavel.market.core.port.FaultInjector;

import java.util.logging.Logger;

/** Throws at the crash points named by {@code fendavel.debug.crashpoint}. */
public final class CrashpointInjector implements FaultInjector {

    private final Logger log;

    public CrashpointInjector(Logger log) {
        this.log = log;
    }

    @Override
    public void at(CrashPoint point) {
        String named = "," + System.getProperty("fendavel.debug.crashpoint") + ",";
        if (named.contains("," + point.name() + ",")) {
            log.warning("Crash point " + point);
            throw new IllegalStateException("Simulated crash at " + point);
        }
    }
}
