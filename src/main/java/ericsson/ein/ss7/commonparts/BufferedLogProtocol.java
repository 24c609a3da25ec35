package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.util.FileLog;

import java.io.IOException;

/**
 * Circular buffered protocol log. The last part of the log is kept in memory
 *  and written to the log file when the buffer is flushed.
 * 
 */
public class BufferedLogProtocol extends CpLogProtocol {
	// buffer size
	private final int BUF_SIZE;
	// internal carret position
	private int carret;
	// buffer for the output data
	private final byte[] m_buffer;

	// set when the write position has wrapped around the end of the buffer
	private boolean loopOver;

	public BufferedLogProtocol(String fileName, String bufferSize,String smallLog,String onShutdownSuffix) throws CpException {
		super(fileName, bufferSize,smallLog, onShutdownSuffix);
		// A non-numeric bufferSize throws NumberFormatException. Zero or a negative value falls
		// back to a buffer of 8192 bytes.
		long size = Long.parseLong(bufferSize);
		if (size <= 0) {
			size = 8192L;
		}
		
		// do not allow a buffer size greater than Integer.MAX_VALUE
		if (size > Integer.MAX_VALUE){
			throw new CpException("The buffer size = " +bufferSize + " exceeds allowed maximun size:" +Integer.MAX_VALUE,
					ErrorEx.CRITICAL,null, CpConst.MSG_ERR, null);		
		}
		// The cast cannot overflow because of the bound check above.
		BUF_SIZE = (int)size;
		m_buffer = new byte[BUF_SIZE];

	}
	
	/**
	 * Use it to make a flush in the end of logging
	 * @param logLevel
	 * @throws CpException 
	 */
	public synchronized void fireCircularBuffer(String logLevel) throws CpException {
		// The buffer goes to the text log file first, then the underlying file is flushed. This
		// class's own flush does nothing.
		flushCircularBuffer(m_textLogFile);		
		
		//flush current file as well
		try {
			super.flush();
		} catch (IOException e) {
			throw new CpException("IOException while flush in the circular buffer", 
        			ErrorEx.CRITICAL,
        			null, 
        			CpConst.MSG_ERR, 
        			e);
		}
	}
	/**
	 * Override - do not flush the data, data will be kept in the buffer and at some point data in the buffer
	 * will be rotated.
	 */
	@Override
	public void flush() throws IOException {
		//do not flush in circular buffer log, it will be done in the end of logging
	}
	
    /**
     * Closing is not supported.
     *
     * @throws IOException always.
     *
     */
	@Override
	public void close()  throws IOException { 
		throw new IOException("Not possible to close.");
	}

	@Override
    public void write (byte[] data) throws IOException {
		int dataLength = data.length;  
		// A record longer than the buffer is rejected, not truncated, so an accepted write wraps
		// at most once.
		if (dataLength > BUF_SIZE) {
			throw new IOException("The data size : " +dataLength  +" exceeds the buffer size : " + BUF_SIZE);
		}
		
		// chek if overflow
		if ((carret + dataLength ) > BUF_SIZE){
			// rotate
			int firstDataPart = BUF_SIZE - carret;
			// Example: BUF_SIZE 10, carret 7 and 5 bytes put 3 bytes at 7..9 and 2 bytes at 0..1,
			// leaving carret at 2. After an exact fill, carret equals BUF_SIZE and the next write
			// copies nothing here.
			System.arraycopy(data, 0, m_buffer, carret, firstDataPart);
			int lastDataPart = dataLength - firstDataPart;
			System.arraycopy(data, firstDataPart, m_buffer, 0, lastDataPart);
			carret = lastDataPart;
			loopOver = true;
		}else {
			System.arraycopy(data, 0, m_buffer, carret, dataLength);
			carret += dataLength;
		}
	}
	
	@Override
    public void write (byte[] data, int offset, int length) throws IOException {
		try {
		// A bad offset or length raises a runtime exception that is caught here, so nothing is
		// written. An oversize slice still throws IOException.
		byte[] subData = java.util.Arrays.copyOfRange(data, offset, offset + length);
		write(subData);
		} catch (RuntimeException e){
		}
	}

	@Override
    public void write (int data) throws IOException {
		try {
		// Only the low 8 bits of the int are kept.
		byte[] intData = new byte[] { (byte) data };
		write(intData);
		} catch (RuntimeException e){
		}
	}
	

	private int flushCounter = 0;
	/**
	 * Saves the content of the buffer to the file
	 * @param logFile
	 * @throws CpException
	 */
	void flushCircularBuffer(FileLog logFile) throws CpException {
		try {
		logFile.write("\n===JCP: START CIRCULAR BUFFER OUTPUT===\n".getBytes());
		logFile.write("===JCP: FLUSH NUMBER: ".getBytes());
		logFile.write(String.valueOf(++flushCounter).getBytes());
		logFile.write("\n\n".getBytes());
		// After a wrap, the bytes from carret to the end are older than those before carret, so
		// they are written first to keep the output in order.
		if (!loopOver){
			logFile.write(m_buffer,0,carret);
		} else {
			logFile.write(m_buffer, carret, BUF_SIZE - carret);
			logFile.write(m_buffer, 0, carret);			
		}
		logFile.write("\n===JCP: END CIRCULAR BUFFER OUTPUT===\n".getBytes());
		// The buffer is reset so the next flush holds only data written after this one.
		carret = 0;
		loopOver = false;
		} catch (IOException e){
		}
	}
}
