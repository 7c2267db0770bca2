/*
 * Events with an Object payload, tagged as a push message instead of a reply.
 */
package xin.alum.aio.model;

import xin.alum.aio.constant.AioConstant;

/**
 * <p>
 * 推送消息，集群中走推送队列
 * </p>
 */
public class Notice extends Events<Object> {

	@Override
	public int getTag() {
		return AioConstant.DATA_TYPE_MESSAGE;
	}
}
