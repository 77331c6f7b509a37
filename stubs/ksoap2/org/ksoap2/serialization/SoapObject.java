// Stand-in for ksoap2-android, which no registry reachable here serves: only the members this library calls.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SoapObject implements KvmSerializable {
	private final String namespace;
	private final String name;
	private final List<String> names = new ArrayList<>();
	private final List<Object> values = new ArrayList<>();

	public SoapObject(String namespace, String name)
	{
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace()
	{
		return namespace;
	}

	public String getName()
	{
		return name;
	}

	public SoapObject addProperty(String name, Object value)
	{
		names.add(name);
		values.add(value);
		return this;
	}

	/**
	 * The named property as text, "" where it is absent or null.
	 */
	public String getPropertySafelyAsString(String name)
	{
		final int index = names.indexOf(name);
		final Object value = (index < 0) ? null : values.get(index);
		return (value == null) ? "" : value.toString();
	}

	@Override
	public Object getProperty(int index)
	{
		return values.get(index);
	}

	@Override
	public int getPropertyCount()
	{
		return values.size();
	}

	@Override
	public void setProperty(int index, Object value)
	{
		values.set(index, value);
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info)
	{
		// This stub fills in only the name; ksoap2's SoapObject also copies the property's type,
		// namespace and value into info.
		info.name = names.get(index);
	}
}
