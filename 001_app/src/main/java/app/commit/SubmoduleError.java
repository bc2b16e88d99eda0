/*
 * An application exception that carries a message plus one extra string, which getValue returns.
 */
package app.commit;

import app.mibelio.errors.AppException;

public class SubmoduleError extends AppException
{
	private final String value;
	
	public SubmoduleError(String message, String value)
	{
		super(message);
		this.value = value;
	}
	
	public String getValue()
	{
		return this.value;
	}
}
