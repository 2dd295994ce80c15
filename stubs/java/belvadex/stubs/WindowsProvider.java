/*
 * Stand-in provider for the tests and the start: maps the Windows JDK's KeyStore type
 * "Windows-MY" to the stand-in store sun.security.mscapi.KeyStore$MY. Registered by
 * stubs/java.security.
 */
package belvadex.stubs;

import java.security.Provider;

public class WindowsProvider extends Provider {

	public WindowsProvider() {
		super("SunMSCAPI", "1.0", "Stand-in for the Windows certificate store");
		put("KeyStore.Windows-MY", "sun.security.mscapi.KeyStore$MY");
	}

}
