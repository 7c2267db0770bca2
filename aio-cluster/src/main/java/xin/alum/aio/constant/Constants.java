/*
 * Channel names shared by cluster publishers and listeners, plus a device-token key format.
 */
package xin.alum.aio.constant;

public interface Constants {
    String PUSH_MESSAGE_INNER_QUEUE = "xin.alum.aio.push";
    String BIND_MESSAGE_INNER_QUEUE = "xin.alum.aio.bind";
    String EVENT_MESSAGE_INNER_QUEUE = "xin.alum.aio.events";

    String APNS_DEVICE_TOKEN =  "APNS_OPEN_%s";
}
