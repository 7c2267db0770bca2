/*
 * Declares a push of a notice to one device identified by its token.
 */
package xin.alum.aio.apns;

import xin.alum.aio.model.Notice;

public interface APNsService {
    void push(Notice notice, String deviceToken);
}
