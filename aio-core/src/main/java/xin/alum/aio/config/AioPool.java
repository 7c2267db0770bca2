package xin.alum.aio.config;

import lombok.Data;

@Data
public class AioPool {

    /**
     * Connection parent execution threads
     */
    private int parent = 0;

    /**
     * Connection child (handler) execution threads
     */
    private int child = 0;

}
