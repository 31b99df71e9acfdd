/*
 * Works out which jars in the deploy area depend on an EJB module, then either touches them or
 * runs nested redeploy tasks for each one. execute gathers the candidate jars from the nested
 * check filesets and passes them to getTouchableSet. That method seeds a set with the module file
 * and the interface names the module exposes. It then keeps adding any jar whose classes reference
 * a known interface, together with that jar's own interfaces, until a pass adds nothing. Interface
 * names come from META-INF/ejb-jar.xml, read either through the DocumentBuilder built in the
 * constructor or through a line scanner. When useEjb3 is set, javax.ejb.Remote/Local annotations
 * found in .jar files are added too.
 */
package brariza.framework.build.antsupport.jboss.redeploy;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javassist.ClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.ClassFile;
import javassist.bytecode.annotation.Annotation;
import javassist.bytecode.annotation.ArrayMemberValue;
import javassist.bytecode.annotation.ClassMemberValue;
import javassist.bytecode.annotation.MemberValue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import brariza.framework.util.DocUtils;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.RuntimeConfigurable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * EJB CLASS를 외부에서 참조하는 파일들을 deploy directory에서 찾아 
 * classloading이 되도록 touch를 칠지 redeploy task를 실행한다.
 * prereq-condition을 함께 사용한다. 
 * 
 * &lt;property name="dir.ejb" value="${dir.dist.data}/${application.name}/${module.ejb.name}"/&gt;
 * &lt;property name="module.ejb.jar" value="${module.ejb.name}.jar"/&gt;
 * &lt;property name="module.ejb.jar.fqpn" value="${jboss.server.deploy.dir}/${module.ejb.jar}"/&gt;
 * &lt;target name="main"&gt;
 * &lt;targetname="jboss.redeploy.jars"&gt;
 *    &lt;nexbuildprereq:propertyExists name="dir.ejb"/&gt;
 *   &lt;nexbuild:redeploy verbose="true" file="${module.ejb.jar.fqpn}" &gt;
 *       &lt;!-- executeSubTask="true" doSelf="true" --&gt;
 *        &lt;check dir="${dir.ejb}" includes="**\*.ejb" /&gt;
 *        &lt;jboss-jmx target="..."&gt;
 *           &lt;!-- [###checking ${module.ejb.jar.fqpn}###] (...)service=mainDeployer (...) --&gt;
 *           &lt;invoke mbean="jboss.system:service=MainDeployer" operation="redeploy"&gt;
 *              &lt;parameter arg="${filepath}"/&gt;
 *           &lt;/invoke&gt;
 *        &lt;/jboss-jmx&gt;
 *      &lt;/nexbuild:redeploy&gt;
 *    &lt;nexbuildprereq:else/&gt;
 *    &lt;echo&gt;$/{dir.ejb} is not here.&lt;/echo&gt;
 *    &lt;/nexbuildprereq:propertyExists&gt;
 * &lt;/target&gt;
 */
public class TouchReferencingJars extends org.apache.tools.ant.Task implements org.apache.tools.ant.TaskContainer {
	private static final String JBOSS_REDEPLOY_TARGET_URI = "jboss.redeploy.target.uri";
	private DocumentBuilderFactory dbf = null;
	private DocumentBuilder builder = null;
	private boolean executeSubTask = false;

	public TouchReferencingJars() {
		try {
			// The builder is created once and reused for every descriptor parse. Namespace
			// awareness is off, so getInfSetDom can match plain tag names such as
			// "enterprise-beans". Any failure here makes the task impossible to construct.
			dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(false);
			builder = dbf.newDocumentBuilder();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Holds the filesets from nested check elements. Every file they include is opened as a
	 * JarFile in getTouchableSet, so anything that is not a jar makes the build fail.
	 */
	private Vector filesToCheck = new Vector(); // <FileSet>
	
    /**
     * The deployed module whose interfaces seed the dependency search. It is always put into the
     * result set and then removed again unless doSelf is set.
     */
    File file = null;
    File dir = null;
    /**
     * Selects DOM parsing (true) or the line scanner (false) for reading ejb-jar.xml.
     */
    boolean useXmlParser = false;
    /**
     * Defaults to true, which adds the annotation scan for files whose names end in ".jar".
     */
    boolean useEjb3 =  true;
    boolean verbose = false;
    boolean doSelf = false;
    
	/**
	 * Every nested task, in declaration order. The loop in execute skips any task named "check".
	 */
	private Vector nestedTasks = new Vector(); // <Task>

    public void setFile(File file)           { this.file = file; }
    public void setVerbose(boolean verbose)  { this.verbose = verbose; }

    public void addCheck(org.apache.tools.ant.types.FileSet fileset) {
		filesToCheck.add(fileset);
	}
	public void setUseXmlParser(boolean useXmlParser) {
		this.useXmlParser = useXmlParser;
	}
	public void setUseEjb3(boolean useEjb3) {
		this.useEjb3 = useEjb3;
	}

    public void addTask(org.apache.tools.ant.Task task) {
        nestedTasks.addElement(task);
    }
    
    public void setExecuteSubTask(boolean executeSubTask) {
    	this.executeSubTask = executeSubTask;
    }
    public void setDoSelf(boolean doSelf) {
    	this.doSelf = doSelf;
    }
    
	public void execute() throws org.apache.tools.ant.BuildException {
		super.execute();
		try {
			List fileList = new ArrayList();
			for (Iterator it = filesToCheck.iterator(); it.hasNext();) {
				org.apache.tools.ant.types.FileSet fileset = (org.apache.tools.ant.types.FileSet)it.next();
				org.apache.tools.ant.DirectoryScanner ds = fileset.getDirectoryScanner(getProject());
				String[] filepaths = ds.getIncludedFiles();
				
				File[] files = new File[filepaths.length];
				for (int i = 0; i < filepaths.length; i++) {
					// The path is formed by joining the fileset's base dir and the relative name
					// with "/". A single entry that is not a regular file aborts the whole build.
					files[i] = new File(fileset.getDir(getProject()) + "/" + filepaths[i]);
					if (!files[i].isFile()) {
						throw new BuildException("there is a file which is not a normal file : " + files[i].getAbsolutePath());
					}
				}
				
				fileList.addAll(Arrays.asList(files));
			}
			
			if (verbose) log("%%%% Will process these EJB files: \n" + fileList);
			
			File[] jarFiles = (File[])fileList.toArray(new File[0]);
			// The returned set always contains file as well as every jar that depends on it,
			// directly or transitively.
			Set touchableSet = getTouchableSet(file, jarFiles);
			
			// Without this removal the module itself would be touched or redeployed along with its
			// dependents.
			if (! doSelf) {touchableSet.remove(file);}
			if (verbose) log("%%%% Will redeploy for files : " + touchableSet);
			
			if (executeSubTask) {
				for (Iterator it = touchableSet.iterator(); it.hasNext();) {
					File each = (File)it.next();
					
					// Turns the file into a URL string such as "file:/deploy/x.jar". This string
					// becomes the redeploy argument for this file.
					String url = each.toURL().toExternalForm(); 
					
					for (Enumeration e = nestedTasks.elements(); e.hasMoreElements();) {
						org.apache.tools.ant.Task nestedTask = (org.apache.tools.ant.Task)e.nextElement();
						if (nestedTask.getTaskName().equals("check")) {
							continue;
						}
						// For jboss-jmx, the parameter of the invoke element whose operation is
						// "redeploy" is rewritten before the task runs. The same nested task
						// objects are reused for every file, so each pass overwrites the value set
						// for the previous file.
						if (nestedTask.getTaskName().equals("jboss-jmx")) {
							// point the redeploy parameter at the file being processed
							for (Enumeration childEnum =  nestedTask.getRuntimeConfigurableWrapper().getChildren(); childEnum.hasMoreElements(); ) {
								RuntimeConfigurable childWrapper = (RuntimeConfigurable)childEnum.nextElement();
								System.out.println(childWrapper.getElementTag() + " :: " + childWrapper.getAttributeMap().get("operation"));
								if (childWrapper.getElementTag().equals("invoke") && "redeploy".equals(childWrapper.getAttributeMap().get("operation"))) {
									for (Enumeration paramEnum =  childWrapper.getChildren(); paramEnum.hasMoreElements(); ) {
										RuntimeConfigurable paramWrapper = (RuntimeConfigurable)paramEnum.nextElement();
										System.out.println(paramWrapper.getElementTag() + " == " + paramWrapper.getAttributeMap().get("arg"));
										if (paramWrapper.getElementTag().equals("parameter")) {
											// Only the wrapper's attribute changes here, and only
											// for children tagged "parameter".
											paramWrapper.setAttribute("arg", url);
										}
									}
								}
							}
						}
						
						try {
							// The first failing nested task is logged and ends execute without
							// failing the build. Files and tasks not yet processed are then
							// skipped.
							nestedTask.perform();
						} catch (Exception tex) {
							log("Skipping to redeploy because of the following error : " + tex.getMessage(), org.apache.tools.ant.Project.MSG_ERR);
							return;
						}
						
					}
				}
				// The subtask mode replaces touching, so the touch loop below never runs in this
				// mode.
				return;
			}
			
			for (Iterator it = touchableSet.iterator(); it.hasNext();) {
				File each = (File)it.next();
				// Sets each file's modification time to now, which is what triggers the reload. A
				// failure is only logged and does not stop the loop.
				if (! each.setLastModified(System.currentTimeMillis())) {
					log("Failed to touch file : " + each.getName());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Every exception is wrapped, including a BuildException thrown inside, so a nested
			// cause shows up in the build output.
			throw new BuildException(e);
		}
	}

	/**
	 * Returns the module file plus every jar in files that references one of the known interfaces,
	 * directly or through other matched jars. Example: module M exposes a.FooRemote. Jar B uses
	 * a.FooRemote, so B is added along with its interface b.BarLocal. Jar C uses b.BarLocal, so C
	 * is added on the next pass. A third pass adds nothing and the loop ends.
	 */
	public Set getTouchableSet(File file, File[] files) {
		Set touchSet = new HashSet();
		Set infSet = new HashSet();
		touchSet.add(file);
		infSet.addAll(getInfSet(file));
		int touchListSize = 0;
		JarFile[] jarFiles = new JarFile[files.length];
		try {
			for (int idx = 0; idx < files.length; idx++) {
				// All jars are opened up front and closed in the finally block. If opening fails
				// partway, the slots still null are skipped when closing.
				jarFiles[idx] = new JarFile(files[idx]);
			}
			do {
				touchListSize = touchSet.size();
				for (int idx = 0; idx < jarFiles.length; idx++) {
					// Membership is decided by File equality on the path, so a jar already taken
					// is not rescanned.
					if (touchSet.contains(files[idx])) {continue;}
					if (hasJarReference(jarFiles[idx], infSet)) {
						if (verbose) log("    adding jar : " + files[idx].getName());
						touchSet.add(files[idx]); 
						infSet.addAll(getInfSet(files[idx]));
					}
				}
			} while (touchListSize < touchSet.size());
			return touchSet;
		} catch (IOException e) {
			throw new BuildException(e);
		} finally {
			for (int idx = 0; idx < jarFiles.length; idx++) {
				try {
					if (jarFiles[idx] != null)
						jarFiles[idx].close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}
	
	public boolean hasJarReference(JarFile jarFile, Set infSet) {
		// A fresh ClassPool containing only this jar is used, so classes are looked up in this jar
		// alone.
		ClassPool pool = new ClassPool();
		ClassPath cp = null;
		try {
			cp = pool.appendClassPath(jarFile.getName());
			Enumeration enu = jarFile.entries();
			while (enu.hasMoreElements()) {
				JarEntry je = (JarEntry)enu.nextElement();
				String resourceName = je.getName();
				if (resourceName.endsWith(".class")) {
					// Converts an entry name such as "com/x/Foo.class" to "com.x.Foo", which is
					// the form getRefClasses and infSet use.
					final String className = resourceName.substring(
							0, resourceName.length() - ".class".length()).replace('/', '.');
					CtClass cc = pool.getCtClass(className);
					// getRefClasses yields the names of classes that the class file refers to. The
					// first name found in infSet returns true, without looking at the remaining
					// entries.
					Collection refs = cc.getRefClasses();
					for (Iterator it = refs.iterator(); it.hasNext();) {
						String refClassName = (String)it.next(); 
						if (infSet.contains(refClassName)) {
							return true;
						} // end of if
					} // end of for
				} // end of if
			}
			return false;
		} catch (Exception e) {
			throw new BuildException(e);
		} finally {
			// The jar's class path is removed from the pool once scanning ends.
			pool.removeClassPath(cp);
		}
	}
	
	/**
	 * Combines names from the descriptor with those from annotations. The descriptor readers
	 * return an empty set when a jar has no META-INF/ejb-jar.xml, so annotations alone can still
	 * supply names.
	 */
	public Set getInfSet(File file) {
		Set infSet = null;
		if (useXmlParser) {
			infSet = getInfSetDom(file);
		} else {
			infSet = getInfSetPlain(file);
		}
		if (useEjb3 && file.getName().endsWith(".jar")) {
			infSet.addAll(getInfSetFromAnnotation(file));
		}
		return infSet;
	}

	/**
	 * For a .jar, reads META-INF/ejb-jar.xml from inside it; any other file is parsed directly as
	 * a descriptor. Only an enterprise-beans element that is a direct child of the root is used.
	 * Within it, the text of every descendant remote and local element at any depth becomes a
	 * name. A null file or any parse error ends the build.
	 */
	private Set getInfSetDom(File file) {
		if (file == null) throw new RuntimeException("file should not be null.");
		InputStream is = null;
		JarFile jf = null;
		Document doc = null;
		Set infSet = new HashSet();
		
		try {
			if (file.getName().endsWith(".jar")) {
				jf = new JarFile(file);
				JarEntry je = jf.getJarEntry("META-INF/ejb-jar.xml");
				if (je == null) {
					return infSet; // EJB2 ejb-jar ============ EJB3 까지 체크하는 경우 정상
				}
				is = jf.getInputStream(je);
			} else {
				is = new FileInputStream(file);
			}
			
			doc = builder.parse(is);
			
			NodeList nl = doc.getDocumentElement().getChildNodes();
			Element enterpriseBeansElt = null; 
			for (int i = 0; i < nl.getLength(); i++) {
				Node n = nl.item(i);
				if ("enterprise-beans".equals(n.getNodeName())) {
					enterpriseBeansElt = (Element)n;
					break;
				} 
			}
			if (enterpriseBeansElt == null) {
				return infSet; // EJB2 ejb-jar ============ EJB3 까지 체크하는 경우 정상
			}
			
			// element에서 getElementsByTagName은 자식들로부터 찾기때문에 self가 매칭이 안됨.
			NodeList remoteList = enterpriseBeansElt.getElementsByTagName("remote");
			NodeList localList = enterpriseBeansElt.getElementsByTagName("local");
			
			for (int i = 0; i < remoteList.getLength(); i++) {
				Node n = remoteList.item(i);
				String inf = DocUtils.getTextFromElement((Element)n);
				infSet.add(inf);
			}
			
			for (int i = 0; i < localList.getLength(); i++) {
				Node n = localList.item(i);
				String inf = DocUtils.getTextFromElement((Element)n);
				infSet.add(inf);
			}
			
			return infSet;
		} catch (Exception e) {
			throw new BuildException(e);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
			try {
				if (jf != null) {
					jf.close();
				}
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Extracts local and remote names line by line without parsing XML. Content is read as
	 * ISO-8859-1 so every byte maps to one char. Each line is then re-decoded with the charset
	 * named in the XML declaration.
	 */
	private Set getInfSetPlain(File file) {
		if (file == null) throw new RuntimeException("filepath should not be neither null or empty.");
		Set infSet = new HashSet();
		InputStream is = null;
		JarFile jf = null;
		try {
			if (file.getName().endsWith(".jar")) {
				jf = new JarFile(file);
				JarEntry je = jf.getJarEntry("META-INF/ejb-jar.xml");
				if (je == null) {
					return infSet; // EJB2 ejb-jar ============ EJB3 까지 체크하는 경우 정상
				}
				is = jf.getInputStream(je);
			} else {
				is = new FileInputStream(file);
			}
			
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "8859_1"));
			String line = null;
			String charset = null;
			boolean buffered = false;
			
			line = br.readLine();
			final String encodingPost = "encoding=\"";
			// Example: the first line <?xml version="1.0" encoding="UTF-8"?> yields "UTF-8", taken
			// from after encoding=" up to the next quote. A declaration without encoding falls
			// back to ISO-8859-1. A first line that is not a declaration is kept so the loop below
			// examines it.
			if (line.startsWith("<?xml")) {
				int index = line.indexOf(encodingPost);
				if (index > -1) {
					index += encodingPost.length();
					charset = line.substring(index, line.indexOf('"', index));
				} else {
					charset = "8859_1";   // use ISO8859_1 
				}
			} else {
				charset = "8859_1"; // use ISO8859_1 
				buffered = true;
			}
			
			boolean enterpriseBeansOpen = false;
			StringBuffer buf = null; 
			int tmpidx1 = -1;
			int tmpidx2 = -1;
			// When buffered is true, the first line is reused instead of reading a new one. It is
			// reset at once so that line is examined only once.
			while (((line = buffered ? line : br.readLine()) != null)) {
				// the already read first line is processed only once
				buffered = false;
				String decodedLine = new String(line.getBytes("8859_1"),charset);
				
				// Matching is on the exact text "<enterprise-beans>". The rest of the marker line
				// is not examined, because of the continue.
				if (decodedLine.indexOf("<enterprise-beans>") > -1) {
					enterpriseBeansOpen = true;
					continue;
				} else if (decodedLine.indexOf("</enterprise-beans>") > -1) {
					enterpriseBeansOpen = false;
					continue;
				}
				
				// A tag closed on the same line yields its trimmed text directly, for example
				// "<local> com.x.FooLocal </local>" gives "com.x.FooLocal". Otherwise the text
				// after the opening tag starts a buffer that later lines complete.
				if ((tmpidx1 = decodedLine.indexOf("<local>")) > -1 && enterpriseBeansOpen) {
					if ((tmpidx2 = decodedLine.indexOf("</local>", tmpidx1)) > -1) {
						infSet.add(decodedLine.substring(tmpidx1 + "<local>".length(), tmpidx2).trim());
					} else {
						buf = new StringBuffer(decodedLine.substring(tmpidx1 + "<local>".length()));
					}
				} else if ((tmpidx1 = decodedLine.indexOf("<remote>")) > -1 && enterpriseBeansOpen) {
					if ((tmpidx2 = decodedLine.indexOf("</remote>", tmpidx1)) > -1) {
						infSet.add(decodedLine.substring(tmpidx1 + "<remote>".length(), tmpidx2).trim());
					} else {
						buf = new StringBuffer(decodedLine.substring(tmpidx1 + "<remote>".length()));
					}
				} else if (buf != null) {
					if ((tmpidx1 = decodedLine.indexOf("</local>")) > -1) {
						buf.append(decodedLine.substring(0,tmpidx1));
						infSet.add(buf.toString().trim());
						buf = null;
					} else if ((tmpidx1 = decodedLine.indexOf("</remote>")) > -1) {
						buf.append(decodedLine.substring(0,tmpidx1));
						infSet.add(buf.toString().trim());
						buf = null;
					} else {
						buf.append(decodedLine);
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// A failure to close the stream is rethrown from the finally block.
					throw new RuntimeException(e);
				}
			}
			try {
				if (jf != null) {
					jf.close();
				}
			} catch (IOException e) {
				// ignore..
			}
		}
		return infSet;
	}
	
	private Set getInfSetFromAnnotation(File file) {
		if (file == null) throw new RuntimeException("filepath should not be neither null or empty.");
		JarFile jf = null;
		Set infSet = new HashSet();
		try {
			jf = new JarFile(file);
			Enumeration enu = jf.entries();
			while (enu.hasMoreElements()) {
				JarEntry je = (JarEntry)enu.nextElement();
				String entryName = je.getName();
				if (entryName.endsWith(".class")) {
					// Only a trailing ".class" is stripped, so "com/x/Foo.class" becomes
					// "com.x.Foo".
					String className = entryName.replace('/', '.').replaceAll("\\.class$", "");
					InputStream is = null;
					try {
						is = jf.getInputStream(je);
						ClassFile cf = new ClassFile(new DataInputStream(is));
						AnnotationsAttribute attrInfo = (AnnotationsAttribute)cf.getAttribute(AnnotationsAttribute.visibleTag);
						if (attrInfo != null) {
							Annotation[] annots = attrInfo.getAnnotations();
							for (int j = 0; j < annots.length; j++) {
								String typeName = annots[j].getTypeName();
								if ("javax.ejb.Remote".equals(typeName) || "javax.ejb.Local".equals(typeName)) {
									MemberValue mv = annots[j].getMemberValue("value");
									if (mv == null) {
										infSet.add(className);
									} else if (mv instanceof ArrayMemberValue) {
										MemberValue values[] = ((ArrayMemberValue) mv).getValue();
										if (values != null) {
											for (int i = 0; i < values.length; i++) {
												infSet.add(((ClassMemberValue)values[i]).getValue());
											}
										}
									} else if (mv instanceof ClassMemberValue) {
										infSet.add(((ClassMemberValue)mv).getValue());
									}
								}
							}
						}
					} finally {
						try {
							if (is != null) {
								is.close();
							}
						} catch (IOException e) {
						}
					}
				}
			}
		} catch (Exception e) {
			// Any read or class-file parse error becomes a RuntimeException. When the call comes
			// from execute, it is wrapped again as a BuildException.
			throw new RuntimeException(e);
		} finally {
			try {
				if (jf != null) {
					jf.close();
				}
			} catch (IOException e) {
				// ignore..
			}
		}
		return infSet;
	}
	
}
