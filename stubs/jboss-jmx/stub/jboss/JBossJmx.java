/*
 * STAND-IN, not JBoss's code: the jboss-jmx Ant task of JBoss calls MBean operations on a running
 * JBoss server, which can't run here. This task takes the same nested elements and only logs each
 * invocation that it would make.
 */
package stub.jboss;

import java.util.Iterator;
import java.util.Vector;

import org.apache.tools.ant.Task;

/**
 * &lt;jboss-jmx&gt;&lt;invoke mbean=".." operation=".."&gt;&lt;parameter arg=".."/&gt;&lt;/invoke&gt;&lt;/jboss-jmx&gt;
 */
public class JBossJmx extends Task {

	private Vector invokes = new Vector();

	public Invoke createInvoke() {
		Invoke invoke = new Invoke();
		invokes.add(invoke);
		return invoke;
	}

	public void execute() {
		for (Iterator it = invokes.iterator(); it.hasNext();) {
			Invoke invoke = (Invoke) it.next();
			StringBuffer args = new StringBuffer();
			for (Iterator params = invoke.parameters.iterator(); params.hasNext();) {
				args.append(((Parameter) params.next()).arg);
				if (params.hasNext()) args.append(", ");
			}
			log("would invoke " + invoke.mbean + " " + invoke.operation + "(" + args + ")");
		}
	}

	public static class Invoke {
		private String mbean;
		private String operation;
		private Vector parameters = new Vector();

		public void setMbean(String mbean) { this.mbean = mbean; }
		public void setOperation(String operation) { this.operation = operation; }

		public Parameter createParameter() {
			Parameter parameter = new Parameter();
			parameters.add(parameter);
			return parameter;
		}
	}

	public static class Parameter {
		private String arg;

		public void setArg(String arg) { this.arg = arg; }
	}
}
