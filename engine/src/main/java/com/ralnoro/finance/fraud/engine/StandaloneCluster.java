/*
 * Single-host cluster on localhost that never elects, always reports itself as leader, declares
 * itself PRIMARY on start, and ignores redeploy and shutdown requests.
 */
package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.sas.DeploymentId;

public class StandaloneCluster extends Cluster {
	public StandaloneCluster() {
		setHosts("localhost");
	}

	@Override
	public void elect() {}

	@Override
	public Cluster.Member getLeader() {
		return self;
	}

	@Override
	public void start() {
		notifyListenersRoleChanged(Cluster.Role.PRIMARY, self);
	}

	@Override
	public void sendRedeploySAS(DeploymentId deploymentId) {}

	@Override
	public void shutdown() {}
}
