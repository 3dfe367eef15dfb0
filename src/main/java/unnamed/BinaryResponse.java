/*
 * Abstract base for binary server responses: it stores decoded fields as key/value pairs and
 * derives status, status detail, session id and transaction data from them. fromBytes picks a
 * concrete subclass from the first byte of the raw message. Subclasses supply the header, body,
 * decode and getNext. setValue fills the two parallel vectors and getValue reads them. The part
 * methods always describe a single, complete, one-part message.
 */
package unnamed;

import java.util.Vector;

public abstract class BinaryResponse extends Response
{
	public String name;
	/**
	 * keys and values are parallel: the key at index i names the value at index i, and setValue
	 * appends to both so their lengths stay equal.
	 */
	public Vector keys;
	public Vector values;
	public String headerText;
	public String type;
	public String sessionId;
	public boolean pollRequested=false;
	public String transactionId;

	private BinaryResponse(){}

	/**
	 * Zero is the only value isSuccess accepts as success.
	 */
	public short resultCode =0;

	public BinaryResponse(String name,short status)
	{
		this.name = name;
		resultCode = status;
		// Capacity 5 is only the starting size; the vectors grow as setValue adds pairs.
		keys = new Vector(5);
		values = new Vector(5);
	}

	public final static BinaryResponse fromBytes(byte[] bytes)
	{
		// A null or zero-length array yields null rather than a response object.
		if (bytes==null || bytes.length==0)
			return null;
		else if (bytes[0]=='\003')
			return new EncodedResponse(bytes);
		else
		{
			// Any first byte other than 3 is only logged, and control reaches the null return
			// below.
			String encoded=MiscUtils.bytesToString(bytes);
			String key=encoded.substring(0,Math.min(3,encoded.length())).toUpperCase();
			DebugLog.log("No applicable parser found for incoming message");
		}
		return null;                                                    // We do not know how to handle this
	}

	public final boolean isSuccess()
	{
		if (resultCode == 0)
			return true;
		else
			return false;
	}

	public String getName()
	{
		return name;
	}

	abstract public String getBody();

	abstract public String getHeader();

	public final String getStatus()
	{
		// ST holds either a plain String code or a Vector whose first element is the code; any
		// other or missing value yields null.
		Object value = getValue("ST");
		if (value instanceof String)
			return (String)value;
		else if (value instanceof Vector)
			return (String)((Vector)value).elementAt(0);
		else
			return null;
	}

	public final String getStatusDetail()
	{
		// The detail is the second element of an ST vector, so a plain String or a one-element
		// vector yields null.
		Object value = getValue("ST");
		if (value instanceof Vector)
		{
			Vector vector=(Vector)value;
			if (vector.size()>1)
				return (String)vector.elementAt(1);
		}
		return null;
	}

	public final boolean hasError()
	{
return false;
	}

	public final int getErrorCode()
	{
return -1;
	}

	public final int getLength()
	{
return -1;
	}

	public final Object getValue(String name)
	{
		// indexOf matches with equals and setValue never replaces, so a repeated key resolves to
		// its first value: after setValue("ST","200") and setValue("ST","500"), getValue("ST")
		// returns "200".
		int index=keys.indexOf(name);
		if (index!=-1)
			return values.elementAt(index);
		else
			return null;
	}

	public final void setValue(String key,Object value)
	{
		keys.addElement(key);
		values.addElement(value);
	}

	abstract public BinaryResponse decode();

	public final boolean isKnownType(boolean includeDi)
	{
		// type must be set before this call; "DI" counts as known only when includeDi is true.
		if (type.equals("PN") ||
		type.equals("NM") ||
		(includeDi && type.equals("DI"))||
		type.equals("IU") ||
		type.equals("GG") ||
		type.equals("RI") ||
		type.equals("IR") ||
		type.equals("PO") ||
		type.equals("PR") ||
		type.equals("UL")
		)
			return true;
		else
			return false;
	}

	public final Object getAttribute(String name)
	{
		return getValue(name);
	}

	public final String getTransactionId()
	{
		return transactionId;
	}

	/** the WV result code */
	public final String getCode()
	{
		return getStatus();
	}

	public final String getDescription()
	{
		return getStatusDetail();
	}

	/** the WV SessionID: of the login answer for RL, else of the session header */
	public final String getSessionId()
	{
		// For RL responses, or when no header session id was stored, the id comes from the SI
		// value instead.
		if (!"RL".equals(type) && sessionId != null)
			return sessionId;
		return (String)getValue("SI");
	}

	/** the result code, shown in the error dialog */
	public final String getType()
	{
		return getCode();
	}

	public final String getText()
	{
		return getCode();
	}

	public final Response asResponse()
	{
		return this;
	}

	public final String describe()
	{
		return type + " " + getHeader() + " code=" + getCode() + " " + getBody();
	}

	/** a WV message is never split into parts */
	public final boolean isMultiPart()
	{
		return false;
	}

	public final boolean isLastPart()
	{
		return true;
	}

	public final int getPartNumber()
	{
		return 0;
	}

	public final int getPartCount()
	{
		return 1;
	}

	public final boolean isServerOriginated(boolean includeDi)
	{
		return isKnownType(includeDi);
	}

	/** the next transaction of the same message, or null */
	abstract public BinaryResponse getNext();

}
