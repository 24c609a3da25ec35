/*
 * Package helpers that turn strings into NUL-terminated US-ASCII bytes, resolve the local host
 * name with fallbacks, and locate the source file and line of code that called a logger method.
 * When the class loads, METHOD_NAMES is filled by reflection with the names of SimpleLogger's
 * public methods that contain "Trace". The stack scan matches frames against these names and reads
 * the caller's frame, which is printed on the next line. findFilename and findLineNumber each
 * rescan the stack on their own.
 */
package ericsson.ein.ss7.commonparts.logdaemonmanager.logmessage;

import ericsson.ein.ss7.commonparts.util.Tools;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/** Tools used by LogData classes. */
class LogDataTools
{
	/**
	 * Terminator appended to every converted string, so each byte array ends in a zero byte.
	 */
	private static final String LOGDATA_ADDON = "\0";

	private LogDataTools()
	{
	}

	/**
	 * Returns null for null input. Otherwise "ab" becomes 3 bytes, the last one zero.
	 * String.getBytes replaces characters outside ASCII with '?'.
	 */
	static byte[] convertToBytes(String string)
	{
		byte[] ret = null;
		if (null != string) {
			try {
				String str = string + LOGDATA_ADDON;
				ret = str.getBytes("US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return ret;
	}
	
	/**
	 * Tries the JVM host lookup first, then the output of the hostname command. It keeps
	 * "undefinedHost" if the command fails or prints nothing.
	 */
	static byte[] prepareHostname(){
		String hostname = "undefinedHost"; 
		try {
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			try {
				String output = Tools.cmdExec("hostname").trim();
				if (output.length() > 0) {
					hostname = output;
				}
			} catch (Exception e1) {
			}
		}
		
		return convertToBytes(hostname);
	}
	
	static String findFilename(){
		String filenameLine = getFileFromStack();
		String filename = "UnknownFile";
		if(filenameLine != null){
			int colon = filenameLine.indexOf(":");
			filename = colon == -1 ? filenameLine : filenameLine.substring(0, colon);
		}
		return filename;
	}
	
	/**
	 * For "App.java:42" this returns 42. It returns -1 when no logger frame is found or the text
	 * has no colon.
	 */
	static int findLineNumber(){
		String filenameLine = getFileFromStack();
		int lineNumber = -1;
		if(filenameLine != null && filenameLine.indexOf(":") != -1){
			String lineNumberStr = filenameLine.substring(filenameLine.indexOf(":")+1);
			lineNumber = Integer.parseInt(lineNumberStr);
		}
		return lineNumber;
	}
	
	private static String getFileFromStack(){
		List stackLines = new LinkedList();
		String fullStackTrace = Tools.getStackTrace(new Throwable());
		StringTokenizer stackTraceTokenizer = new StringTokenizer(fullStackTrace, "\n");
		
		while(stackTraceTokenizer.hasMoreTokens()){
			String line = stackTraceTokenizer.nextToken().trim();
			if(!line.equalsIgnoreCase("java.lang.Throwable")){
				stackLines.add(line);
			}
		}
		
		String lineForMethod = null;
		ListIterator lineIterator = stackLines.listIterator();
		while (lineIterator.hasNext() && lineForMethod == null) {
			String line = (String) lineIterator.next();
			// A line such as "at com.x.App.run(App.java:42)" is cut to "at com.x.App.run" and then
			// to "run", which is compared with the logger method names.
			String methodName = line.substring(0, line.indexOf("(")); 
			methodName = methodName.substring(methodName.lastIndexOf(".")+1);
			if(METHOD_NAMES.contains(methodName)){
				// The line after a matching logger frame is its caller's frame, and the text
				// inside its parentheses, e.g. "App.java:42", is returned.
				lineForMethod = (String) lineIterator.next();
			}
		}
		
		String ret = null;
		
		if(lineForMethod != null){
			int p1 = lineForMethod.indexOf("(");
			int p2 = lineForMethod.indexOf(")");
			if((p1 != -1) && (p2 != -1)){
				ret = lineForMethod.substring(p1+1, p2);
			}
		}
		
		return ret;
	}
	
	/**
	 * If SimpleLogger cannot be loaded, the set stays empty, so every lookup falls back to
	 * "UnknownFile" and -1.
	 */
	private static Set getLoggerInterfaceMethodNames() {
		Set methodNames = new HashSet();
		
		String mainPackage = "ericsson.ein.ss7.commonparts.logdaemonmanager.";
		Map classNamesToStartName = new HashMap();
		classNamesToStartName.put(mainPackage + "SimpleLogger", "Trace");

		try {
			for (Iterator names = classNamesToStartName.entrySet().iterator(); names.hasNext();) {
				Map.Entry classNameStartName = (Map.Entry) names.next();
				
				Method[] methods = Class.forName((String) classNameStartName.getKey()).getMethods();
				for (int i = 0; i < methods.length; i++) {
					String methodName = methods[i].getName();
					
					if(methodName.indexOf((String) classNameStartName.getValue()) != -1){
						methodNames.add(methodName);
					}
				}
			}
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
		
		return methodNames;
	}
	
	private static final Set METHOD_NAMES = getLoggerInterfaceMethodNames();


}
