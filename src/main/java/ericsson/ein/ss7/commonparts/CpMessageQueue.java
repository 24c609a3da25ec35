package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.util.Semaphore;

/**
* This class implements message queue.<br>
*/


public final class CpMessageQueue {
CpMessageQueue(int size){
  m_lengthMax = size;
  m_queue = new CpMessage[m_lengthMax];
  // m_in counts free slots and m_out filled ones, so enqueue blocks when the queue is full and
  // dequeue blocks when it is empty.
  m_in = new Semaphore(m_lengthMax ,m_lengthMax);  // number of signals available
  m_out = new Semaphore(0,m_lengthMax);              // number of signals available
}
  
public synchronized boolean isEmpty(){
	return m_length==0;
}

public synchronized boolean isFull(){
	return m_length==m_lengthMax;
}

public CpMessage dequeue(){

  m_out.waitIfNeeded();     // out semaphore must be greater then zero
  CpMessage retVal = null;
  synchronized(this){
    retVal = m_queue[m_first] ;
    m_queue[m_first] = null;
    // Both indices start at 0 and step downward with wrap-around in step, which keeps FIFO order.
    m_first = m_first  == 0 ? m_lengthMax -1  : m_first  - 1;
    m_length--;    
  }        
  m_in.signal();
  return retVal;
}

public void enqueue(CpMessage msg){
  m_in.waitIfNeeded();    // in semaphore must be greater then zero
  synchronized(this){
    m_queue[m_last] = msg;
    m_last = m_last  == 0 ? m_lengthMax -1  : m_last  - 1;
    m_length++;
  }
  m_out.signal();
}

private CpMessage[] m_queue;
private int m_lengthMax;
private int m_length = 0;
private int m_first = 0;
private int m_last = 0;

private Semaphore m_in;
private Semaphore m_out;
}
