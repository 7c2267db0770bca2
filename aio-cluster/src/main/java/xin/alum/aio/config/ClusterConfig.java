/*
 * Spring configuration that exposes the injected cluster properties through Lombok-generated
 * accessors.
 */
package xin.alum.aio.config;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;

import xin.alum.aio.groups.ClusterProperties;

@Configuration
@Data
public class ClusterConfig {
    @Autowired
    private ClusterProperties clusterProperties;
}
