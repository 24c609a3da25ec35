/*
 * Static helpers shared across the package: a JVM version read once when the class loads, packing
 * and unpacking of unsigned 2- and 4-byte values, little- and big-endian integer reads and writes
 * on streams, hex conversion, and console debug printing. The version check chooses how getPID and
 * getValidThisHostIPAddresses work. It also decides which reflective network-interface calls run.
 * All state is the single static jvmVersion, set in the static initializer before any method can
 * run.
 */
package ericsson.ein.ss7.commonparts.util;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class Tools {
	/**
	 * Default when the property is missing or cannot be parsed; only the isJVM*Compatible methods
	 * read it.
	 */
	private static double jvmVersion = 1.3;
	
	static {
		String strJVMVersion = System.getProperty("java.vm.version", "1.3");
		if (strJVMVersion.startsWith("1.4"))	{
			jvmVersion = 1.4;
		} else if (strJVMVersion.startsWith("1.5")) {
			jvmVersion = 1.5;
		} else if (strJVMVersion.startsWith("1.6")) {
			jvmVersion = 1.6;
		} else {
			// Keeps the first three characters, so "1.7.0" gives 1.7 and "17.0.2" gives "17.",
			// which parses as 17.0.
			strJVMVersion = strJVMVersion.substring(0, 3);
			try {
				jvmVersion = Double.parseDouble(strJVMVersion);	
			}catch (NumberFormatException e){
				jvmVersion = 1.3;
			}
		}
	}
	
	/**
	 * Runs a command without a shell, and returns its standard output with each line ending in
	 * '\n'.
	 */
	public static String cmdExec(final String command) {
		BufferedReader input = null;
		Process process = null;
		String retval = "";
		
		try {
			// Splits on whitespace runs, so quoted arguments are not kept together; standard error
			// is discarded so only standard output is collected.
			process = new ProcessBuilder(command.trim().split("\\s+"))
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			input = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = input.readLine()) != null) {
				retval += (line + '\n');
			}
			input.close();
		} catch (Exception e) {
			// On any failure the output read so far is returned, which is "" if the process never
			// started.
			e.printStackTrace();
		}
		return retval;
	}

	/**
	 * Looks for public integer fields in the object and returns the name of the
	 * last matching field or, if none is found, the value as a string.
	 * 
	 * @param theObject
	 *            the object whose fields are searched
	 * @param strprefix
	 *            prefix for the fields that are searched for
	 * @param intValue
	 *            value for the field that are searched for
	 */
	public static String getConstantNameFromValue(final Object theObject,
			final String strprefix, final int intValue) {
		// Stays the decimal value unless a matching field is found; an exception, for example
		// getInt on a non-int field with the prefix, ends the search with whatever was found so
		// far.
		String strName = String.valueOf(intValue);
		try {
			// get all accessible fields including both inherited and
			// declared fields
			Field[] fArray = theObject.getClass().getFields();
			for (int i = 0; i < fArray.length; i++) {
				String _strName = fArray[i].getName();
				if (_strName.startsWith(strprefix)) {
					int _intValue = fArray[i].getInt(theObject);
					if (_intValue == intValue) {
						strName = _strName;
					}
				}
			}
		} catch (Exception e) {
			// ignored, the value itself is returned
		}
		return strName;
	}

	// same algorithm as java.util.Arrays.hashCode(byte[] a)
	public static int hashCode(final byte[] a) {
		// A null array hashes to 0; each byte is sign-extended, so {1, 2} gives 31*(31*1+1)+2 =
		// 994.
		if (a == null) {
			return 0;
		}

		int result = 1;
		for (int i = 0; i < a.length; i++) {
			result = 31 * result + a[i];
		}

		return result;
	}

	/*
	 * Returns true only if the system property is set to "true" (case-insensitive).
	 */
	public static boolean parseBoolean(final String name) {
		String strVal = System.getProperty(name);
		if (strVal != null && strVal.equalsIgnoreCase("true")) {
			return true;
		} else {
			return false;
		}
	}

	public static String getStackTrace(final Throwable e) {
		// Closing the PrintWriter flushes it into the StringWriter before the text is read.
		final StringWriter buffer = new StringWriter();
		final PrintWriter out = new PrintWriter(buffer);
		e.printStackTrace(out);
		out.close();
		return buffer.toString();
	}

	public static void println(final String strclass, final String strline) {
		System.out.println("[@:" + strclass + " !:" + strline + "]");
	}
	
	public static void println(final Object o, final String strline) {
		String strclass = o.getClass().getName();
		System.out.println("[@:" + strclass + " !:" + strline + "]");
	}
	
	public static void exit(final Object o, final int i,
			final String strline) {
		// Prints the message and status through println(Object, String), then ends the JVM; the
		// method never returns normally.
		println(o, strline + "\nexitstatus: " + i);
		System.exit(i);
	}
	
	public static int[] hexToBytes(final String strHex) {
		// One entry per two hex digits, rounded up, and each entry holds 0..255. Pairs are taken
		// from the right, so an odd-length "ABC" gives {0x0A, 0xBC}.
		int[] resultArr = new int[(strHex.length() + 1) / 2];
		for (int i = strHex.length() - 1; i >= 0; i -= 2) {
			// Only reached for odd lengths, where the leftmost digit stands alone.
			if (i == 0) {
				resultArr[i / 2] = Integer
						.parseInt(strHex.substring(i, i + 1), 16);
			} else {
				resultArr[i / 2] = Integer.parseInt(strHex.substring(i - 1, i
						+ 1), 16);
			}
		}
		return resultArr;
	}

	/**
	 * len is an end index, not a count. Each input byte becomes two uppercase ASCII hex digits and
	 * then the separator byte. For example, {0x1F, 0xA0} with off 0, len 2 and separator 32 gives
	 * the bytes of "1F A0 ".
	 */
	public static byte[] bytesToHex(final byte[] inArr, final int off,
			final int len, byte[] target, final int trgtSeparator) {
		byte[] hexArray = null;

		if (target == null) {
			// Three output bytes for each input byte in off..len-1.
			hexArray = new byte[(len - off) * 3];
		} else {
			hexArray = target;
		}
		
		byte b1 = 0, b2 = 0;
		int j = 0;
		// Stops at the array end even if len is larger.
		for (int i = off; (i < inArr.length) && (i < len); i++) {
			b1 = (byte) ((inArr[i] & 0xf0) >> 4);
			b2 = (byte) (inArr[i] & 0x0f);
			// Adding 0x37 turns nibbles 10..15 into 'A'..'F'; adding 0x30 turns 0..9 into
			// '0'..'9'.
			hexArray[j++] = (byte) ((b1 > 9) ? b1 + 0x37 : b1 + 0x30);
			hexArray[j++] = (byte) ((b2 > 9) ? b2 + 0x37 : b2 + 0x30);
			hexArray[j++] = (byte) trgtSeparator;
		}
		
		return hexArray;
	}

	public static byte[] bytesToHex(final byte[] b, final int off,
			final int len) {
		// Separator 32 is the ASCII space.
		return bytesToHex(b, off, len, null, 32);
	}

	/**
	 * Returns low-byte (0..255) of a 2-byte cardinal (0..2^16-1).
	 */
	public static byte getLoByteOf2(final int ui2) {
		return (byte) (ui2 & 0x000000ff);
	}

	/**
	 * Returns high-byte (0..255) of a 2-byte cardinal (0..2^16-1).
	 */
	public static byte getHiByteOf2(final int ui2) {
		return (byte) ((ui2 >>> 8) & 0x000000ff);
	}

	public static int setLoByteOf2(final int ui2, final byte loByte) {
		// Keeps only bits 8..15 of ui2, so bits above 16 are dropped; the byte is masked so its
		// sign is not extended. For example, 0x1234 with 0xAB gives 0x12AB.
		return ((ui2 & 0x0000ff00) | (loByte & 0x000000ff));
	}

	public static int setHiByteOf2(final int ui2, final byte hiByte) {
		// Keeps bits 0..7 and drops anything above bit 15.
		return ((ui2 & 0x000000ff) | ((hiByte & 0x000000ff) << 8));
	}

	public static byte getLoByteOf4(final long ui4) {
		return (byte) (ui4 & 0x00000000000000ffL);
	}

	public static byte getNextToLoByteOf4(final long ui4) {
		return (byte) ((ui4 >>> 8) & 0x00000000000000ffL);
	}

	public static byte getNextToHiByteOf4(final long ui4) {
		return (byte) ((ui4 >>> 16) & 0x00000000000000ffL);
	}

	public static byte getHiByteOf4(final long ui4) {
		return (byte) ((ui4 >>> 24) & 0x00000000000000ffL);
	}

	public static long setLoByteOf4(final long ui4, final byte loByte) {
		// The byte is masked with 0xff before it is merged, so a negative byte does not fill the
		// upper bits.
		return ((ui4 & 0xffffffffffffff00L) | (loByte & 0x00000000000000ffL));
	}

	public static long setNextToLoByteOf4(final long ui4,
			final byte nextToLoByte) {
		return ((ui4 & 0xffffffffffff00ffL) | ((nextToLoByte & 0x00000000000000ffL) << 8));
	}

	public static long setNextToHiByteOf4(final long ui4,
			final byte nextToHiByte) {
		return ((ui4 & 0xffffffffff00ffffL) | ((nextToHiByte & 0x00000000000000ffL) << 16));
	}

	public static long setHiByteOf4(final long ui4, final byte hiByte) {
		// The mask clears everything above bit 23, so the result always stays within 32 bits.
		return ((ui4 & 0x0000000000ffffffL) | ((hiByte & 0x00000000000000ffL) << 24));
	}

	public static int readUOctet(final InputStream is) throws IOException {
		// Gives 0..255; the end of the stream throws EOFException instead of returning -1.
		return (read(is) & 0x000000ff); 
	}

	// The next byte of the stream; its end is an EOFException, not data
	private static int read(final InputStream is) throws IOException {
		final int b = is.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}

	public static void writeUOctet(final OutputStream os, final int ui2) throws IOException {
		// Only the low 8 bits of the value are written.
		os.write(getLoByteOf2(ui2));
	}
	
	public static int readLMInteger(final InputStream is) throws IOException {
		// Reads 16 bits low byte first: bytes 0x34, 0x12 give 0x1234.
		int loByte = read(is) & 0x000000ff;
		int hiByte = (read(is) & 0x000000ff) << 8;
		return hiByte | loByte;
	}

	/**
	 * Reads 32 bits low byte first into an int, so a last byte of 0x80 or more gives a negative
	 * result; for example, 0x01, 0, 0, 0x80 gives 0x80000001.
	 */
	public static int readLM4Integer(final InputStream is) throws IOException {
		int loByte = read(is) & 0x000000ff;
		int nextToLoByte = read(is) & 0x000000ff;
		nextToLoByte = nextToLoByte << 8;
		int nextToHiByte = read(is) & 0x000000ff;
		nextToHiByte = nextToHiByte << 16;
		int hiByte = read(is) & 0x000000ff;
		hiByte = hiByte << 24;
		return hiByte | nextToHiByte | nextToLoByte | loByte;
	}

	public static void writeLMInteger(final OutputStream os,
			final int value16bit) throws IOException {

		// Bits above 15 are ignored, and the low byte goes out first, matching readLMInteger.
		int loByte = value16bit & 0x000000FF;
		int hiByte = value16bit & 0x0000FF00;
		hiByte = hiByte >> 8;
		
		os.write((byte) loByte);
		os.write((byte) hiByte);
	}

	public static int readMInteger(final InputStream is) throws IOException {
		// Reads 16 bits high byte first: bytes 0x12, 0x34 give 0x1234.
		int hiByte = read(is) & 0x000000ff;
		hiByte = hiByte << 8;
		int loByte = read(is) & 0x000000ff;
		return hiByte | loByte;
	}

	/**
	 * Method for debugging purpose.
	 */
	public static void pBinByte(final String strPre, final byte b) {
		System.out.println(strPre + ", byte: " + b + ", binary: ");
		System.out.print("   ");
		// Prints bits from most to least significant, with a space after each group of four.
		for (int i = 7; i >= 0; i--) {
			if (((1 << i) & b) != 0) {
				System.out.print("1");
			} else {
				System.out.print("0");
			}
			if (i % 4 == 0) {
				System.out.print(" ");
			}
		}
		System.out.println();
	}

	/**
	 * Method for debugging purpose.
	 */
	public static void pBinInt(final String strPre, final int i) {
		System.out.println(strPre + ", int: " + i + ", binary: ");
		System.out.print("   ");
		for (int j = 31; j >= 0; j--) {
			if (((1 << j) & i) != 0) {
				System.out.print("1");
			} else {
				System.out.print("0");
			}
			if (j % 4 == 0) {
				System.out.print(" ");
			}
		}
		System.out.println();
	}

	/**
	 * Method for debugging purpose.
	 */
	public static void pBinLong(final String strPre, final long i) {
		System.out.println(strPre + ", long: " + i + ", binary: ");
		System.out.print("   ");
		for (int j = 63; j >= 0; j--) {
			// A long shift is needed here; an int 1 << j would only cover 32 bit positions.
			if (((1L << j) & i) != 0) {
				System.out.print("1");
			} else {
				System.out.print("0");
			}
			if (j % 4 == 0) {
				System.out.print(" ");
			}
		}
		System.out.println();
	}
	
	/*
	 * Reads the "pid" field of the process implementation by reflection.
	 */
	public static int getPID(final Process obj) throws IllegalAccessException, 
						IllegalArgumentException, NoSuchFieldException, SecurityException {
					
		
		int pid = 0;
		// Reflects on the runtime class of the given Process; the reflection exceptions in the
		// signature reach the caller unchanged.
		Field fie = obj.getClass().getDeclaredField("pid");
		fie.setAccessible(true);
		pid = fie.getInt(obj);
		return pid;
	}
	
	public static int getPID() {
		int pid = 0;
		// Before 1.5 no lookup is attempted and 0 is returned.
		if(isJVM15Compatible()) {
			// the runtime MXBean name has the form "pid@host"
			try {
				// Called through reflection, so the class still loads where java.lang.management
				// does not exist.
				Class<?> clazz = Class.forName("java.lang.management.ManagementFactory");
				Method metManagementFactory = clazz.getMethod("getRuntimeMXBean");
				Object runtimeMXBean = metManagementFactory.invoke(clazz);
				clazz = Class.forName("java.lang.management.RuntimeMXBean");
				metManagementFactory = clazz.getMethod("getName");
				String pidAtHost= (String)metManagementFactory.invoke(runtimeMXBean);
				// For "4711@host" this yields 4711.
				pid = Integer.parseInt(pidAtHost.substring(0,pidAtHost.indexOf("@")));
			} catch (Exception e) {
				e.printStackTrace();
				// Any reflection or parsing failure is printed and replaced by this unchecked
				// exception.
				throw new RuntimeException("failed to obtain process id");
			} 
		}
		
		return pid;
	}
	
	public static boolean isJVM14Compatible() {
		// Compares against the value set in the static initializer; for example, 1.4 and 17.0
		// pass, while the 1.3 default fails.
		if (jvmVersion > 1.3){
			return true;
		} else {
			return false;
		}
	}
	
	
	public static boolean isJVM15Compatible() {
		if (jvmVersion > 1.4){
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isJVM16Compatible() {
		if (jvmVersion > 1.5) {
			return true;
		} else {
			return false;
		}
	}
	
	/*
	 * Returns a List of InetAddress from the host where this code chuck is running 
	 */
	public static List getValidThisHostIPAddresses() throws ClassNotFoundException,
							InvocationTargetException, Exception {
		// Collects the non-loopback addresses of this host. Only IPv4 addresses are kept, unless
		// the JVM is older than 1.4, when every family is kept.
		List addrs = null;
		Throwable anyError = null;
		try {
			addrs = new ArrayList<Object>();
			Class<?> clazz = Class.forName("java.net.NetworkInterface");
			Method metNetIFGetList = clazz.getMethod("getNetworkInterfaces");
			Object listNI = metNetIFGetList.invoke(clazz);
						
			Object networkInterface = null;
			Enumeration<?> enumIF = (Enumeration<?>)listNI;
			while(enumIF.hasMoreElements()) {
				networkInterface = enumIF.nextElement();
				// isUp only exists from 1.6 on; on older JVMs every interface is scanned.
				if (isJVM16Compatible()) {
					Method metNIisUp = networkInterface.getClass().getMethod("isUp");
					boolean bIsNIUp = (Boolean)metNIisUp.invoke(networkInterface);
					if (!bIsNIUp){
						continue;
					}
				}			
				
				Method metNIGetAdds = networkInterface.getClass().getMethod("getInetAddresses");
				Object listIA = metNIGetAdds.invoke(networkInterface);
				InetAddress inetAddr = null;
				Enumeration<?> enumInetAddr = (Enumeration<?>)listIA;
				while(enumInetAddr.hasMoreElements()) {
					inetAddr = (InetAddress)enumInetAddr.nextElement();
					
					Method metINetAddrIsLoopBack = inetAddr.getClass().getMethod("isLoopbackAddress");
					boolean bIsLoopBack = (Boolean)metINetAddrIsLoopBack.invoke(inetAddr);
					if (bIsLoopBack) {
						continue;
					}
					
					Class<?> inet4AddressClass = Class.forName("java.net.Inet4Address");
					// Before 1.4 the address is added without the IPv4 test.
					if (inet4AddressClass.isInstance(inetAddr) || !isJVM14Compatible()) {
						addrs.add(inetAddr);
					}
				}// while(enumInetAddr.hasMoreElements()) {...}
				
				//Detect if there is VIP in the list of InetAddress associated with this code chuck
				String strVip = System.getProperty("com.ericsson.jcp_include_vip","false");
				// Only the exact string "false", which is also the default, removes addresses; any
				// other property value keeps sub-interface addresses in the list.
				if (isJVM16Compatible() && strVip.equals("false")) { //unless VIPs are included, remove the IPv4 addresses of the sub-interfaces
					Method metNetInterface = networkInterface.getClass().getMethod("getSubInterfaces");
					Object listSIF = metNetInterface.invoke(networkInterface);
					Object subNIObj = null;
					Enumeration<?> enumSubIF = (Enumeration<?>)listSIF;
					while(enumSubIF.hasMoreElements()) {
						subNIObj =  enumSubIF.nextElement();
						metNIGetAdds = subNIObj.getClass().getMethod("getInetAddresses");
						listIA = metNIGetAdds.invoke(subNIObj);
						enumInetAddr = (Enumeration<?>)listIA;
						while(enumInetAddr.hasMoreElements()) {
							inetAddr = (InetAddress)enumInetAddr.nextElement();
							Method metINetAddrIsLoopBack = inetAddr.getClass().getMethod("isLoopbackAddress");
							boolean bIsLoopBack = (Boolean)metINetAddrIsLoopBack.invoke(inetAddr);
							if (bIsLoopBack){
								continue;
							}
							
							Class<?> inet4AddressClass = Class.forName("java.net.Inet4Address");
							if(inet4AddressClass.isInstance(inetAddr)) {								
								// remove uses InetAddress.equals and takes out only the first
								// equal entry already added; an address that was not added is
								// ignored.
								addrs.remove(inetAddr);
							}
						}//while(enumInetAddr.hasMoreElements()) {...}
					}//while(enumSubIF.hasMoreElements()) {...} 
				}//if(isJVM16Compatible() && ...) {...}
			}//while(enumIF.hasMoreElements()) {...}
		}catch(NoSuchMethodException e) {
			// The four reflective failures are held here and rethrown once, after the try block;
			// other exceptions propagate straight away.
			anyError = e;
		}catch(InvocationTargetException e) {
			anyError = e;
		}catch(ClassNotFoundException e) {
			anyError = e;
		} catch (IllegalAccessException e) {
			anyError = e;
		}
		
		if (anyError != null){
			throw (Exception) anyError;
		}
			
		return addrs;
	}
	
	public static boolean isValidIPAddr(String strAddr){
		//check the string parameter if it is a valid IP address (Ipv4 or Ipv6),
		//returns true if valid and false if not		
		if (strAddr == null || strAddr.length() == 0){
			return false;
		}
		// Any colon sends the string straight to resolution as IPv6; the dot count is skipped.
		int nIndex = strAddr.indexOf(':');
		if (nIndex != -1){
			//it is an IPv6 address - check it		
			return Tools.isValidAddressCommon(strAddr);
			
		}
		//assuming it is an IPv4 address - first chech dots	
		nIndex = 0;
		int nCounter = 0;
		while(nIndex > -1) {
			nIndex = strAddr.indexOf(".", nIndex + 1);
			if (nIndex > -1){
				nCounter++;
			}				
		}		
		if (nCounter != 3){
			return false;
		}
		//ok, seems to be a valid IP address
		return Tools.isValidAddressCommon(strAddr);		
	}
	
	private static boolean isValidAddressCommon(String strAddr){
		try {
			// getByName accepts both literals and host names, so any string it resolves is
			// reported as valid.
			InetAddress.getByName(strAddr);
		} catch (UnknownHostException e) {
			return false;
		}		
		return true;
	}
	
	//For testing purpose
	public static void main(String[] args) {
		
		if (args.length < 1) {
			System.out.println("Usage example 2 byte test:" +
					" java ericsson.ein.ss7.commonparts.Tools 65534");
			System.out.println("Usage example 4 byte test: java " +
					"ericsson.ein.ss7.commonparts.Tools 65538 4");
			System.exit(1);
		}
		// One argument runs the 2-byte round trip, and two or more run the 4-byte one; the second
		// argument's value is never read.
		if (args.length < 2) {
			Tools.testOf2(Integer.parseInt(args[0]));
		} else {
			Tools.testOf4(Long.parseLong(args[0]));
		}
	}

	// test 2byte method
	private static void testOf2(int value) {
		byte[] buf = new byte[2];
		int appValueOf2 = 0;
		System.out.println("testOf2");
		buf[0] = Tools.getHiByteOf2(value);
		buf[1] = Tools.getLoByteOf2(value);
		Tools.pBinInt("INPUT: Two octets unsigned", value);
		Tools.pBinByte("High byte", buf[0]);
		Tools.pBinByte("Low byte", buf[1]);
		value = Tools
				.setLoByteOf2(Tools.setHiByteOf2(appValueOf2, buf[0]), buf[1]);
		Tools.pBinInt("RESULT:", value);
		System.out.println("+++++++++++++++++++++");
	}

	// test of 4 byte method
	private static void testOf4(long value) {
		byte[] buf = new byte[4];
		long appValueOf4 = 0;
		System.out.println("testOf4");
		buf[0] = Tools.getHiByteOf4(value);
		buf[1] = Tools.getNextToHiByteOf4(value);
		buf[2] = Tools.getNextToLoByteOf4(value);
		buf[3] = Tools.getLoByteOf4(value);

		Tools.pBinLong("INPUT: Four octets unsigned", value);
		Tools.pBinByte("High byte", buf[0]);
		Tools.pBinByte("Next to high byte", buf[1]);
		Tools.pBinByte("Next to low byte", buf[2]);
		Tools.pBinByte("Low byte", buf[3]);
		// Sets the bytes from high to low on a zero start, so RESULT holds the input's low 32
		// bits.
		value = Tools
				.setLoByteOf4(Tools
						.setNextToLoByteOf4(Tools.setNextToHiByteOf4(Tools
								.setHiByteOf4(appValueOf4, buf[0]), buf[1]),
								buf[2]), buf[3]);

		Tools.pBinLong("RESULT:", value);
		System.out.println("+++++++++++++++++++++");
	}
}
