// Stand-in for ksoap2-android, which no registry reachable here serves: only the members this library calls.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
	public Object bodyOut;
	public Object bodyIn;
	public boolean dotNet;

	public SoapSerializationEnvelope(int version)
	{
	}

	/**
	 * The first property of the response body's element, the method's returned object; null where there is none.
	 */
	public Object getResponse()
	{
		if ( !(bodyIn instanceof SoapObject) || (((SoapObject) bodyIn).getPropertyCount() == 0) )
		{
			return null;
		}

		return ((SoapObject) bodyIn).getProperty(0);
	}
}
