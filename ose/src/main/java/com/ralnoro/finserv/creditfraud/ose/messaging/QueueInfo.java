/*
 * Groups the state kept for one opened MQ queue: its name, optional remote target, MQQueue handle,
 * type, open options and get and put options. toString renders all of it as one diagnostic line.
 * The fields are package-private with no setters, so they are assigned directly within the
 * package.
 */
package com.ralnoro.finserv.creditfraud.ose.messaging;

import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;

class QueueInfo {

    String _queueName; // any value
    String _remoteQueueMgr; // might be null
    String _remoteQueueName; // might be null
    MQQueue _queue;
    int _queueType;
    /**
     * Another QueueInfo this one is based on; toString prints only its name, so chained entries do
     * not recurse.
     */
    QueueInfo _baseQueue;
    int _openOptions;
    MQGetMessageOptions _gmo;
    MQPutMessageOptions _pmo;


    /**
     * Null names, remote fields and option objects are skipped; numeric fields print as raw
     * integer values.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (_queueName != null) sb.append(_queueName);
        sb.append(" QType:");
        sb.append(_queueType);
        if (_remoteQueueMgr != null) {
            sb.append(" RemoteQMgr:");
            sb.append(_remoteQueueMgr);
        }
        if (_remoteQueueName != null) {
            sb.append(" RemoteQName:");
            sb.append(_remoteQueueName);
        }
        sb.append(" OpenOpts:");
        sb.append(_openOptions);

        if (_gmo != null) {
            sb.append(" GMO:");
            sb.append(" match=");
            sb.append(_gmo.matchOptions);
            sb.append(" gstat=");
            sb.append(_gmo.groupStatus);
            sb.append(" opt=");
            sb.append(_gmo.options);
            sb.append(" resolvQ=");
            sb.append(_gmo.resolvedQueueName);
            sb.append(" len=");
            sb.append(_gmo.returnedLength);
            sb.append(" seg=");
            sb.append(_gmo.segmentation);
            sb.append(" segStatus=");
            sb.append(_gmo.segmentStatus);
            sb.append(" wait=");
            sb.append(_gmo.waitInterval);
        }

        // The first opt= label in the put options carries contextReferenceHandle and the second
        // carries the options value.
        if (_pmo != null) {
            sb.append(" PMO:");
            sb.append(" opt=");
            sb.append(_pmo.contextReferenceHandle);
            sb.append(" invalidDests=");
            sb.append(_pmo.invalidDestCount);
            sb.append(" knownDests=");
            sb.append(_pmo.knownDestCount);
            sb.append(" opt=");
            sb.append(_pmo.options);
            sb.append(" recflds=");
            sb.append(_pmo.recordFields);
            sb.append(" resolvQMgr=");
            sb.append(_pmo.resolvedQueueManagerName);
            sb.append(" resolvQ=");
            sb.append(_pmo.resolvedQueueName);

        }
        if (_baseQueue != null) {
            sb.append(" BaseQueue:");
            sb.append(_baseQueue._queueName);
        }
        return sb.toString();
    }

}
