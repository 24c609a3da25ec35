package ericsson.ein.ss7.commonparts.util;

/*
 * <p>Description: EinSs7CommandThread is a Thread which process EinSs7Commands
 * in a FIFO way. The Commands are executed from the Thread itself in the
 * run() method. If the thread is not explicitly stoped it will stay alive.
 * Any of the EinSs7Command objects which are stored and not yet executed
 * may be cleared by calling the method clearCommands().</p>
 */

public class EinSs7CommandThread implements Runnable
{
    /**
     * Default number of command objects which can be stored at a time.
     */
    private static final int DEFAULT_NUMBER_OF_COMMANDS = 10;

    /**
     * Thread group that hands uncaught exceptions to handleException, whose body is empty, so they
     * are dropped.
     */
    public static class EinSs7CommandThreadGroup extends ThreadGroup
    {
        public EinSs7CommandThreadGroup( String threadName )
        {
            super( threadName );
        }

        public void uncaughtException( Thread t, Throwable e )
        {
            handleException( t, e );
        }
    }

    /**
     * Constructs a EinSs7CommandThread with DEFAULT_NUMBER_OF_COMMANDS
     * @param name The name of the EinSs7CommandThread.
     */
    public EinSs7CommandThread( String name )
    {
        this( name, DEFAULT_NUMBER_OF_COMMANDS );
    }

    /**
     * @param name The name of the EinSs7CommandThread.
     * @param numOfCommands Suggested number of commands which
     * will be stored at the same time.
     */
    public EinSs7CommandThread( String name, int numOfCommands )
    {
        m_name = name;
        m_commandQueue = new ObjectQueue( numOfCommands );
    }

    /**
     * Constructs a EinSs7CommandThread with DEFAULT_NUMBER_OF_COMMANDS
     * @param name The name of the EinSs7CommandThread.
     * @param groupOfThreads EinSs7CommandThreadGroup where this Thread will belong.
     */
    public EinSs7CommandThread( String name,
                                EinSs7CommandThreadGroup groupOfThreads )
    {
        this( name, DEFAULT_NUMBER_OF_COMMANDS );
        m_tg = groupOfThreads;
    }

    /**
     * @param name The name of the EinSs7CommandThread.
     * @param numOfCommands Suggested number of commands which
     * will be stored at the same time.
     * @param groupOfThreads EinSs7CommandThreadGroup where this Thread will belong.
     */
    public EinSs7CommandThread( String name, int numOfCommands,
                                EinSs7CommandThreadGroup groupOfThreads )
    {
        m_name = name;
        m_tg = groupOfThreads;
        m_commandQueue = new ObjectQueue( numOfCommands );
    }

    /**
     * Starts the Thread.
     */
    synchronized public void start()
    {
        // Without a group, the new thread joins the calling thread's group, as Thread's
        // constructor does.
        if ( m_tg != null )
        {
            m_thread = new Thread( m_tg, this, m_name );
        }
        else
        {
            m_thread = new Thread( this, m_name );
        }
        // Daemon thread, so a running command thread does not keep the JVM alive.
        m_thread.setDaemon( true );
        // Resetting m_cleared lets storeCommand accept commands again after clearCommands.
        m_cleared = false;
        m_stopped = false;
        m_thread.start();
    }

    /**
     * Stops the Thread. This thread will not wait for other
     * commands (besides the executing one) any longer.
     * If the thread is currently runnning it can create new
     * Stored Commands until it has finished. No new 
     * EinSs7CommandThread shall be started with
     * the same reference to it's Commands!!!
     */
    public void stop()
    {
        // Setting m_thread to null is what ends run's loop, but run still drains any queued
        // commands before it exits.
        if ( !m_stopped )
        {
            // Called from inside a command, so the thread is busy and needs no wake-up command.
            if ( Thread.currentThread() == m_thread )
            {
                m_thread = null;
            }
            else
            {
                m_thread = null;

                // Wake up the thread by putting a final command
                // in the queue at once (the thread may be
                // currently waiting for a command)
                if ( !isStorageFull() )
                {
                    m_commandQueue.enqueue( m_dummyCommand );
                }
            }
            m_stopped = true;
        }
    }

    /**
     * Clear all EinSs7Commands which are currently stored
     * for execution.
     */
    public void clearCommands()
    {
        // Set first, so that run dequeues the remaining commands without executing them and
        // storeCommand drops new ones.
        m_cleared = true;
        // With no thread running, one is started and stopped at once so that it drains the queue
        // without executing anything.
        if ( m_thread == null )
        {
            start();
            stop();
        }
        else
        {
            stop();
        }
        // A full queue got no dummy command from stop, so one entry is removed here and waiters on
        // this object are notified.
        if ( isStorageFull() )
        {
            m_commandQueue.dequeue();

            // The thread is still waiting for at least one command
            // to run even if explicitly stop is recently called.
            synchronized ( this )
            {
                try
                {
                    this.notify();
                }
                catch ( Exception e )
                {}
            }
        }
    }

    /**
     * Stores a EinSs7Command for execution, unless the commands
     * have been cleared.
     */
    synchronized public void storeCommand( EinSs7Command command )
    {
        // After clearCommands, commands are dropped silently until start is called again.
        if ( !m_cleared )
        {
            m_commandQueue.enqueue( command );
        }
    }

    /**
     * Returns true if this EinSs7CommandThread cannot store any more
     * Commands.
     * @return True if this EinSs7CommandThread cannot store any more Commands.
     */
    public boolean isStorageFull()
    {
        return m_commandQueue.isFull();
    }

    /**
     * Returns true if this EinSs7CommandThread have
     * no Commands to execute.
     * @return True if this EinSs7CommandThread have no Command to execute.
     */
    public boolean isStorageEmpty()
    {
        return m_commandQueue.isEmpty();
    }

    /**
     * Returns true if the callig thread is this EinSs7CommandThread a.k.a Thread.run()
     * @return True if Thread.currentThread is this EinSs7CommandThread
     */
    synchronized public boolean isCommandThread()
    {
        return m_thread == Thread.currentThread();
    }

    /**
     * Implements the Runnable run interface
     */
    public void run()
    {
        EinSs7Command command;
        // Compared with m_thread on each pass; stop or a later start replaces m_thread, and this
        // loop then only drains the queue.
        Thread currentThread = Thread.currentThread();

        while ( ( m_thread == currentThread )
                || ( !m_commandQueue.isEmpty() ) )
        {
            command = ( EinSs7Command ) ( m_commandQueue.dequeue() );
            if ( !m_cleared )
            {
                try
                {

                    command.execute();

                }
                catch ( RuntimeException e )
                {
                    System.err
                            .println( "Fatal programming error during EinSs7Command"
                                    + " execution! Next command will be executed." );
                    e.printStackTrace();
                }
            }
        }// end while
    }

    /**
     * Returns a String representation of the object.
     * @return String representation of the object.
     */
    public final String toString()
    {
        return " CommandThread_" + m_commandQueue.toString();
    }

    private boolean m_stopped = false;
    private volatile Thread m_thread;
    private final ObjectQueue m_commandQueue;
    private final String m_name;
    private boolean m_cleared = false;
    private EinSs7CommandThreadGroup m_tg;

    /**
     * Empty command that stop queues only so that run gets past a waiting dequeue and sees
     * m_thread set to null.
     */
    private final EinSs7Command m_dummyCommand = new EinSs7Command()
    {
        public void execute()
        {}
    };

    private static void handleException( Thread thread, Throwable e )
    {
    }
}
