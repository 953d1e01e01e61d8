package com.sap.rdebug.proxy;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class to handle command line arguments in the classical style "-options
 * options value"
 */
public abstract class ClassicArgument {

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return true if option is set
	 */
	public boolean isSet() {
		return isSet;
	}

	/**
	 * The Name mustn't contain spaces, a value is presented in the next array element
	 */
	protected ClassicArgument(String name, boolean hasValue) {
		// A null name throws NullPointerException here rather than IllegalArgumentException.
		if (!name.startsWith("-")) 
			throw new IllegalArgumentException("All options must start with -, but was: " + name);
		
		this.name = name;
		this.hasValue = hasValue;
	}

	private final String name;
	private final boolean hasValue;
	private boolean isSet = false;
	private String value = null;

	// ------------------------------------------------------------
	/**
	 * @return true if this option has a value (i.e. a value is expected
	 *         afterwards)
	 */
	public boolean hasValue() {
		return hasValue;
	}

	/**
	 * If hasValue, then value can be queried via this method
	 * 
	 * @return the optional value
	 */
	public String getValue() {
		return value;
	}

	// ------------------------------------------------------------

	/**
	 * Returns name;hasValue;isSet;value = [name];[true|false];[true|false];[value]
	 */
	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder(this.name).append(";");
		ret.append("hasValue=").append(this.hasValue).append(";");
		ret.append("isSet=").append (this.isSet).append (";");
		ret.append("value=").append (this.value);
		return ret.toString();
	}
	
	/**
	 * All instances of this class are equal, if they have the same name
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) 
			return true;
		
		if (!(other instanceof ClassicArgument)) 
			return false;
		
		ClassicArgument otherCah = (ClassicArgument) other;
		return this.name.equals(otherCah.name);
	}

	/**
	 * @return name.hashCode()
	 */
	@Override
	public int hashCode() {
		return this.name.hashCode();
	}
	
	// ------------------------------------------------------------

	/**
	 * Parses the arguments, so that in subsequent queries, the options can be
	 * queried
	 * 
	 * @param args
	 *            the arguments to parse
	 * @param clazz
	 *            the class whose public static option fields are used
	 * @throws IllegalArgumentException
	 *             if a required value is not present or if the client uses this
	 *             class in a semantically wrong way
	 */
	public static <C extends ClassicArgument> void parse(String[] args,
			Class<C> clazz) throws IllegalArgumentException {

		// Determine the static option fields
		Field[] fields = clazz.getFields();
		// Options are matched by exact name, so every public static option field needs a distinct
		// name.
		Map<String,ClassicArgument> handlers = new HashMap<String,ClassicArgument>();
		for (Field f : fields) {
			// getFields returns only public fields, so non-public option fields are ignored.
			if (Modifier.isStatic(f.getModifiers()) && ClassicArgument.class.isAssignableFrom(f.getType())) {
				try {
					ClassicArgument ah = (ClassicArgument) f.get(null);
					
					// detects code smells that are invisible to the compiler
					if (handlers.put(ah.getName(), ah) != null)
						throw new IllegalArgumentException ("Subclass '" + clazz.getName() + "' defines option twice: " + ah.getName());
				} catch (IllegalArgumentException ex) {
					// Rewraps both the duplicate-name error and reflection failures with their
					// cause.
					throw new IllegalArgumentException ("Subclass '" + clazz.getName() + "' has been defined in an illegal way", ex);
				} catch (IllegalAccessException ex) {
					throw new IllegalArgumentException ("Subclass '" + clazz.getName() + "' has been defined in an illegal way", ex);
				}
			}
		}

		// Determine the options in the command line arguments
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			// Arguments that match no option are ignored.
			ClassicArgument ah = handlers.get(arg);

			// State is written into the shared static instances, which callers then query
			// directly.
			if (ah != null) {
				// Arguments may only be queried via the handlers.
				ah.isSet = true;
				if (ah.hasValue) {
					int j = i + 1;
					if (j >= args.length)
						throw new IllegalArgumentException(
								"Value not present for option: " + arg);

					// The value is not skipped; the next iteration sees it, but because it is no
					// option name it matches nothing.
					String val = args[j];
					// Disallow to misuse another argument as an argument's
					// value
					if (handlers.containsKey(val))
						throw new IllegalArgumentException(
								"Value not present for option (Name clash with another option): "
										+ arg);

					ah.value = val;
				}
			}
		}
	}	
}
