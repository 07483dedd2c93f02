package com.norbevia.crconfig.data;

/**
 * The system password (cfg:systemPassword); never shown, edited with a confirmation.
 */
public class SystemPasswordParameter extends StringParameter
{
	public SystemPasswordParameter(String namespace, String dataType)
	{
		super(namespace, dataType);
	}

	/**
	 * @return the password the editor starts from
	 */
	public Object getPart()
	{
		return getValue();
	}

	public String getDisplayValue()
	{
		// Returns cnfgPasswordLabel instead of the value, so the stored password is not what is
		// displayed.
		return cnfgPasswordLabel;
	}
}
