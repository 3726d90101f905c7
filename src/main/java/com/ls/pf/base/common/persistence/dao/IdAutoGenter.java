/*
 * Produces long ids from a 16-bit counter, 24 bits of the creation time, the last byte of the
 * local host address, and a process number taken from a system property or a UDP socket's local
 * port. All instances share the counter and process number.
 */
package com.ls.pf.base.common.persistence.dao;

import com.ls.pf.base.exception.PlatformError;

import java.net.DatagramSocket;
import java.net.InetAddress;

public class IdAutoGenter {
	private long idSeed = 0;
	private static long idIndex = 0;
	private static DatagramSocket udpSocket;
	private static int processUdpId;
	private static String AMBER_UDP_PROPERTY_NAME="amber_udp_process_Id"; 
	/**
	 * The process number is written back to a system property, so later instances in the same JVM
	 * read it instead of opening a socket.
	 */
	public IdAutoGenter(){
		try {
			// the local port of a UDP socket serves as a per-process discriminator
			if (processUdpId == 0){
				String udpId=System.getProperty(AMBER_UDP_PROPERTY_NAME); 
				if(udpId!=null){
					processUdpId=Integer.parseInt(udpId);
				}
				else if (udpSocket == null) {
					synchronized (getClass()) {
						if (udpSocket == null) {
							udpSocket = new DatagramSocket();
						}
					}
					processUdpId = udpSocket.getLocalPort();
					System.setProperty(AMBER_UDP_PROPERTY_NAME, String.valueOf(processUdpId));
				}
			}
			// from the low bits: 16 of counter, 24 of time, 24 of the process and host discriminator
			idSeed = System.currentTimeMillis() & 0xFFFFFFl;		
			// With processUdpId 1 and address byte 2, ((1<<8)+2)<<24 places 258 above the 24 time
			// bits before the final shift.
			idSeed +=
			((((long) processUdpId << 8) +
					(InetAddress.getLocalHost().getAddress()[3] & 0xFF))<<24);
			idSeed <<= 16;
		} catch (Exception e) {
			throw new PlatformError("BASE_PERSISTENCE_ERROR", e, getClass());
		}
	}
	
	/**
	 * Shared by all instances and synchronized. It runs 1 to 65535 and then wraps to 0, so ids
	 * from one instance repeat after 65536 calls.
	 */
	private static synchronized long getNextLocalId(){
		idIndex = ((idIndex + 1) & 0xFFFF);
		return idIndex;
	}
	
	public long nextId() {
		return idSeed + getNextLocalId();
	}

}
