package com.ralnoro.finserv.creditfraud.rules.web.model;

/**
 * The deployment request posted from the console deployment page: which rules to deploy
 * (the deployable target) and the multi-org node (tenant) key.
 */
public class Deployment {

    private String deployableTarget;
    private String multiOrgNodeKey;

    public String getDeployableTarget() {
        return deployableTarget;
    }

    public void setDeployableTarget(String deployableTarget) {
        this.deployableTarget = deployableTarget;
    }

    public String getMultiOrgNodeKey() {
        return multiOrgNodeKey;
    }

    public void setMultiOrgNodeKey(String multiOrgNodeKey) {
        this.multiOrgNodeKey = multiOrgNodeKey;
    }
}
