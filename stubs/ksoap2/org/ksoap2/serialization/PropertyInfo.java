// Stand-in for ksoap2-android, which no registry reachable here serves: only the members this library calls.
package org.ksoap2.serialization;

public class PropertyInfo {
	public static final Class INTEGER_CLASS = Integer.class;
	public static final Class STRING_CLASS = String.class;

	public String name;
	public Object type;
}
