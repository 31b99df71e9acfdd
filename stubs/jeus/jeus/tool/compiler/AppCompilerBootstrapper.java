/*
 * STAND-IN, not JEUS's code: JEUS 5 is an application server that can't run here. This class
 * takes the place of its EJB compiler in <jeus home>/lib/system/bootstrap.jar. It compiles
 * nothing: it prints the two system properties and the arguments it was given, and exits
 * non-zero when the target (the last argument) doesn't exist.
 */
package jeus.tool.compiler;

import java.io.File;

public class AppCompilerBootstrapper {

	public static void main(String[] args) {
		System.out.println("jeus.home=" + System.getProperty("jeus.home"));
		System.out.println("jeus.server.classpath=" + System.getProperty("jeus.server.classpath"));
		StringBuffer line = new StringBuffer("arguments:");
		for (int i = 0; i < args.length; i++)
			line.append(' ').append(args[i]);
		System.out.println(line);
		if (args.length == 0 || !new File(args[args.length - 1]).exists()) {
			System.err.println("target does not exist");
			System.exit(1);
		}
	}
}
