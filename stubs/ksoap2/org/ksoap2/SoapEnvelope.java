// Stand-in for ksoap2-android, which no registry reachable here serves: only the members this library calls.
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;
}
