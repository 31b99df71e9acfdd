package brariza.framework.build.antsupport.jboss.loader;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import brariza.framework.util.DocUtils;

import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Jar;
import org.apache.tools.ant.taskdefs.War;
import org.apache.tools.ant.types.FileSet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * JBoss 배치 기술자(jboss.xml, jboss-web.xml)에 loader-repository 를 설정할 때 사용
 * 변경하고자 하는 '디렉토리'를 입력하면 알아서 집어넣어준다.
 */
public class JBossLoaderRepositorySupporting extends Task {
	private static final String EJB_DD_LOCATION = "META-INF/jboss.xml";
	private static final String WEB_DD_LOCATION = "WEB-INF/jboss-web.xml";
	private String repositoryName = null; // all classloaders are given the same
											// name
	private Vector filesets = new Vector();

	public void setLoaderRepositoryName(String repositoryName) {
		// The name is trimmed once here. Existing element text is trimmed before it is compared
		// with it.
		this.repositoryName = repositoryName.trim();
	}

	public void addFileSet(FileSet fileset) {
		filesets.add(fileset);
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	// 디렉토리의 뒤는 WEB-INF/jboss-web.xml파일을 의미한다.
	// 디렉토리를 파라미터로 받으면 해당 파일에 집어넣어준다
	// 파일에 WEB-INF/jboss-web.xml 가 있는지 없는지 일단 체크한다.
	// 디렉토리는 체크가 되지 않음.
	// /////////////////////////////////////////////////////////////////////////////////////
	private void validateWebDir(File dir) throws Exception {
		File webdd = new File(dir.getAbsolutePath() + File.separator + WEB_DD_LOCATION);
		if (!webdd.exists())
			throw new RuntimeException("the file '" + webdd.getAbsolutePath()
					+ "' does not exist");
		if (!webdd.isFile())
			throw new RuntimeException("the file '" + webdd.getAbsolutePath()
					+ "' is not a normal file");
	}

	/**
	 * Update the WEB-INF/jboss-web.xml file under the given directory, if it
	 * exists and is writable.
	 */
	private void executeWebDir(File dir) throws Exception {
		File file = new File(dir.getAbsolutePath() + File.separator
				+ WEB_DD_LOCATION);
		// An existing but non-writable descriptor is skipped silently.
		if (!file.exists() || !file.canWrite())
			return;

		executeWebDdFile(file);
	}

	/**
	 * Update the jboss-web.xml inside a .war file. The descriptor is written to
	 * a temporary directory and then packed back into the war.
	 */
	private void executeWarFile(File file) throws Exception {
		File tmpdir = null;

		try {
			String tmpdirname = getTempDirName();
			File webInfDir = null;
			File jbossfile = null;

			// The temporary tree lives under the project base directory. It is deleted in the
			// finally block even when reading, writing or packing fails.
			tmpdir = new File(getProject().getBaseDir().getCanonicalPath()
					+ "/" + tmpdirname);

			webInfDir = new File(tmpdir.getCanonicalPath() + "/WEB-INF");
			webInfDir.mkdirs();
			// The descriptor is written at the same relative path it has inside the archive, so
			// the fileset include in packageWar picks up exactly that entry.
			jbossfile = new File(webInfDir.getCanonicalPath() + "/jboss-web.xml");

			Document doc = DocUtils.takeJarResourceToDocument(file, WEB_DD_LOCATION);
			addLoaderRepositoryWeb(doc);
			DocUtils.simplyWriteDocumentToFile(doc, jbossfile);
			packageWar(file, tmpdir, WEB_DD_LOCATION);
		} finally {
			if (tmpdir != null && tmpdir.exists()) {
				DocUtils.deleteTree(tmpdir);
			}
		}
	}

	/**
	 * 디렉토리의 WEB-INF/jboss-web.xml 에 loader-repository 추가/변경 <br>
	 */
	private void executeWebDdFile(File file) throws Exception {
		this.log("Updating file: " + file.getAbsolutePath());

		Document doc = DocUtils.getDocumentFromFile(file);
		addLoaderRepositoryWeb(doc);
		DocUtils.simplyWriteDocumentToFile(doc, file);
	}

	/**
	 * EJBJar 용으로만 사용, jboss-web.xml 에는 사용금지!
	 */
	private void executeEjbDdFile(File file) throws Exception {
		this.log("Updating file: " + file.getAbsolutePath());

		Document doc = DocUtils.getDocumentFromFile(file);
		addLoaderRepository(doc);
		DocUtils.simplyWriteDocumentToFile(doc, file);
	}

	/**
	 * 그냥 xxxxxdeployer.xml 이 발견되면 처리..
	 */
	private void executeDeployerFile(File file) throws Exception {
		executeEjbDdFile(file);
	}

	/**
	 * Update the jboss.xml inside a jar file. The descriptor is written to a
	 * temporary directory and then packed back into the jar. EJB용
	 */
	private void executeJarFile(File file) throws Exception {
		File tmpdir = null;

		try {
			String tmpdirname = getTempDirName();
			File metadir = null;
			File jbossfile = null;

			tmpdir = new File(getProject().getBaseDir().getCanonicalPath()
					+ "/" + tmpdirname);

			metadir = new File(tmpdir.getCanonicalPath() + "/META-INF");
			metadir.mkdirs();
			jbossfile = new File(metadir.getCanonicalPath() + "/jboss.xml");

			Document doc = DocUtils.takeJarResourceToDocument(file, EJB_DD_LOCATION);
			addLoaderRepository(doc);
			DocUtils.simplyWriteDocumentToFile(doc, jbossfile);
			packageJar(file, tmpdir, EJB_DD_LOCATION);
		} finally {
			if (tmpdir != null && tmpdir.exists())
				DocUtils.deleteTree(tmpdir);
		}
	}

	public void packageJar(File jarFile, File basedir, String location) {
		// ant taskdefs Jar 를 그냥 사용했네. ^^
		Jar jar = new Jar();

		jar.setProject(getProject());
		jar.setTaskName(getTaskName());
		jar.setDestFile(jarFile);

		FileSet fileset = new FileSet();
		fileset.setDir(basedir);
		fileset.setIncludes(location);
		jar.addFileset(fileset);

		// In update mode the jar keeps its existing entries, and only the included descriptor path
		// is replaced.
		jar.setUpdate(true); // update & overwrite jar

		jar.execute();
		// Resets the Jar task after execute; each call creates its own Jar and FileSet.
		jar.reset();
	}

	public void packageWar(File warFile, File basedir, String location) {
		War war = new War();

		war.setProject(getProject());
		war.setTaskName(getTaskName());
		war.setDestFile(warFile);

		FileSet fileset = new FileSet();
		fileset.setDir(basedir);
		fileset.setIncludes(location);
		war.addFileset(fileset);

		// In update mode the war keeps its existing entries, and only the included descriptor path
		// is replaced.
		war.setUpdate(true); // update & overwrite war

		war.execute();
		war.reset();
	}

	public void execute() {
		Iterator it = filesets.iterator();
		while (it.hasNext()) {
			FileSet fs = (FileSet) it.next();
			DirectoryScanner ds = fs.getDirectoryScanner(getProject());
			String baseDir = ds.getBasedir().getAbsolutePath();
			String[] files = ds.getIncludedFiles();
			if (files == null)
				continue;
			// The scanner lists directories apart from files. Those holding WEB-INF/jboss-web.xml are
			// web application directories and join the list.
			Vector names = new Vector(Arrays.asList(files));
			String[] dirs = ds.getIncludedDirectories();
			for (int i = 0; i < dirs.length; i++)
				if (new File(baseDir + "/" + dirs[i] + "/" + WEB_DD_LOCATION).exists())
					names.add(dirs[i]);
			files = (String[]) names.toArray(new String[names.size()]);

			for (int i = 0; i < files.length; i++) {
				File file = new File(baseDir + "/" + files[i]);

				// Checks run in this order, so jboss.xml is claimed before the deployer.xml suffix
				// test. Any other name ending in deployer.xml gets the EJB treatment:
				// loader-repository directly under the root.
				try {
					// 1. 디렉토리있으면
					if (file.isDirectory()) {
						this.validateWebDir(file); // validate if it is WEB-INF
													// directory
						this.executeWebDir(file); // try to execute the
													// jboss-web.xml file

						// 2. war
					} else if (file.getName().endsWith(".war")) {
						executeWarFile(file);
						// 3. 그냥 jboss-web.xml
					} else if (file.getName().equals("jboss-web.xml")) {
						executeWebDdFile(file);

						// 3. jboss.xml
					} else if (file.getName().equals("jboss.xml")) {
						executeEjbDdFile(file);

						// 4. deployer.xml
					} else if (file.getName().endsWith("deployer.xml")) {
						executeDeployerFile(file);

						// 5. jar
					} else if (file.getName().endsWith(".jar")) {
						executeJarFile(file);
					}

				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * Add a <loader-repository> element as the first child of the root element
	 * if missing, and set its text to the repository name.
	 */
	private void addLoaderRepository(Document doc) {
		String loaderRepositoryEltName = "loader-repository";
		Element elt = DocUtils.getFirstChildElement(doc.getDocumentElement(), loaderRepositoryEltName);
		if (elt == null) {
			elt = doc.createElement(loaderRepositoryEltName);

			// The new element goes before the first element child, so text or comment nodes ahead
			// of that child stay in front.
			List childrenOfRoot = DocUtils.getChildrenElements(doc.getDocumentElement());
			if (childrenOfRoot.size() > 0) {
				Element firstChildOfRoot = (Element) childrenOfRoot.get(0);
				doc.getDocumentElement().insertBefore(elt, firstChildOfRoot);
			} else
				doc.getDocumentElement().appendChild(elt);
		}
		String value = DocUtils.getTextFromElement(elt);
		// Text is replaced only when its trimmed form differs from the repository name. The
		// document is still written back afterwards.
		if (value == null || !value.trim().equals(repositoryName))
			DocUtils.setTextContent(elt, repositoryName);
	}

	/**
	 * Add a <class-loading> element as the first child of the root element and
	 * a <loader-repository> element as its first child if missing, and set the
	 * text of <loader-repository> to the repository name.
	 */
	private void addLoaderRepositoryWeb(Document doc) {
		String loaderRepositoryEltName = "loader-repository";
		String classloadingEltName = "class-loading";
		Element classLoadingElt = DocUtils.getFirstChildElement(doc.getDocumentElement(),
				classloadingEltName);
		// The web descriptor nests loader-repository inside class-loading. Each is created only if
		// missing and placed first among its parent's element children.
		if (classLoadingElt == null) {
			classLoadingElt = doc.createElement(classloadingEltName);

			List childrenOfRoot = DocUtils.getChildrenElements(doc.getDocumentElement());
			if (childrenOfRoot.size() > 0) {
				Element firstChildOfRoot = (Element) childrenOfRoot.get(0);
				System.out.println(firstChildOfRoot);
				doc.getDocumentElement().insertBefore(classLoadingElt, firstChildOfRoot);
			} else
				doc.getDocumentElement().appendChild(classLoadingElt);
		}

		Element elt = DocUtils.getFirstChildElement(classLoadingElt, loaderRepositoryEltName);
		if (elt == null) {
			elt = doc.createElement(loaderRepositoryEltName);
			List childrenOfCle = DocUtils.getChildrenElements(classLoadingElt);
			if (childrenOfCle.size() > 0) {
				Element firstChildOfCle = (Element) childrenOfCle.get(0);
				classLoadingElt.insertBefore(elt, firstChildOfCle);
			} else
				classLoadingElt.appendChild(elt);
		}
		String value = DocUtils.getTextFromElement(elt);
		if (value == null || !value.trim().equals(repositoryName))
			DocUtils.setTextContent(elt, repositoryName);
	}

	/**
	 * Builds an 8-character name from 62 letters and digits, plus ".dir". It retries until no such
	 * entry exists under the project base directory.
	 */
	private String getTempDirName() {
		String abc = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		char[] chs = new char[8];
		String dirName;

		while (true) {
			for (int i = 0; i < chs.length; i++)
				chs[i] = abc.charAt((int) (Math.random() * abc.length()));

			dirName = new String(chs) + ".dir";

			if (!(new File(getProject().getBaseDir().getAbsolutePath() + "/"
					+ dirName)).exists())
				return dirName;
		}
	}
}
