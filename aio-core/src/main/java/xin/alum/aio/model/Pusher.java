/*
 * Pairs a recipient key with data; the annotation on data writes its concrete class into the JSON
 * so Jackson can rebuild it.
 */
package xin.alum.aio.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <p>
 * 集群消息：接收者(会话组key)与数据
 * </p>
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Pusher<T> {

	private String recipient;

	@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.WRAPPER_ARRAY)
	private T data;
}
