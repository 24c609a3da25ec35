package ericsson.ein.ss7.commonparts.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

/**
 * <p>
 * Description: 
 * This class is a graph implementation with a HashTable. The capacity and
 * load factors of the internal tables are configurable.
 * No synchronization is used.
 * </p>
 */

public class EinSs7HashGraph
{
    /**
     * Maps each node to a Hashtable of neighbour to connection. Each connection is stored in both
     * directions, and a node's table is removed once it is empty, so isConnected means the node
     * has at least one neighbour.
     */
    private Hashtable m_matrix; // Adjacency matrix

    /**
     * Maps each node to itself, so getNode returns the instance that was first added for an equal
     * key.
     */
    private Hashtable m_nodes; // Stores the nodes
    
    private int m_capacity; // Capacity of the Hashtables

    private float m_load; // Load factor of the Hashtables
    
    /**
     * Constructs a graph.
     * @param capacity Specifies the capacity of the internal tables.
     * @param load Specifies the load factor of the internal tables.
     */
    public EinSs7HashGraph( int capacity, float load )
    {
        m_capacity = capacity;
        m_load = load;
        
        m_matrix = new Hashtable( m_capacity, m_load );
        m_nodes = new Hashtable( m_capacity, m_load );
    }

    /**
     * Checks if the graph is empty or not (contains no nodes/connections).
     * @return <b>true</b> if the graph is empty; <b>false</b> otherwise.
     */
    public boolean isEmpty()
    {
        return m_nodes.isEmpty();
    }
    
    /**
     * Checks if a node has been added to the graph or not.
     * @param from The node which may have been added previously to the graph.
     * @return <b>true</b> if the node has been added to the graph or false otherwise.
     */
    public boolean isNodeAdded( Object from )
    {
        // Hashtable throws NullPointerException on a null key, here and in every other lookup.
        return m_nodes.get( from ) != null;
    }

    /**
     * Checks if a node has some connections to it (it exist on the matrix).
     * @param from The node which may have some connections to it.
     * @return <b>true</b> if the node has some connections to it, or <b>false</b> otherwise.
     */
    public boolean isConnected( Object from )
    {
        return m_matrix.get( from ) != null;
    }
        
    /**
     * Checks if a node has a connection to another node.
     * @param from Source node.
     * @param to Target node.
     * @return <b>true</b> if <code>from</code> has a connection to <code>to</code>; <b>false</b> otherwise.
     */
    public boolean isConnectedTo( Object from, Object to )
    {
        return getConnection( from, to ) != null;
    }

    /**
     * Gets the connection between two nodes.
     * @param from Source node.
     * @param to Target node.
     * @return A reference to the Object which is the connection previously set, or null.
     */
    public Object getConnection( Object from, Object to )
    {
        Object found = null;

        Hashtable h = (Hashtable)m_matrix.get( from );
        if ( h == null )
        {
            DEBUG_OUT(this, "No connections at all from node: " + from);
            return found;
        }
        DEBUG_OUT(this, h.toString());
        found = h.get( to );
        DEBUG_OUT(this, "Connection to: " + to + ": " + ((found == null) ? "null" : found.toString()));

        return found;
    }
    
    /**
     * Clears all connections for a given node.
     * @param from Source node.
     */
    public void clearConnectionsFor( Object from )
    {
        // Removes the reverse entry from each neighbour's table and drops tables that become
        // empty; the node itself stays in m_nodes.
        for ( Enumeration conn = getNeighbours( from ); conn.hasMoreElements(); )
        {
            Object node = conn.nextElement();
            Hashtable h = (Hashtable)m_matrix.get( node );
            h.remove( from );
            if ( h.isEmpty() )
            {
                m_matrix.remove( node );
            }
        }
        m_matrix.remove( from );
    }

    /**
     * Clears all the graph for all nodes and connections.
     */
    public void clearAll()
    {
        m_matrix.clear();
        m_nodes.clear();
    }
    
    /**
     * Gets the node which has been added or null if such a 
     * node does not exist on the graph.
     * @param node The node to look for.
     * @return The node added from the client or null if such
     * a node does not exist on the graph.
     */
    public Object getNode( Object node )
    {
        return m_nodes.get( node );
    }
    
    /**
     * Gets a node added from any client first found.
     * @return The node added from the client or null if such
     * a node does not exist on the graph.
     */
    public Object getNode( )
    {
        // Which node is returned depends on Hashtable iteration order, not on insertion order.
        Object obj = null;
        Enumeration e = m_nodes.elements();
        if (e.hasMoreElements())
        {
            obj = e.nextElement();
        }
        return obj;
    }
    
    /**
     * Gets a list of neighbour nodes of the node passed to the method.
     * @param from Source node.
     * @return List of Objects
     */
    public Enumeration getNeighbours( Object from )
    {
        Hashtable h = (Hashtable) m_matrix.get(from);

        if ( h != null )
        {
            return h.keys();
        }
        // Never null: an unknown or unconnected node gives an enumeration with no elements.
        return new EmptyEnumeration();
    }
    
    /**
     * Gets a list of connections from the requested node.
     * @param from Source node.
     * @return List of Objects.
     */
    public Enumeration getConnectionsFrom( Object from )
    {
        Hashtable h = (Hashtable) m_matrix.get(from);

        if ( h != null )
        {
            return h.elements();
        }
        return new EmptyEnumeration();
    }
    
    /**
     * Returns the number of connections on the node.
     * @param from Source node.
     * @return The number as an int.
     */
    public int getNumOfConnectionsFrom( Object from )
    {
        int size = 0;
        Hashtable h = (Hashtable) m_matrix.get(from);

        if ( h != null )
        {
            size = h.size();
        }
        return size;
    }
    
    /**
     * Adds a node to the graph.
     * @param from Node to be added.
     */
    public void addNode( Object from )
    {
        // If an equal node is already present, it keeps its original instance.
        if ( !isNodeAdded( from ) )
        {
            m_nodes.put( from, from );
        }
    }

    /**
     * Removes a node and all its connections from the graph.
     * @param from Node to be removed.
     */
    public void removeNode( Object from )
    {
        // Connections must be cleared first, because clearConnectionsFor finds the neighbours
        // through the node's table.
        clearConnectionsFor( from );
        m_nodes.remove( from );
    }

    /**
     * Makes a connection between two nodes. If a node does
     * not exist on the graph, it is automatically added to it.
     * @param from Source node.
     * @param to Target node.
     * @param connection Connection between the two nodes.
     */
    public void addConnection( Object from, Object to, Object connection )
    {
        // Stores the connection in both directions, and an existing connection between the pair is
        // kept, not replaced. Example: addConnection(1, 2, A) followed by addConnection(2, 1, B)
        // leaves A in both tables.
        boolean newNode = false;
        boolean newTargetNode = false;
        boolean newTable = false;
        boolean newTableTarget = false;

        if ( !isNodeAdded( from ) )
        {
            m_nodes.put( from, from );
            newNode = true;
        }
        // A node can be in m_nodes without a table, because tables are dropped once they become
        // empty.
        if ( newNode || !isConnected( from ) )
        {
            Hashtable h = new Hashtable( m_capacity, m_load );
            m_matrix.put( from, h );
            newTable = true;
        }
        // A self-loop is stored once, in the node's own table; a null from throws
        // NullPointerException here.
        if ( from.equals(to) )
        {
            if ( newTable || !isConnectedTo( from, to ) )
            {
                Hashtable h = (Hashtable) m_matrix.get( from );
                h.put( to, connection );
            }
        }
        else
        {
            if ( !isNodeAdded( to ) )
            {
                m_nodes.put( to, to );
                newTargetNode = true;
            }
            if ( newTargetNode || !isConnected( to ) )
            {
                Hashtable h = new Hashtable( m_capacity, m_load );
                m_matrix.put( to, h );
                newTableTarget = true;
            }
            if ( newTable || newTableTarget || !isConnectedTo( from, to ) )
            {
                Hashtable h = (Hashtable) m_matrix.get( to );
                Hashtable h1 = (Hashtable) m_matrix.get( from );
                h.put( from, connection );
                h1.put( to, connection );
            }
        }
    }

    /**
     * Removes a connections between two nodes. 
     * @param from Source node.
     * @param to Target node.
     * @return An Object which is the reference to the removed connection.
     **/
    public Object removeConnection( Object from, Object to )
    {
        Object found = null;

        // Removes both directions and drops any table that becomes empty; both nodes stay in
        // m_nodes.
        Hashtable h = (Hashtable)m_matrix.get( from );
        if ( h == null )
        {
            DEBUG_OUT(this, "No connections at all from node: " + from);
            return found;
        }
        DEBUG_OUT(this, h.toString());
        found = h.get( to );
        DEBUG_OUT(this, "Connection to: " + to + ": " + ((found == null) ? "null" : found.toString()));
        if (found != null)
        {
            h.remove(to);
            if (h.isEmpty())
            {
                m_matrix.remove(from);
            }
            // Because storage is symmetric, a found entry from to to means that to also has a
            // table holding from.
            if (!from.equals(to))
            {
                // Remove from the other node as well
                Hashtable h1 = (Hashtable)m_matrix.get( to );
                h1.remove(from);
                if (h1.isEmpty())
                {
                    m_matrix.remove(to);
                }
            }
        }
        
        return found;
    }

    /**
     * Returns a String representation of the object.
     * @return String representation of the object.
     */
    public String toString()
    {
        String ret = "";
        ret += "Nodes:\n";
        ret += m_nodes.toString();
        ret += "\nConnections:\n";
        ret += m_matrix.toString();
        
        return ret;
    }

    /**
     * Returned instead of null, so callers can always loop over the result.
     */
    private class EmptyEnumeration implements Enumeration
    {
        public boolean hasMoreElements()
        {
            return false;
        }

        public Object nextElement()
            throws NoSuchElementException
        {
            throw new NoSuchElementException( "No more elements exist" );
        }
    }

    // Debug tracing is disabled.
    private static void DEBUG_OUT(Object caller, String s)
    {
    }
    
    /**
     * Manual test driver. With 5 nodes and 5 connections, the first loop joins i to 6 - i: 0-6,
     * 1-5 and 2-4 with 42, then 3-3 and 4-2 with 77, but 2-4 keeps 42. The second loop adds 0-1,
     * 1-2 and 2-3 with 33, and 3-4 and 4-5 with 66.
     */
    public static void main( String[] args )
    {
        if ( args.length < 4 )
        {
            System.out
                .println( "Parameters (tested case in paranteses): \n" +
                          "{0: capacity (10)}\n" +
                          "{1: load (10)}\n" +
                          "{2: number of nodes (5)}\n" +
                          "{3: number of connections (5)}\n" );
            System.exit( 1 );
        }

        int capacityS = Integer.parseInt( args[0] );
        int loadS = Integer.parseInt( args[1] );
        int numberOfNodes = Integer.parseInt( args[2] );
        int numberOfConn = Integer.parseInt( args[3] );

        EinSs7Int i42 = new EinSs7Int( 42 );
        Integer i77 = new Integer( 77 );
        EinSs7Int i1042 = new EinSs7Int( 1042 );
        EinSs7Int i1007 = new EinSs7Int( 1007 );

        // The int load is widened to a float; Hashtable throws IllegalArgumentException for a
        // negative capacity or a load that is not positive.
        EinSs7HashGraph graph = new EinSs7HashGraph( capacityS, loadS );
        if ( !graph.isEmpty() || graph.isNodeAdded( i1042 )
                || graph.isConnected( i1042 )
                || graph.isConnectedTo( i1042, i1042 )
                || graph.isConnectedTo( i1042, i1007 ) )
            System.out.println( "Some isXxx() method is corrupt!!!" );

        for ( int i = 0; i < numberOfNodes; i++ )
        {
            graph.addNode( new EinSs7Int(i) );
        }
        System.out.println( graph.toString() );

        for ( int i = 0; i < numberOfConn; i++ )
        {
            EinSs7Int i1 = new EinSs7Int( i );
            EinSs7Int i2 =
                new EinSs7Int( numberOfNodes - i + ( numberOfConn / 2 ) - 1 );

            if ( i > ( numberOfConn / 2 ) )
            {
                System.out.println( "Add from: " + i1 + " to: " + i2 +
                                    " connI: " + i77 );
                graph.addConnection( i1, i2, i77 );
            }
            else
            {
                System.out.println( "Add from: " + i1 + " to: " + i2 +
                                    " conn: " + i42 );
                graph.addConnection( i1, i2, i42 );
            }
        }
        System.out.println( graph.toString() );

        Integer ii77 = new Integer( 66 );
        EinSs7Int ii42 = new EinSs7Int( 33 );
        for ( int i = 0; i < numberOfConn; i++ )
        {
            EinSs7Int i1 = new EinSs7Int( i );
            EinSs7Int i2 = new EinSs7Int( i + 1 );

            if ( i > ( numberOfConn / 2 ) )
            {
                System.out.println( "Add from: " + i1 + " to: " + i2 +
                                    " connI: " + ii77 );
                graph.addConnection( i1, i2, ii77 );
            }
            else
            {
                System.out.println( "Add from: " + i1 + " to: " + i2 +
                                    " conn: " + ii42 );
                graph.addConnection( i1, i2, ii42 );
            }
        }
        System.out.println( graph.toString() );
        if ( numberOfConn == 5 && numberOfNodes == 5 )
        {
            System.out.println( "\n\nRunning special test..." );
            System.out.println( "\n\nRunning special test: clear 2's conns ..." );
            // Removes 2-4, 1-2 and 2-3, so 2 stays a node but is no longer connected.
            graph.clearConnectionsFor( new EinSs7Int( 2 ) );
            System.out.println( graph.toString() );
            System.out.println( "\n\nRunning special test: rm node 5 ..." );
            // Removes 1-5 and 4-5; 6 stays a node through 0-6, and 3-3 and 3-4 remain.
            graph.removeNode( new EinSs7Int( 5 ) );
            System.out.println( graph.toString() );
            System.out
                .println( "\n\nRunning special test: checking isXxx() methods..." );
            if ( graph.isEmpty() || !graph.isNodeAdded( new EinSs7Int( 6 ) )
                    || graph.isConnected( new EinSs7Int( 2 ) )
                    || graph.isConnectedTo( new EinSs7Int( 2 ),
                                            new EinSs7Int( 4 ) )
                    || !graph.isConnectedTo( new EinSs7Int( 3 ),
                                             new EinSs7Int( 3 ) )
                    || !graph.isConnectedTo( new EinSs7Int( 3 ),
                                             new EinSs7Int( 4 ) ) )
            {
                System.out.println( "\n\nRunning special test: ERROR, some " +
                                    "isXxx() method is corrupt!!!" );
            }
            System.out.println( "\n\nRunning special test: READY, ALL OK!!!" );
        }

        Object found = null;
        System.out.println( "\n\nRemoving first set..." );
        for ( int i = 0; i < numberOfConn; i++ )
        {
            EinSs7Int i1 = new EinSs7Int( i );
            EinSs7Int i2 =
                new EinSs7Int( numberOfNodes - i + ( numberOfConn / 2 ) - 1 );

            found = graph.removeConnection( i1, i2 );
            System.out
                .println( "Remove from: " + i1 + " to: " + i2 +
                          " rmConn: " + found );
        }
        System.out.println( graph.toString() );
        
    }
}
