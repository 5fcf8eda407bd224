/*
 * Writes a value to a proxy control point through its set action after checking that the owning
 * Niagara station is reachable. The station is found by climbing the point's parents, then pinged
 * and waited on while down or faulty, and leased before the point itself. Any failure is logged to
 * the MQTT logger and yields false.
 */
package com.garmetec.mqttGateway.util;

import com.tridium.nd.BNiagaraStation;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.driver.BDevice;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BValue;

public class ProxyPointSet {

	/**
	 * Up to 10 ping-and-sleep rounds of 1500 ms, so a down station gets about 15 seconds, plus one
	 * more 1.5-second ping after the loop.
	 */
	private static final int RETRY_COUNT = 10;
	private static final int SLEEP_TIME = 1500;

	public boolean changeProxyPointValue(BControlPoint point, BValue value) {
		boolean isValid = false;
		try {
			BNiagaraStation deviceFromProxyPoint = getDeviceFromProxyPoint(point);
			if (deviceFromProxyPoint != null) {				
				// check if device is down, faulty or unhealthy.
				int retry = 0;
				while (deviceFromProxyPoint.isDown() ||
						deviceFromProxyPoint.isFault() ||
							deviceFromProxyPoint.getHealth().getDown()) {
					if (retry == RETRY_COUNT ) {
						break;
					}
					deviceFromProxyPoint.ping();					
					Thread.sleep(SLEEP_TIME);
					retry++;
				}
				
				if (deviceFromProxyPoint instanceof BNiagaraStation) {
					deviceFromProxyPoint.ping();					
					Thread.sleep(SLEEP_TIME);
				}

				if (deviceFromProxyPoint.isDown() ||
						deviceFromProxyPoint.isFault() ||
							deviceFromProxyPoint.getHealth().getDown()) {
					String message = "The Device [" + deviceFromProxyPoint.getSlotPath() + "] is in the fault "
							+ "or down state due to" + deviceFromProxyPoint.getHealth().getLastFailCause();
					logger.severe(message);
				} else {
					if(!deviceFromProxyPoint.isSubscribed()) {
						deviceFromProxyPoint.lease();		
					}
					
					Action act;
					if (point.getAction("set") != null) {
						act = point.getAction("set");
					} else {
						point.lease();
						act = point.getAction("set");
					}
					
					if (act != null) {
						point.invoke(act, value, null);
						isValid = true;
					} else {
						logger.severe("Unable to find the set action for proxy point [" + point.getSlotPath() + "]");						
					}
				}

			} else {
				logger.severe("Unable to find the niagara station for proxy point [" + point.getSlotPath() + "]");
			}

		} catch (InterruptedException ex) {
			// Restores the interrupt flag so callers can see it; the method then returns false.
			Thread.currentThread().interrupt();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error while invoking the action for Supervisor model", ex);
			ex.printStackTrace();
		}
		return isValid;
	}
	
	/**
	 * Recursive walk up the parents; returns the argument itself if it is a BNiagaraStation, else
	 * the first one above it, or null once the chain runs out.
	 */
	public static BNiagaraStation getDeviceFromProxyPoint(BComplex value) {
		if (value != null) {
			if (value instanceof BNiagaraStation) {
				return ((BNiagaraStation) value);
			} else {
				return getDeviceFromProxyPoint(value.getParent());
			}
		} else {
			return null;
		}
	}
	
	public static final Logger logger = Logger.getLogger("MQTT");
}
