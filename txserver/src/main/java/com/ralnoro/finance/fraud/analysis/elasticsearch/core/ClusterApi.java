package com.ralnoro.finance.fraud.analysis.elasticsearch.core;

import java.io.IOException;

import org.springframework.lang.Nullable;

public interface ClusterApi {

    /**
     * Ping the remote cluster if its up
     * @return
     * @throws IOException
     */
    boolean ping() throws IOException;

    /**
     * return the raw string form of the cluster info (json)
     * @return
     * @throws IOException
     */
    String info() throws IOException;

    /**
     * return the info summary
     * @return
     * @throws IOException
     */
    InfoSummary infoSummary() throws IOException;

    /**
     * wait for cluster to attain certain status
     * @param status
     * @param timeout
     * @param indices
     * @return
     * @throws IOException
     */
    boolean waitForCluster(HealthStatus status, String timeout, @Nullable String... indices) throws IOException;


    /**
     * A read-only view of the node and cluster identity reported by the info call.
     */
    interface InfoSummary {

        String getClusterName();
        String getClusterUuid();
        String getNodeName();
        String getVersion();
    }


    /**
     * The constant order is not severity order, so don't rely on ordinal.
     */
    enum HealthStatus {GREEN, RED, YELLOW}
}
