/*
 * Stores sale events, tracking records, named metadata values and queued emails in a file-based
 * HSQLDB database through one shared Hibernate session factory. initialize builds the factory once
 * from the Hibernate configuration plus a connection URL taken from system properties, then probes
 * the connection with checkAccess. If the probe fails, the factory is reset to null so a later
 * call tries again. getSessionFactory initializes on demand, so callers need not call initialize
 * first. Each query or write opens its own short-lived session, writes run inside a committed
 * transaction, and failures are rethrown as UnexpectedError.
 */
package xy.phoyo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.classic.Session;

import xy.phoyo.error.UnexpectedError;
import xy.phoyo.translation.T;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.TextUtils;

public class TheDatabase
{
    /**
     * Null until initialize succeeds; set back to null when the access probe after building it
     * fails.
     */
    private static SessionFactory SESSION_FACTORY;

    /**
     * Persisted record of one completed or aborted sale; the no-argument constructor and
     * getter/setter pairs let Hibernate create and fill instances when loading rows.
     */
    public static class Event implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public enum Kind
        {
            COMPLETED_SALE,
            ABORTED_SALE
        }

        public Event()
        {
        }

        /**
         * The id is not set here and stays at its default of 0 in this constructor.
         */
        public Event(Kind kind, Date dateTime, String value)
        {
            this.kind = kind;
            this.dateTime = dateTime;
            this.value = value;
        }

        private long id;
        private Kind kind;
        private Date dateTime;
        private String value;

        public long getId()
        {
            return this.id;
        }
        public void setId(long id)
        {
            this.id = id;
        }

        public Kind getKind()
        {
            return this.kind;
        }
        public void setKind(Kind kind)
        {
            this.kind = kind;
        }

        public Date getDateTime()
        {
            return this.dateTime;
        }
        public void setDateTime(Date dateTime)
        {
            this.dateTime = dateTime;
        }

        public String getValue()
        {
            return this.value;
        }
        public void setValue(String value)
        {
            this.value = value;
        }

        @Override
        public String toString()
        {
            // Produces "formatted date - translated kind label: value priceUnit"; a kind that is
            // neither constant, including null, throws UnexpectedError instead of printing a
            // label.
            StringBuilder result = new StringBuilder();

            result.append(TextUtils.getDefaultDateFormat().format(this.dateTime) + " - ");

            if (this.kind == Kind.COMPLETED_SALE)
            {
                result.append(T.to("Completed session"));
            }
            else if (this.kind == Kind.ABORTED_SALE)
            {
                result.append(T.to("Aborted session"));
            }
            else
            {
                throw new UnexpectedError();
            }

            result.append(": " + value + " " + TheConfiguration.PaymentConfiguration.priceUnit);

            return result.toString();
        }
    }

    /**
     * Synchronized so that concurrent first callers build only one factory; any call after a
     * successful build returns at the early check.
     */
    public static synchronized void initialize()
    {
        // Already initialized ?
        if (SESSION_FACTORY != null)
        {
            return;
        }

        Log.info("Initializing the database");

        try
        {
            Configuration configuration = new Configuration();
            // Loads the standard Hibernate configuration first, so the connection URL set next
            // overrides whatever URL that configuration holds.
            configuration.configure();
            // The file path comes from the system property named after this class plus
            // ".alternateFilePath", falling back to TheConstants.databaseFilePath; shutdown=true
            // closes the database when its last connection closes, and write_delay=false writes
            // each change to disk at once.
            configuration.setProperty("hibernate.connection.url", "jdbc:hsqldb:file:" +
                    System.getProperty(TheDatabase.class.getName() + ".alternateFilePath",TheConstants.databaseFilePath) +
                    ";shutdown=true;hsqldb.write_delay=false;" + System.getProperty(TheDatabase.class.getName() + ".connectionStringSuffix"));
            SESSION_FACTORY = configuration.buildSessionFactory();
        }
        catch (Exception e)
        {
            throw new UnexpectedError(e);
        }

        try
        {
            // Runs after SESSION_FACTORY is assigned, so getSessionFactory inside checkAccess
            // returns this factory instead of re-entering initialize.
            checkAccess();
        }
        catch (Exception e)
        {
            // Clearing the field makes the next getSessionFactory call rebuild and re-probe rather
            // than reuse a factory that could not connect.
            SESSION_FACTORY = null;
            throw new UnexpectedError("Failed to access the database: " + e.toString(),e);
        }
    }

    public static synchronized void shutdown()
    {
        // Already closed or not initialized ?
        if (SESSION_FACTORY == null)
        {
            return;
        }

        SESSION_FACTORY.close();
    }

    /**
     * Probes connectivity by opening a session and rolling back an empty transaction. It makes up
     * to databaseAccessRetryPeriodSeconds attempts, one second apart. For example, with a setting
     * of 3 it tries at i=0, 1 and 2, sleeping after the first two failures and throwing on the
     * third. With a setting of 0 or less the loop body never runs and the method returns without
     * probing.
     */
    public static void checkAccess()
    {
        // one attempt per second during the configured retry period
        int RETRY_COUNT = TheConfiguration.SystemConfiguration.databaseAccessRetryPeriodSeconds;

        for (int i = 0; i < RETRY_COUNT; i++)
        {
            try
            {
                Session session = getSessionFactory().openSession();
                Transaction transaction = session.beginTransaction();
                transaction.rollback();
                session.close();
                break;
            }
            catch (Exception e)
            {
                // Only attempts before the last one sleep; each failure is logged only when
                // verbose logging is on.
                if (i < RETRY_COUNT - 1)
                {
                    MiscUtils.sleepSafely(1000);
                    if (TheConfiguration.LoggingConfiguration.verbose)
                    {
                        Log.error(e);
                        Log.info("Retrying database access");
                    }
                }
                else
                {
                    throw new UnexpectedError(e);
                }
            }
        }
    }

    /**
     * Lazily triggers initialize, which throws UnexpectedError when the database cannot be
     * reached.
     */
    private static SessionFactory getSessionFactory()
    {
        if (SESSION_FACTORY == null)
        {
            initialize();
        }

        return SESSION_FACTORY;
    }

    public static Event[] getEvents()
    {
        try
        {
            Session session = getSessionFactory().openSession();
            // Both kinds are bound as enum values; rows with a null kind do not match either
            // condition and are left out.
            List<?> result = session.createQuery("FROM " + Event.class.getName() + " WHERE kind=:kind1 OR kind=:kind2")
                    .setParameter("kind1", Event.Kind.COMPLETED_SALE)
                    .setParameter("kind2", Event.Kind.ABORTED_SALE).list();
            session.close();

            // The sized typed array yields an Event[] instead of Object[].
            return result.toArray(new Event[result.size()]);
        }
        catch (Exception e)
        {
            throw new UnexpectedError(e.toString(), e);
        }
    }

    /**
     * Returns each distinct stored kind as its enum constant name, such as "COMPLETED_SALE"; a
     * null kind in the table becomes a null entry.
     */
    public static String[] getEventKinds()
    {
        try
        {
            Session session = getSessionFactory().openSession();
            List<?> result = session.createQuery("SELECT DISTINCT kind FROM " + Event.class.getName()).list();
            session.close();

            String[] kinds = new String[result.size()];
            for (int i = 0; i < kinds.length; i++)
            {
                Object kind = result.get(i);
                kinds[i] = (kind == null) ? null : kind.toString();
            }
            return kinds;
        }
        catch (Exception e)
        {
            throw new UnexpectedError(e.toString(), e);
        }
    }

    public static Event[] getEvents(String eventKind)
    {
        try
        {
            Session session = getSessionFactory().openSession();
            // No ORDER BY is given, so the order of the returned events is whatever the database
            // yields.
            List<?> result = session.createQuery("FROM " + Event.class.getName() + " WHERE kind = :eventKind")
                    .setParameter("eventKind",eventKind)
                    .list();
            session.close();

            return result.toArray(new Event[result.size()]);
        }
        catch (Exception e)
        {
            throw new UnexpectedError(e.toString(), e);
        }
    }

    public static Tracking[] getTrackings()
    {
        try
        {
            Session session = getSessionFactory().openSession();
            List<?> result = session.createQuery("FROM " + Tracking.class.getName()).list();
            session.close();

            return result.toArray(new Tracking[result.size()]);
        }
        catch (Exception e)
        {
            throw new UnexpectedError(e.toString(), e);
        }
    }

    public static int getTrackingCount()
    {
        try
        {
            Session session = getSessionFactory().openSession();
            // count(*) yields a single row read through iterate().next(); casting to Number
            // accepts either a Long or an Integer result, and intValue truncates counts above
            // Integer.MAX_VALUE.
            int result = ((Number)session.createQuery("select count(*) FROM " + Tracking.class.getName()).iterate().next()).intValue();
            session.close();

            return result;
        }
        catch (Exception e)
        {
            throw new UnexpectedError(e.toString(), e);
        }
    }

    public static int getEmailQueueSize()
    {
        try
        {
            Session session = getSessionFactory().openSession();
            int result = ((Number)session.createQuery("select count(*) FROM " + EmailQueueItem.class.getName()).iterate().next()).intValue();
            session.close();

            return result;
        }
        catch (Exception e)
        {
            throw new UnexpectedError(e.toString(), e);
        }
    }

    /**
     * Saves inside a transaction, flushing so the insert is sent before commit; the add and remove
     * methods below use the same open, begin, act, flush, commit, close sequence.
     */
    public static void addTracking(Tracking tracking)
    {
        try
        {
            Session session = getSessionFactory().openSession();
            Transaction transaction = session.beginTransaction();
            session.save(tracking);
            session.flush();
            transaction.commit();
            session.close();
        }
        catch (Exception e)
        {
            throw new UnexpectedError(e.toString(), e);
        }
    }

    public static void addEvent(Event ev)
    {
        try
        {
            Session session = getSessionFactory().openSession();
            Transaction transaction = session.beginTransaction();
            session.save(ev);
            session.flush();
            transaction.commit();
            session.close();
        }
        catch (Exception e)
        {
            throw new UnexpectedError(e.toString(), e);
        }
    }

    public static void addEmailQueueItem(EmailQueueItem emailQueuItem)
    {
        try
        {
            Session session = getSessionFactory().openSession();
            Transaction transaction = session.beginTransaction();
            session.save(emailQueuItem);
            session.flush();
            transaction.commit();
            session.close();
        }
        catch (Exception e)
        {
            throw new UnexpectedError(e.toString(), e);
        }
    }

    public static Event[] getLastEvents(int maxCount)
    {
        try
        {
            Session session = getSessionFactory().openSession();
            // Newest first by dateTime, capped at maxCount rows.
            List<?> result = session.createQuery("FROM " + Event.class.getName() + " ORDER BY dateTime DESC").setMaxResults(maxCount).list();
            session.close();

            return result.toArray(new Event[result.size()]);
        }
        catch (Exception e)
        {
            throw new UnexpectedError(e.toString(), e);
        }
    }

    public static EmailQueueItem getFirstEmailQueueItem()
    {
        try
        {
            Session session = getSessionFactory().openSession();
            // With no ORDER BY, the item returned is whichever row the database yields first; an
            // empty queue gives null.
            List<?> result = session.createQuery("FROM " + EmailQueueItem.class.getName()).setFirstResult(0).setMaxResults(1).list();
            session.close();

            if (result.size() == 0)
            {
                return null;
            }
            return (EmailQueueItem)result.get(0);
        }
        catch (Exception e)
        {
            throw new UnexpectedError(e.toString(), e);
        }
    }

    /**
     * Hibernate deletes the row matching the passed object's id, so the argument must carry the id
     * it was loaded with.
     */
    public static void removeTracking(Tracking tracking)
    {
        try
        {
            Session session = getSessionFactory().openSession();
            Transaction transaction = session.beginTransaction();
            session.delete(tracking);
            session.flush();
            transaction.commit();
            session.close();
        }
        catch (Exception e)
        {
            throw new UnexpectedError(e.toString(), e);
        }
    }

    public static void removeEmailQueueItem(EmailQueueItem emailQueuItem)
    {
        try
        {
            Session session = getSessionFactory().openSession();
            Transaction transaction = session.beginTransaction();
            session.delete(emailQueuItem);
            session.flush();
            transaction.commit();
            session.close();
        }
        catch (Exception e)
        {
            throw new UnexpectedError(e.toString(), e);
        }
    }

    /**
     * Persisted tracking entry holding a timestamp, a "used" string and an array of detail
     * strings.
     */
    public static class Tracking implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public Tracking()
        {
        }

        public Tracking(Date dateTime, String used, String[] details)
        {
            this.dateTime = dateTime;
            this.used = used;
            this.details = details;
        }

        private long id;
        private Date dateTime;
        private String used;
        private String[] details;

        public long getId()
        {
            return this.id;
        }
        public void setId(long id)
        {
            this.id = id;
        }
        public Date getDateTime()
        {
            return this.dateTime;
        }
        public void setDateTime(Date dateTime)
        {
            this.dateTime = dateTime;
        }
        public String getUsed()
        {
            return this.used;
        }
        public void setUsed(String used)
        {
            this.used = used;
        }

        public String[] getDetails()
        {
            return this.details;
        }
        public void setDetails(String[] details)
        {
            this.details = details;
        }

        @Override
        public String toString()
        {
            // Uses Date.toString and Arrays.toString, e.g. details {"a","b"} prints as [a, b], and
            // a null array prints as null.
            return "Tracking [dateTime=" + dateTime + ", used=" + used
                    + ", details=" + Arrays.toString(details) + "]";
        }
    }

    /**
     * Name/value pair; addMetaData allows several rows with the same name, while the unique
     * helpers below keep at most one per name.
     */
    public static class MetaData implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public MetaData()
        {
        }

        public MetaData(String name, String value)
        {
            this.name = name;
            this.value = value;
        }

        private long id;
        private String name;
        private String value;

        public long getId()
        {
            return this.id;
        }
        public void setId(long id)
        {
            this.id = id;
        }

        public String getName()
        {
            return this.name;
        }
        public void setName(String name)
        {
            this.name = name;
        }

        public String getValue()
        {
            return this.value;
        }
        public void setValue(String value)
        {
            this.value = value;
        }

        @Override
        public String toString()
        {
            return name + "=" + value;
        }
    }

    public static void addMetaData(MetaData data)
    {
        try
        {
            Session session = getSessionFactory().openSession();
            Transaction transaction = session.beginTransaction();
            session.save(data);
            session.flush();
            transaction.commit();
            session.close();
        }
        catch (Exception e)
        {
            throw new UnexpectedError(e.toString(), e);
        }
    }

    public static void removeMetaData(MetaData data)
    {
        try
        {
            Session session = getSessionFactory().openSession();
            Transaction transaction = session.beginTransaction();
            session.delete(data);
            session.flush();
            transaction.commit();
            session.close();
        }
        catch (Exception e)
        {
            throw new UnexpectedError(e.toString(), e);
        }
    }

    /**
     * Returns every row whose name equals the argument, in unspecified order; no match gives an
     * empty array.
     */
    public static MetaData[] getMetaDatas(String name)
    {
        try
        {
            Session session = getSessionFactory().openSession();
            List<?> result = session.createQuery("FROM " + MetaData.class.getName() + " WHERE name=:name")
                    .setParameter("name", name).list();
            session.close();

            return result.toArray(new MetaData[result.size()]);
        }
        catch (Exception e)
        {
            throw new UnexpectedError(e.toString(), e);
        }
    }

    /**
     * Null when the name is absent; throws UnexpectedError when more than one row has that name.
     */
    public static MetaData getUniqueMetaData(String name)
    {
        MetaData[] result = getMetaDatas(name);
        if (result.length == 0)
        {
            return null;
        }
        if (result.length > 1)
        {
            throw new UnexpectedError("Unexpected number of meta-data '" + name + "' values: " + result.length + ". Expected at most 1 value");
        }

        return result[0];
    }

    /**
     * Replaces any existing value for the same name. It throws through getUniqueMetaData if
     * duplicates already exist. The removal and the insertion each commit in their own separate
     * transaction.
     */
    public static void setUniqueMetaData(MetaData data)
    {
        MetaData lastData = getUniqueMetaData(data.getName());
        if (lastData != null)
        {
            removeMetaData(lastData);
        }
        addMetaData(data);
    }

    /**
     * Queued outgoing email with a recipient address and one attachment given by both path and
     * content bytes; consumers read the head with getFirstEmailQueueItem and delete it with
     * removeEmailQueueItem.
     */
    public static class EmailQueueItem implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public EmailQueueItem()
        {
        }

        public EmailQueueItem(String emailAddress, String attachedFilePath, byte[] attachedFileBytes)
        {
            this.emailAddress = emailAddress;
            this.attachedFilePath = attachedFilePath;
            this.attachedFileBytes = attachedFileBytes;
        }

        private long id;
        private String emailAddress;
        private String attachedFilePath;
        private byte[] attachedFileBytes;

        public long getId()
        {
            return this.id;
        }
        public void setId(long id)
        {
            this.id = id;
        }
        public String getEmailAddress()
        {
            return this.emailAddress;
        }
        public void setEmailAddress(String emailAddress)
        {
            this.emailAddress = emailAddress;
        }
        public String getAttachedFilePath()
        {
            return this.attachedFilePath;
        }
        public void setAttachedFilePath(String attachedFilePath)
        {
            this.attachedFilePath = attachedFilePath;
        }
        public byte[] getAttachedFileBytes()
        {
            return this.attachedFileBytes;
        }
        public void setAttachedFileBytes(byte[] attachedFileBytes)
        {
            this.attachedFileBytes = attachedFileBytes;
        }

        @Override
        public String toString()
        {
            // Reports only the attachment's byte length, not its content.
            return "EmailQueuItem [emailAddress=" + emailAddress
                    + ", attachedFilePath=" + attachedFilePath
                    + ", attachedFileSize=" + attachedFileBytes.length + "]";
        }
    }
}
