/*
 * Management interface that Repo implements. Configuration values appear as getter/setter pairs,
 * and the repository operations return a text report. setHashDepth returns a String instead of
 * void, so standard MBean introspection treats it as an operation, and HashDepth is a read-only
 * attribute.
 */
package com.dalvelia.web.repo.service;

public interface RepoMBean {

    String getHostURL();

    void setHostURL(String url);

    String getBackupLocation();

    void setBackupLocation(String backupLocation);

    String getBackupTiming();

    void setBackupTiming(String timing);

    Integer getActivationGracePeriod();

    void setActivationGracePeriod(Integer grace);

    Integer getExpireGracePeriod();

    void setExpireGracePeriod(Integer grace);

    String getCleanupTiming();

    void setCleanupTiming(String timing);

    String resetPreviews() throws Exception;

    String backupSessions() throws Exception;

    String restoreSessions() throws Exception;

    String cleanupOutdatedSessions() throws Exception;

    Integer getHashDepth() throws Exception;

    String setHashDepth(Integer depth) throws Exception;

    String setSessionNeverExpire(String session) throws Exception;

    String setSessionExpired(String session) throws Exception;

    String getProgress();
    
    public String progress();
    
    public String convertSessions();

}
