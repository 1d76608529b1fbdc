/*
 * A volatile flag, so a change made by the host's thread is seen at once by the threads that read
 * config.
 */
package kd.bos.orm.datasync.agent;

/**
 * Whether the host is running an upgrade; the host sets it, and meanwhile DataSyncConfigCache
 * serves the config that it has.
 */
public class UpgraderStatus {

    public static final UpgraderStatus status = new UpgraderStatus();

    private volatile boolean upgradering;

    public boolean isUpgradering() {
        return upgradering;
    }

    public void setUpgradering(boolean upgradering) {
        this.upgradering = upgradering;
    }
}
