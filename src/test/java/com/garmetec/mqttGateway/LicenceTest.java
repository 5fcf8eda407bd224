package com.garmetec.mqttGateway;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 1: the licence stand-in refuses, so the started gateway is in fault and initialises nothing. */
class LicenceTest extends GatewayTestBase
{
    @Test
    void unlicensedGatewayIsInFaultAndPublishesNothing() throws InterruptedException
    {
        // This test never calls initializeGateway from the base, so the fault from the licence
        // check stays.
        assertTrue(gateway.getStatus().isFault());
        assertTrue(gateway.getFaultCause().startsWith("Unlicensed"), gateway.getFaultCause());

        gateway.initializeGateway();

        // Two seconds with nothing under /devices/, and no marker added.
        assertNothingOn("/devices/#", 2000);
        assertTrue(marker("AHU$2d1") == null, "no mix-in added");
    }
}
