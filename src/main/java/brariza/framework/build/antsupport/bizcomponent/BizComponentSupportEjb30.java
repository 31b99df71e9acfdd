/*
 * Ant task that turns component descriptor XML files into generated EJB sources, deployment
 * descriptors and a build file, all written beside each descriptor. execute loads every template
 * from the template directory into fields, then hands each file matched by the nested filesets to
 * processComponent. processComponent builds a key/value map from the descriptor's elements and its
 * position under a src/java tree. It collects per-method text from the sibling biz directory
 * through processBizUnit into a Buffers pair, then writes each output by expanding ${key}
 * placeholders with processContentWithTemplate. The template fields are shared state, so they must
 * be filled before any component is processed.
 */
package brariza.framework.build.antsupport.bizcomponent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import brariza.framework.util.DocUtils;
import brariza.framework.util.FileUtils;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BizComponentSupportEjb30 extends Task {
	/**
	 * Each template field holds whole file text, read once in execute and reused unchanged for
	 * every component in the run.
	 */
	private String ejbInterfaceTemplate = null;
	private String ejbLocalInterfaceTemplate = null;
	private String ejbBeanTemplate = null;
	private String ejbDdTemplate = null;
	private String ejbDdTemplateIbm = null;
	private String ejbMethodTemplate = null;
	private String ejbBeanMethodTemplate = null;

	private String buildBizTemplate = null;
	private String bizPreFilterTemplate = null;
	private String bizPostFilterTemplate = null;
	private String ejbDdTemplateIbmExt = null;
	/**
	 * Stays null when its template file is absent, and processComponent then skips writing the
	 * matching descriptor.
	 */
	private String jbossDdTemplate = null;

	/**
	 * Raw Vector of FileSet objects that Ant adds for nested fileset elements; every included file
	 * is parsed as a component descriptor.
	 */
	private Vector fileSets = new Vector();
	private String templatedir = null;
	private boolean debugEnabled = false;

	public void setDebugEnabled(boolean debug) {
		debugEnabled = debug;
	}

	public void addFileSet(FileSet files) {
		fileSets.add(files);
	}

	public void setTemplateDir(String templateDir) {
		templatedir = templateDir;
	}

	@Override
	public void execute() throws BuildException {

		// templatedir must be set before execute, since new File with a null string throws
		// NullPointerException.
		File templateDirectory = new File(templatedir);
		if (!templateDirectory.exists() || !(templateDirectory.isDirectory())) {
			throw new BuildException("Directory for Template does not exists or is not a file : " + templateDirectory.getAbsolutePath());
		}

		// Each required template is checked by readTemplate, so the first missing one fails the
		// build before any component output is written.
		ejbInterfaceTemplate = readTemplate(templatedir + "/BizInfRemote.tpf");
		ejbLocalInterfaceTemplate = readTemplate(templatedir + "/BizInfLocal.tpf");
		ejbBeanTemplate = readTemplate(templatedir + "/EjbBean.tpf");
		ejbDdTemplate = readTemplate(templatedir + "/ejb-jar.tpf");
		ejbDdTemplateIbm = readTemplate(templatedir + "/ibm-ejb-jar-bnd.tpf");
		ejbDdTemplateIbmExt = readTemplate(templatedir + "/ibm-ejb-jar-ext.xml");

		buildBizTemplate = readTemplate(templatedir + "/build-biz.xml.tpf");
		ejbMethodTemplate = readTemplate(templatedir + "/MethodEjb.tpf");
		ejbBeanMethodTemplate = readTemplate(templatedir + "/MethodEjbBean.tpf");
		bizPreFilterTemplate = readTemplate(templatedir + "/MethodEjbFilterPre.tpf");
		bizPostFilterTemplate = readTemplate(templatedir + "/MethodEjbFilterPost.tpf");

		// This template alone is optional, so its existence is checked here instead of letting
		// readTemplate fail.
		String jbossFilePath = templatedir + "/jboss.tpf";
		if (new File(jbossFilePath).exists()) {
			jbossDdTemplate = readTemplate(jbossFilePath);
		}

		try {
			Iterator it = fileSets.iterator();
			while (it.hasNext()) {
				FileSet fileset = (FileSet)it.next();
				DirectoryScanner ds = fileset.getDirectoryScanner(getProject());
				String[] files = ds.getIncludedFiles();

				for (int i = 0; i < files.length; i++) {
					// The absolute path is rebuilt from the fileset base directory plus the
					// scanner's relative name.
					File file = new File(fileset.getDir(getProject()) + "/" + files[i]);
					log("Processing file : " + file.getAbsolutePath());
					long time = System.currentTimeMillis();

					processComponent(file);

					time = System.currentTimeMillis() - time;

					log(file.getName() + " has been processed. with time = " + time + "ms elapsed.");

				}
			}
		} catch (RuntimeException e) {
			// The trace is printed and the exception rethrown so Ant still fails; components
			// handled before the failure keep their written files.
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Reads the whole template as one UTF-8 string after an existence check, so a missing file
	 * gives a BuildException naming the path.
	 */
	private String readTemplate(String filepath) {
		File file = new File(filepath);
		if (!file.exists()) {
			throw new BuildException("Teamplate File Not Found : " + filepath);
		}
		return FileUtils.readFileAsString(filepath, "UTF-8");
	}

	/**
	 * Outputs go under the descriptor's own directory: sources and descriptors in an ejb
	 * subfolder, the build file beside the descriptor.
	 */
	private void processComponent(File file) {
		Document doc = DocUtils.getDocumentFromFile(file);
		Element component = doc.getDocumentElement();

		Map param = new HashMap();
		String ejbName = component.getAttribute("fqId");
		// The simple id is the part after the last dot, e.g. fqId a.b.OrderComp gives OrderComp,
		// OrderCompBean and OrderCompLocal; with no dot the whole name is used.
		String ejbId = ejbName.substring(ejbName.lastIndexOf('.') + 1);
		param.put("ejb.name", ejbName);
		param.put("ejbbean.id", ejbId + "Bean");
		param.put("ejb.id", ejbId);
		param.put("component.id", ejbId);
		param.put("component.fqId", ejbName);
		param.put("ejb.remoteid", ejbId);
		param.put("ejb.localid", ejbId + "Local");

		param.put("creator", "buildforge");
		param.put("create.date", new SimpleDateFormat("yyyy.MM.dd").format(new Date()));

		// Only direct element children are read, unknown elements are ignored, and a repeated
		// element overwrites the earlier value.
		NodeList nlist = component.getChildNodes();
		for (int i = 0; i < nlist.getLength(); i++) {
			Node n = nlist.item(i);
			if (n instanceof Element) {
				String eltName = n.getNodeName();
				if ("jndiName".equals(eltName)) {
					param.put("jndi.name", n.getTextContent());
				} else if ("localJndiName".equals(eltName)) {
					param.put("jndi.localname", n.getTextContent());
				} else if ("componentTypeXd".equals(eltName)) {

					String componentTypeXd = n.getTextContent();
					String superClassBean = null;
					// Codes AC, OC and UC pick a matching superclass; any other code falls back to
					// the default one, with a warning logged only in debug mode.
					if (componentTypeXd.equals("AC")) {
						superClassBean = "kis.framework.base.ApplComponent";
					} else if (componentTypeXd.equals("OC")) {
						superClassBean = "kis.framework.base.ObjectComponent";
					} else if (componentTypeXd.equals("UC")) {
						superClassBean = "kis.framework.base.UtilComponent";
					} else {
						if (debugEnabled) {
							log("WARN : 이 컴포넌트 타입을 쓰기로 한 거 맞음? -- " + componentTypeXd);
						}
						superClassBean = "brariza.framework.core.biz.layer.ejb3.DomainComponent";
					}
					param.put("superClassBean", superClassBean);
				} else if ("packageName".equals(eltName)) {
					// One package feeds two keys, e.g. x.y gives x.y.ejb and x.y.biz; the second
					// becomes the prefix of class.id in processBizUnit.
					param.put("package.name", n.getTextContent() + ".ejb");
					param.put("bizunit.package.name", n.getTextContent() + ".biz");
				} else if ("bizGroupXd".equals(eltName)) {
					param.put("bizGroupXd.name", n.getTextContent());
				} else if ("description".equals(eltName)) {
					param.put("description", n.getTextContent());
				} else if ("ejbVersion".equals(eltName)) {
					param.put("ejb.version", n.getTextContent());
				} else if ("transactionTimeoutSeconds".equals(eltName)) {
					String timeout = n.getTextContent();
					// An empty element defaults the timeout to 30; with no element the key stays
					// unset.
					if (timeout == null || timeout.equals("")) {
						param.put("transaction.timeout", "30");
					} else {
						param.put("transaction.timeout", timeout);
					}
				}
			}
		}

		// read src/java/kis/appl/..부분 데이터 가져오기
		File proj = file;
		// Sliding window of the last seven path names walked, newest at index 0, so only seven
		// levels are kept.
		String[] previousDirNames = new String[7]; // path 부분 저장용 (현재 컴포넌트 - src - java - kis - appl - spl - comp
		previousDirNames[0] = proj.getName();
		for (int i = 1; i < previousDirNames.length; i++) {
			previousDirNames[i] = null;
		}

		int componentPackageIdx = -1;
		// Trace for /w/proj/src/java/a/b/c/comp.xml: after six steps the window holds src, java,
		// a, b, c, comp.xml and proj is the directory above src, giving project proj.
		do {
			for (int i = previousDirNames.length - 1; i > 0; i--) {
				previousDirNames[i] = previousDirNames[i - 1];
			}
			previousDirNames[0] = proj.getName();

			proj = proj.getParentFile();
			componentPackageIdx++;
			// Reaching the file-system root without a src/java pair leaves project and the path
			// keys unset, so templates get empty text for them.
			if (proj == null) break;

			if ("src".equals(previousDirNames[0]) && (("java").equals(previousDirNames[1]))) {
				param.put("project", proj.getName());
				String componentPath = "";
				// Index 2 is the first name below java, and the bound stops before the slot
				// holding the duplicated start name; in the trace component.path is
				// a/b/c/comp.xml.
				for (int j = 2; j < componentPackageIdx && j < previousDirNames.length; j++) {
					if (j > 2) componentPath += "/";
					componentPath += previousDirNames[j];
				}

				param.put("component.path", componentPath);
				// With no '/' in component.path, common.path is empty.
				param.put("common.path", componentPath.substring(0, Math.max(componentPath.lastIndexOf('/'), 0)));
				// In the trace these are b and c; with fewer levels below java the slots may hold
				// the file name or null.
				param.put("common.id", previousDirNames[3]);
				param.put("sub.system.id", previousDirNames[4]);
				break;
			}
		} while (true);

		doc = null;
		if (debugEnabled) log(param.toString());

		// process biz files
		File bizDir = new File(file.getParent() + "/biz");
		// listFiles returns null when biz is not a readable directory, and it gives no order, so
		// method order in the outputs follows the listing.
		File[] bizunitFiles = bizDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".bizunit");
			}
		});

		// Both buffers start empty; with no bizunit files the interface and bean get no extra
		// methods.
		Buffers ejbBuffer = new Buffers();

		if (bizunitFiles != null) {
			for (int j = 0; j < bizunitFiles.length; j++) {
				processBizUnit(bizunitFiles[j], ejbBuffer, param);
			}
		}

		File metadir = new File(file.getParent() + "/ejb/META-INF");
		// mkdirs also creates the ejb parent, which the source files below need.
		if (!metadir.exists()) metadir.mkdirs();

		// process
		FileUtils.writeFileWithString(processContentWithTemplate(ejbLocalInterfaceTemplate, param, false), file.getParent() + "/ejb/" + param.get("ejb.localid") + ".java", "UTF-8", false);
		FileUtils.writeFileWithString(processContentWithTemplate(ejbDdTemplate, param, false), file.getParent() + "/ejb/META-INF/ejb-jar.xml", "UTF-8", false);
		FileUtils.writeFileWithString(processContentWithTemplate(ejbDdTemplateIbm, param, false), file.getParent() + "/ejb/META-INF/ibm-ejb-jar-bnd.xml", "UTF-8", false);
		FileUtils.writeFileWithString(processContentWithTemplate(ejbDdTemplateIbmExt, param, false), file.getParent() + "/ejb/META-INF/ibm-ejb-jar-ext.xml", "UTF-8", false);
		// Only this output keeps placeholders that have no value, so unresolved ${...} text
		// survives in the generated build file.
		FileUtils.writeFileWithString(processContentWithTemplate(buildBizTemplate, param, true), file.getParent() + "/build-biz.xml", "UTF-8", false);

		String ejbInterfaceText = processContentWithTemplate(ejbInterfaceTemplate, param, false);
		// The method text is spliced in before the template's last closing brace; a template
		// without any "}" makes substring throw StringIndexOutOfBoundsException.
		ejbInterfaceText = ejbInterfaceText.substring(0, ejbInterfaceText.lastIndexOf("}")) + ejbBuffer.getEjbBuf().toString() + "}\n";
		FileUtils.writeFileWithString(ejbInterfaceText, file.getParent() + "/ejb/" + param.get("ejb.id") + ".java", "UTF-8", false);
		String ejbBeanText = processContentWithTemplate(ejbBeanTemplate, param, false);
		ejbBeanText = ejbBeanText.substring(0, ejbBeanText.lastIndexOf("}")) + ejbBuffer.getEjbBeanBuf().toString() + "}\n";
		FileUtils.writeFileWithString(ejbBeanText, file.getParent() + "/ejb/" + param.get("ejbbean.id") + ".java", "UTF-8", false);

		if (jbossDdTemplate != null) {
			FileUtils.writeFileWithString(processContentWithTemplate(jbossDdTemplate, param, false), file.getParent() + "/ejb/META-INF/jboss.xml", "UTF-8", false);
		}
	}

	/**
	 * Appends one interface method and one bean method per method element to the shared buffers,
	 * all expanded from a copy of the component map.
	 */
	private void processBizUnit(File bizunitMetaFile, Buffers buffer, Map param) {
		Document doc = DocUtils.getDocumentFromFile(bizunitMetaFile);

		Element bizunit = doc.getDocumentElement();

		// The copy keeps method-level keys out of the component map, which is reused for the
		// component outputs after all bizunits.
		Map methodParam = new HashMap(param);
		methodParam.put("catch", "");

		String bizunitId = bizunit.getAttribute("id");
		// E.g. bizunit id Pay in package x.y gives class.id x.y.biz.Pay.
		methodParam.put("class.id", param.get("bizunit.package.name") + "." + bizunitId);

		List methodList = DocUtils.getChildrenElements(DocUtils.getFirstChildElement(bizunit, "method-list"), "method");

		for (int i = 0; i < methodList.size(); i++) {
			Element method = (Element)methodList.get(i);
			String methodId = method.getAttribute("id");
			methodParam.put("method.id", methodId);
			if (debugEnabled) log(".\nFOR METHOD " + methodId + ", ");
			// Stays null for any code other than 02, 03 or 04, or with no txMethodXd element; the
			// null value expands as empty text.
			String transAttr = null;
			StringBuffer preprocess = new StringBuffer();
			StringBuffer postprocess = new StringBuffer();
			String catchphrase = null;

			NodeList nlist = method.getChildNodes();
			for (int j = 0; j < nlist.getLength(); j++) {
				Node n = nlist.item(j);
				if (n instanceof Element) {
					String eltName = n.getNodeName();
					if ("txMethodXd".equals(eltName)) {
						String transAttrXd = n.getTextContent();
						if ("02".equals(transAttrXd)) {
							transAttr = "NOT_SUPPORTED";
						} else if ("03".equals(transAttrXd)) {
							transAttr = "REQUIRED";
						} else if ("04".equals(transAttrXd)) {
							transAttr = "REQUIRES_NEW";
						}
					} else if ("exception-list".equals(eltName)) {
						List exceptionList = DocUtils.getChildrenElements(((Element)n), "exception");
						for (int k = 0; k < exceptionList.size(); k++) {
							String exception = ((Element)exceptionList.get(k)).getTextContent();
						}
					} else if ("preprocess-list".equals(eltName)) {
						List preprocessList = DocUtils.getChildrenElements(((Element)n), "preprocess");

						for (int k = 0; k < preprocessList.size(); k++) {
							String prefilter = ((Element)preprocessList.get(k)).getTextContent();
							// Each filter template sees only this one key, not the component or
							// method keys.
							Map filterParam = new HashMap();
							filterParam.put("filter.class.fqId", prefilter);
							preprocess.append(processContentWithTemplate(bizPreFilterTemplate, filterParam, false)).append('\n');
						}
					} else if ("postprocess-list".equals(eltName)) {
						List postprocessList = DocUtils.getChildrenElements(((Element)n), "postprocess");

						for (int k = 0; k < postprocessList.size(); k++) {
							String postfilter = ((Element)postprocessList.get(k)).getTextContent();
							Map filterParam = new HashMap();
							filterParam.put("filter.class.fqId", postfilter);
							postprocess.append(processContentWithTemplate(bizPostFilterTemplate, filterParam, false)).append('\n');
						}
					}
				}
			}

			// These are set on every method, so filters and the transaction attribute from one
			// method never carry into the next.
			methodParam.put("trans.attr", transAttr);
			methodParam.put("preprocess", preprocess.toString());
			methodParam.put("postprocess", postprocess.toString());

			// The same map drives both method templates, so they see identical method.id,
			// trans.attr and filter text.
			String ejbMethod = processContentWithTemplate(ejbMethodTemplate, methodParam, false);
			buffer.getEjbBuf().append(ejbMethod).append('\n');

			String ejbBeanMethod = processContentWithTemplate(ejbBeanMethodTemplate, methodParam, false);
			buffer.getEjbBeanBuf().append(ejbBeanMethod).append('\n');
		}
	}

	// template 에 추가되는 부분은 ${} 으로 나타냄
	private String processContentWithTemplate(String template, Map param, boolean shouldRetainNullParam) {
		// Works line by line: each ${key} found is replaced by its value, e.g. with a=x and retain
		// off, p=${a}/${b} becomes p=x/, and with retain on p=x/${b}.
		String line = null;
		BufferedReader reader = new BufferedReader(new StringReader(template));
		StringBuffer buf = new StringBuffer();
		try {
			while ((line = reader.readLine()) != null) {
				String value = null;
				int idx1 = 0;
				String key1 = "${";
				String key2 = "}";

				// Substitution restarts at the same index, so a substituted value is scanned again
				// and any ${...} inside it is expanded too. A placeholder must open and close on
				// one line, because the template is read line by line. An opening marker with no
				// closing brace after it is kept as written.
				while ((idx1 = line.indexOf(key1, idx1)) > -1) {
					int idx2 = line.indexOf(key2, idx1 + key1.length());
					if (idx2 > -1) {
						String key = line.substring(idx1 + key1.length(), idx2);
						value = (String)param.get(key);
						if (value == null) {
							if (debugEnabled) log("WARN : No value for key=" + key1 + key + key2);
							if (shouldRetainNullParam) {
								// Jumps past the whole placeholder so it is kept literally and
								// scanning resumes after it.
								idx1 = idx1 + key1.length() + key.length() + key2.length();
								continue;
							} else {
								value = "";
							}
						}

						// idx1 is left at the start of the inserted value, which is why that value
						// is scanned again.
						line = line.substring(0, idx1) + value + line.substring(idx2 + key2.length());
					} else {
						break;
					}
				}
				buf.append(line).append('\n');
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
		return buf.toString();
	}

	/**
	 * Pair of accumulators filled by processBizUnit across all bizunit files of one component and
	 * read once when writing the interface and bean.
	 */
	private class Buffers {
		private StringBuffer ejbText;
		private StringBuffer ejbBeanText;

		public Buffers() {
			ejbText = new StringBuffer();
			ejbBeanText = new StringBuffer();
		}

		public StringBuffer getEjbBuf() {
			return ejbText;
		}

		public StringBuffer getEjbBeanBuf() {
			return ejbBeanText;
		}
	}
}
