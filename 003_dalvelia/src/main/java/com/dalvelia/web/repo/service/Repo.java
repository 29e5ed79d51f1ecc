/*
 * Exposes repository maintenance as a JMX bean that is also a JAXB root element, so its annotated
 * setters carry the persisted settings. Most settings are plain fields, but the two timing setters
 * only keep a new value once TimerSetup accepts it and installs a listener bound to this bean.
 * Long operations are handed to one shared LongRunningJob, each with the next feedback object
 * taken from it, and getProgress and progress read that job's feedback. start restores persisted
 * state and stop stores it, and two flags guard the hash-depth members around that lifecycle.
 */
package com.dalvelia.web.repo.service;

import com.dalvelia.web.common.MBeanPersistence;
import com.dalvelia.web.common.TimerSetup;
import com.dalvelia.web.common.jmxwrapper.JMXBean;
import com.dalvelia.web.common.jmxwrapper.JMXBeanAttribute;
import com.dalvelia.web.common.jmxwrapper.JMXBeanOperation;
import com.dalvelia.web.common.jmxwrapper.JMXBeanParameter;
import com.dalvelia.web.common.jmxwrapper.JMXBeanWrapper;
import com.dalvelia.web.repo.service.internal.BackupListener;
import com.dalvelia.web.repo.service.internal.CleanupListener;
import com.dalvelia.web.repo.service.internal.Convert;
import com.dalvelia.web.repo.service.internal.LongRunningJob;
import com.dalvelia.web.repo.service.internal.SessionBackup;
import com.dalvelia.web.repo.service.internal.SessionCleanup;
import com.dalvelia.web.repo.service.internal.SessionExpire;
import com.dalvelia.web.repo.service.internal.SessionHashDepth;
import com.dalvelia.web.repo.service.internal.SessionPreview;
import com.dalvelia.web.repo.service.internal.SessionRestore;

import javax.management.IntrospectionException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * MBean providing support for various repository jobs.
 */
@JMXBean(description="Repository tools for DALVELIA service", sorted=true)
@XmlRootElement
public class Repo extends JMXBeanWrapper implements RepoMBean {
    
    // The parameters
    protected String  hostURL         = "http://localhost:8080";
    /**
     * Passed unchanged to the backup, restore and cleanup jobs, which decide how "" or "none" are
     * treated.
     */
    protected String  backupLocation  = "";
    /**
     * Changed only through setBackupTiming. The initial value is never handed to TimerSetup, so no
     * backup timer exists until that setter succeeds.
     */
    protected String  backupTiming    = "1:00, 0";
    /**
     * Days, passed unchanged to SessionCleanup together with graceExpire.
     */
    protected Integer graceActivation = 30;
    protected Integer graceExpire     = 30;
    protected String  cleanupTiming   = "3:00, 0";
    
    // Current status
    protected LongRunningJob currentJob = new LongRunningJob();
    /**
     * Once set by stop, getHashDepth returns -1 without contacting the server.
     */
    private boolean isStopping;
    /**
     * Set only after restore finishes; until then setHashDepth returns null and starts nothing.
     */
    private boolean isStarted;

    /**
     * Create this MBean.
     */
    public Repo() throws IntrospectionException, SecurityException {
        // Hands this instance to the wrapper, which exposes its annotated attributes and
        // operations.
        create(this);
    }
    
    /**
     * Start the service and load the persisted state.
     */
    @JMXBeanOperation(description="Internal method.")
    public void start() throws Exception {
        // Restore runs while isStarted is still false, so setHashDepth is refused until it
        // completes.
        MBeanPersistence.restore(this);
        isStarted = true;
    }
    
    /**
     * Stop the service and persist the current state.
     */
    @JMXBeanOperation(description="Internal method.")
    public void stop() throws Exception {
        // The flag is raised before storing, so any getHashDepth call from here on returns -1.
        isStopping = true;
        MBeanPersistence.store(this);
    }
    
    //=== Server URL ===

    @Override
    @JMXBeanAttribute(name="ServerURL", description="Server URL to access the config.")
    public String getHostURL() {
        return hostURL;
    }

    @Override
    @JMXBeanAttribute(name="ServerURL")
    @XmlElement
    public void setHostURL(String url) {
        // Not validated. Each operation builds its worker from hostURL when it is called, so a
        // change only affects later calls.
        hostURL = url;
    }

    //=== Backup setup ===

    @Override
    @JMXBeanAttribute(name="BackupLocation", description="The file system location of the session backup as " +
            "absolute path. " +
            "If set to \"none\" the backup is deactivated, but sessions will be cleaned up. " +
            "If left blank (\"\") no backup will be performed and no cleanup is done.")
    public String getBackupLocation() {
        return backupLocation;
    }

    @Override
    @JMXBeanAttribute(name="BackupLocation")
    @XmlElement
    public void setBackupLocation(String backupLocation) {
        this.backupLocation = backupLocation;
    }

    @Override
    @JMXBeanAttribute(name="BackupTiming", description="Specifies the time for backup: \"hh:mm, interval\" " +
            " Where interval can be: minutely, hourly, daily, 2days, 3days, weekly, or an integer specifying the interval in " +
            "seconds. " +
            "If the interval is 0 the timer is disabled (default). " +
            "Example: \"3:00, 3days\" means every third day the backup process starts at 3 o'clock in the morning.")
    public String getBackupTiming() {
        return backupTiming;
    }
    
    @Override
    @JMXBeanAttribute(name="BackupTiming")
    @XmlElement
    public void setBackupTiming(String timing) {
        // If TimerSetup returns false, the previous string is kept. A rejected timing value
        // therefore leaves the attribute as it was.
        if (TimerSetup.setupTimer("BackupTimer", "Backup", timing, new BackupListener(this))) {            
            backupTiming = timing;
        }
    }

    //=== Cleanup setup ===
    
    @Override
    @JMXBeanAttribute(name="ActivationGracePeriod", description=
            "The number of days uploaded data are kept on the server if no activation occures.")
    public Integer getActivationGracePeriod() {
        return graceActivation;
    }
    
    @Override
    @JMXBeanAttribute(name="ActivationGracePeriod")
    @XmlElement
    public void setActivationGracePeriod(Integer grace) {
        // No range or null check; the value reaches SessionCleanup as given.
        graceActivation = grace;
    }
    
    @Override
    @JMXBeanAttribute(name="ExpireGracePeriod", description=
            "The number of days an expired session remains available for another activation.")
    public Integer getExpireGracePeriod() {
        return graceExpire;
    }
    
    @Override
    @JMXBeanAttribute(name="ExpireGracePeriod")
    @XmlElement
    public void setExpireGracePeriod(Integer grace) {
        // Read by cleanupOutdatedSessions when it builds the cleanup job; no checks here.
        graceExpire = grace;
    }

    @Override
    @JMXBeanAttribute(name="CleanupTiming", description="Specifies the time for cleanup: \"hh:mm, interval\" " +
            " Where interval can be: minutely, hourly, daily, 2days, 3days, weekly, or an integer specifying the interval in " +
            "seconds. " +
            "If the interval is 0 the timer is disabled (default). " +
            "Example: \"3:00, 3days\" means every third day the backup process starts at 3 o'clock in the morning.")
    public String getCleanupTiming() {
        return cleanupTiming;
    }

    @Override
    @JMXBeanAttribute(name="CleanupTiming")
    @XmlElement
    public void setCleanupTiming(String timing) {
        // Works like setBackupTiming, but uses a separate timer name and a CleanupListener.
        if (TimerSetup.setupTimer("CleanupTimer", "Cleanup", timing, new CleanupListener(this))) {            
            cleanupTiming = timing;
        }
    }

    //=== Hanging protocol preview operation ===

    @Override
    @JMXBeanOperation(description = "Reset all hanging protocol previews.")
    public String resetPreviews() throws Exception {
        // Runs synchronously: the preview reset writes its report into msg, and the text is
        // returned only after it finishes.
        StringBuilder msg = new StringBuilder();
        new SessionPreview(hostURL).resetPreviews(msg);
        return msg.toString();
    }
    
    
    //=== Backup operation ===

    @Override
    @JMXBeanOperation(description = "Incremental backup of current sessions.")
    public String backupSessions() throws Exception {
        // The location string is captured when the job is built, so changing backupLocation later
        // does not redirect a job that was already created.
        return currentJob.setRunnable(new SessionBackup(hostURL, backupLocation, 
                currentJob.getNextFeedback()));
    }

    @Override
    @JMXBeanOperation(description = "Recovery of valid sessions.")
    public String restoreSessions() throws Exception {
        // Reads from the same backupLocation that backupSessions writes to.
        return currentJob.setRunnable(new SessionRestore(hostURL, backupLocation, 
                currentJob.getNextFeedback()));
    }

    
    //=== Cleanup operation ===

    @Override
    @JMXBeanOperation(description = "Cleanup outdated sessions.")
    public String cleanupOutdatedSessions() throws Exception {
        // Both grace periods are captured at call time, like the location and the URL.
        return currentJob.setRunnable(new SessionCleanup(hostURL, backupLocation, graceActivation, graceExpire,
                currentJob.getNextFeedback()));
    }

    @Override
    @JMXBeanOperation(description = "Feedback on currently running jobs.")
    public String getProgress() {
        // Once no task is running, the fixed message is returned and the last job's feedback is
        // not shown.
        if (currentJob.isTaskRunning()) {
            return currentJob.getFeedback().toString();
        }
        return "Currently no jobs in progress.\n\nSUCCESS.";
    }
    
    @Override
    @JMXBeanOperation(description = "Internal method.")
    public String progress() {
        // Unlike getProgress, this returns the feedback content whether or not a task is running.
        return currentJob.getFeedback().getInnerContent();
    }
    
    //=== Convert operation ===
    
    @Override
    @JMXBeanOperation(description = "Convert all session information to the latest version.")
    public String convertSessions() {
        StringBuilder msg = new StringBuilder();
        // Runs synchronously like resetPreviews, with the report collected in msg.
        new Convert(hostURL).doConvert(msg);
        return msg.toString();
    }
    
    

    //=== Hash depth operation
    
    @Override
    @JMXBeanAttribute(name="HashDepth", description="The depth for hashing codes in the repository. " +
            "The value defines the number of characters to be used for subfolder creation. " +
            "This is the currently applied hash depth.")
    public Integer getHashDepth() throws Exception {
        // -1 means unavailable during stop, not a real depth. Otherwise the depth is queried from
        // the server on every read.
        if (isStopping) return -1;
        return new Integer(SessionHashDepth.getDepth(hostURL));
    }
    
    @Override
    @JMXBeanOperation(description="Apply a new hash depth (0 = disable hashing). " +
                "The repository will be converted uppon this operation.")
    public String setHashDepth(@JMXBeanParameter(name="depth", description="Number of characters used for hashing.") Integer depth) 
        throws Exception 
    {
        // Returns null rather than a report when called before start has completed.
        if (!isStarted) return null;
        return currentJob.setRunnable(new SessionHashDepth(hostURL, depth, currentJob.getNextFeedback()));
    }

    //=== Expire / never expire operation ===
    
    @Override
    @JMXBeanOperation(description="Sets the given session to never expire.")
    public String setSessionNeverExpire(@JMXBeanParameter(name="session", description="The session id.") String session) 
        throws Exception 
    {
        // false selects never-expire; setSessionExpired passes true for the same job type.
        return currentJob.setRunnable(new SessionExpire(hostURL, session, false, currentJob.getNextFeedback()));
    }

    @Override
    @JMXBeanOperation(description="Sets the given session to expire immediately.")
    public String setSessionExpired(@JMXBeanParameter(name="session", description="The session id.") String session) 
        throws Exception 
    {
        return currentJob.setRunnable(new SessionExpire(hostURL, session, true, currentJob.getNextFeedback()));
    }

    
    @Override
    public String toString() {
        // A fixed name, independent of any settings.
        return "Repo";
    }
}
