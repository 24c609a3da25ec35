package ericsson.ein.ss7.commonparts.util;

/**
 * Bitmap of in-use ids over one range that always hands out the lowest free id. The prev and next
 * links are only stored here.
 */
class XIdArray implements XId {
	
	// Constructor. from Id to Id
	public XIdArray(XId prevX, XId nextX,
			final int from, final int to) {
		// Bounds are inclusive and may come in either order: 1 to 198 gives offset 1 and 198
		// slots.
		this.m_prev = prevX;
		this.m_next = nextX;
		
		// find out if interval is increasing or decreasing
		if ( from < to ) {
			m_size = to - from + 1;
			m_offset = from;
		} else {
			m_size = from - to + 1;
			m_offset = to;
		}
		// Each growth adds the initial size again.
		m_growChunk = m_size;
		// Create initial inUse-array
		m_Ids = new boolean[m_size];
	
		// mark the smallest known as being unused
		m_smallest = 0;
	}

	/**
	 * Returns the smallest free Id and marks it as taken. The array grows
	 * when all Ids are taken.
	 */
	public int getNewYId() {
		// Returns the lowest free id, taken from m_smallest, and then moves m_smallest to the next
		// free slot.
		int Id = m_smallest;
		int smallest = m_smallest;

		// Mark Id as taken
		m_Ids[Id] = true;
		
		// From smallest and upwards, find next unused Id
		if ( m_smallest < (m_size-1) ) {
			do {
				smallest++;
			} while ( m_Ids[smallest] && (smallest<m_size) );
			
			if ( m_Ids[smallest] ) {
				// All Ids taken. Extend.
				boolean[] tmp = new boolean[ m_Ids.length + m_growChunk];
				System.arraycopy(m_Ids, 0, tmp, 0, m_Ids.length);
				m_Ids = tmp;
				m_size = m_Ids.length;
				m_smallest++;
			} else {
				// We found shmallest free Id. Write it.
				m_smallest = smallest;
		}
		} else if ( m_smallest == (m_size-1) ) {
			// all were taken. extend array
			boolean[] tmp = new boolean[ m_Ids.length + m_growChunk];
			// The last slot was just taken, so the array grows and the next id is the first new
			// slot: after 1..198 are handed out, the next id is 199.
			System.arraycopy(m_Ids, 0, tmp, 0, m_Ids.length);
			m_Ids = tmp;
			m_size = m_Ids.length;
		m_smallest++;
	}
	
		return (Id + m_offset);
	}

	public XId getPreviousXId() {
		return m_prev;
	}
	public void setPreviousXId(final XId xId) {
		this.m_prev = xId;
	}
	public XId getNextXId() {
		return m_next;
	}
	public void setNextXId(final XId xId) {
		this.m_next = xId;
	}
	public int getXId() {
		return m_value;
	}
	public void setXId(final int xId) {
		this.m_value = xId;
	}
	
	// Releases Id and marks it as free.
	public void releaseYId(final int Id) {
		// Ids outside the current range throw ArrayIndexOutOfBoundsException.
		int val = Id - m_offset;
		
		// Id 0 is ignored when the range starts above 0.
		if ( (Id == 0) && (m_offset > 0) ) return;
			
		// mark Id as unused
		m_Ids[val] = false;

		// Lowering m_smallest makes the next getNewYId reuse the lowest released id.
		if ( val < m_smallest ) {
			m_smallest = val;
		}
	}
	
	/**
	 * True only for ids currently handed out; ids outside the array give false.
	 */
	public boolean contains(final int Id) {
		int val = Id - m_offset;
		if (val < 0 || val >= m_size) {
			return false;
		} else {
			return m_Ids[val];
		}
	}

	public static void main(String[] args) {
		System.out.println(getDateTime());

		System.out.println("Memory allocated by the JVM : "
				+ ((Runtime.getRuntime().totalMemory()) / 1024) + " kB");
		System.out.println("=========================================");
		System.out.println("======== Karl Berg algorithm =======");
		System.out.println("=========================================");
		XId Id = new XIdArray(null, null,1,198);

		System.out.println("Memory allocated by the JVM : "
				+ ((Runtime.getRuntime().totalMemory()) / 1024) + " kB");

		System.out.println("Allocating 1 - 198");
		for ( int i=1; i<=198; i++) {
			Id.getNewYId();
		}
		System.out.println("Allocation completed");

		System.out.println("Releasing yTo make some holes");

		System.out.print("Releasing:");
		for ( int i=10; i<198; i+=10) {
			Id.releaseYId(i);
			if ( (i%10)==0 ) System.out.print(".");
		}
		System.out.println(" release completed");
		Id.releaseYId(1);
		System.out.print("Releasing: ");
		System.out.println(" ; 1");
		Id.releaseYId(198);
		System.out.print("Releasing: ");
		System.out.println(" ; 198");
		
		System.out.println("\n");

		System.out.println(getDateTime());

		// Test one
		int nTestId1 = Id.getNewYId();
		int nTestId2 = Id.getNewYId();
		System.out.println(getDateTime());
		System.out.println("getNewId() returned " + nTestId1);
		System.out.println("getNewId() returned " + nTestId2);
		System.out.println("Some more tests:");
		System.out.println(getDateTime());
		int nTestId3 = Id.getNewYId();
		int nTestId4 = Id.getNewYId();
		System.out.println(getDateTime());
		System.out.println("getNewId() returned " + nTestId3);
		System.out.println("getNewId() returned " + nTestId4);

		System.out.println("Memory allocated by the JVM : "
				+ ((Runtime.getRuntime().totalMemory()) / 1024) + " kB");

		// give the GC (Garbage Collector) a chance to run before measuring again
		System.out.println("Waiting 10s yTo allow GC yTo run");
		try {
			Thread.sleep(10000);
		} catch (InterruptedException ex) {
			;
		}
		System.out.println("Memory allocated by the JVM : "
				+ ((Runtime.getRuntime().totalMemory()) / 1024) + " kB");
	}

	// helper method - returns the current time formated like: "**** [2004/4/11 -
	// 13:59:43:437] **** "
	private static String getDateTime() {
		// Fields are not zero-padded, so 13:05:07 prints as "13:5:7".
		java.util.Calendar cal = java.util.Calendar.getInstance();
		
		// in below months must be incremented (+1) since java.util.Calendar
		// starts months from 0 (zero) to 11 and not from 1 to 12
		return "**** [" + cal.get(java.util.Calendar.YEAR) + "/"
				+ (cal.get(java.util.Calendar.MONTH) + 1) + "/"
				+ cal.get(java.util.Calendar.DATE) + " - "
				+ cal.get(java.util.Calendar.HOUR_OF_DAY) + ":"
				+ cal.get(java.util.Calendar.MINUTE) + ":"
				+ cal.get(java.util.Calendar.SECOND) + ":"
				+ cal.get(java.util.Calendar.MILLISECOND) + "] **** ";
	}


	private XId m_prev, m_next;
	private int m_value;

	private int m_growChunk;
	private int m_offset;
	private int m_size;
	private boolean[] m_Ids = null;
	private int m_smallest = 0;
}
