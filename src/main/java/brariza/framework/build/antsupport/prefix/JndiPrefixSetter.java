/*
 * Ant task that adds or strips a prefix and suffix on JNDI names in EJB deployment descriptors and
 * properties files. execute first merges the keys from every nested Keys element into keyList,
 * then walks each fileset and routes .jar files, .xml/.xmi files and .properties files to their
 * handlers. Properties entries are rewritten only when their key is in keyList, while the
 * descriptor handlers rewrite the names of every bean they find, with no key filter. Every path
 * computes the new name through getNewJndiName. For a jar, matching META-INF descriptors are
 * extracted to a temporary directory, rewritten there and put back with Ant's Jar task in update
 * mode.
 */
package brariza.framework.build.antsupport.prefix;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import brariza.framework.util.DocUtils;
import brariza.framework.util.FileUtils;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Jar;
import org.apache.tools.ant.types.FileSet;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;

/**
 * JndiName 변경용 ANT Task Class.
 *
 */
public class JndiPrefixSetter extends Task {

  /**
   * Entry names inside a jar carry this directory, so each descriptor is matched as META_INF plus
   * one of the names below.
   */
  private static final String META_INF         = "META-INF/";
  private static final String WEBSPHERE_EJB_DD  = "ibm-ejb-jar-bnd.xmi";
  private static final String JBOSS_EJB_DD      = "jboss.xml";
  private static final String JEUS_EJB_DD       = "jeus-ejb-dd.xml";
  private static final String WEBLOGIC_EJB_DD   = "weblogic-ejb-jar.xml";
  private static final String SUN_EJB_DD        = "sun-ejb-jar.xml";

  /**
   * Filled by execute from every nested Keys element; only doWithPropertiesFile consults it, so
   * keys have no effect on descriptor files.
   */
  private List                keyList           = null;
  private Vector              filesets          = null;
  private Vector              keyBundle         = null;
  /**
   * The empty default adds nothing, because every string starts and ends with the empty string and
   * getNewJndiName then leaves the name alone.
   */
  private String              prefix            = "";
  /**
   * When set, getNewJndiName strips this value instead of adding prefix, so prefix is ignored
   * entirely.
   */
  private String              removePrefix      = null;
  private String              suffix            = "";
  /**
   * Works like removePrefix but at the end of the name; when set, suffix is ignored.
   */
  private String              removeSuffix      = null;

  /**
   * @see org.apache.tools.ant.Task#Task()
   */
  public JndiPrefixSetter() {
    super();
    filesets = new Vector();
    keyBundle = new Vector();
    keyList = new ArrayList();
  }

  /**
   * @param prefix              Prefix
   */
  public void setPrefix( String prefix ) {
    this.prefix = prefix;
  }

  /**
   * @param removePrefix        Remove Prefix
   */
  public void setRemovePrefix( String removePrefix ) {
    this.removePrefix = removePrefix;
  }

  /**
   * @param suffix              Suffix
   */
  public void setSuffix( String suffix ) {
    this.suffix = suffix;
  }

  /**
   * @param removeSuffix        Remove Suffix
   */
  public void setRemoveSuffix( String removeSuffix ) {
    this.removeSuffix = removeSuffix;
  }

  /**
   * @param fileset             File Set
   */
  public void addFileSet( FileSet fileset ) {
    filesets.add( fileset );
  }

  /**
   * @param keys                Keys
   */
  public void addKeys( Keys keys ) {
    keyBundle.add( keys );
  }

  /**
   * @see org.apache.tools.ant.Task#execute()
   */
  public void execute() throws BuildException {

    // Tag에 주어진 Keys Collection들을 List에 담는다.
    for ( Iterator it = keyBundle.iterator(); it.hasNext(); )
      keyList.addAll( ( (Keys) it.next() ).getKeyList() );

    // Each fileset is scanned relative to its own base directory, and included paths are joined
    // back onto that directory to get the real file.
    for ( Iterator filesetIterator = filesets.iterator(); filesetIterator.hasNext(); ) {
      FileSet fs = (FileSet) filesetIterator.next();
      DirectoryScanner ds = fs.getDirectoryScanner( getProject() );
      String baseDir = ds.getBasedir().getAbsolutePath();
      String[] files = ds.getIncludedFiles();

      if ( files != null ) {
        for ( int i = 0; i < files.length; i++ ) {
          File file = new File( baseDir + "/" + files[i] );
          String filename = file.getName();
          try {
            if ( !file.isDirectory() ) {
              // The extension checks are case-sensitive, and a file with any other extension is
              // skipped without a log line.
              if ( filename.endsWith( ".jar" ) )
                doWithJarFile( file );
              else if ( filename.endsWith( ".xml" ) || filename.endsWith( ".xmi" ) )
                doWithDescriptorFile( file );
              else if ( filename.endsWith( ".properties" ) )
                doWithPropertiesFile( file );
            }
          } catch ( Exception e ) {
            e.printStackTrace();
            // The first failing file aborts the whole task, so files after it in the same or later
            // filesets are not processed.
            throw new RuntimeException( e );
          }
        }
      }
    }
  }

  /**
   * 일반적인 properties 파일에서 키-Jndi명 쌍을 변경하기 위한 메소드 
   * @param file                .properties 파일
   */
  private void doWithPropertiesFile( File file ) {

    String msg = "Updating " + file.getAbsolutePath() + " ... ";
    boolean changed = false;
    // The file is read as ISO-8859-1, the standard encoding for properties files, and written back
    // with the same encoding.
    String targetString = FileUtils.readFileAsString( file.getAbsolutePath(), "8859_1" );
    String[] lines = targetString.split( "\\n" );

    for ( int i = 0; i < lines.length; i++ ) {
      String line = lines[ i ];
      // Comment lines and lines without '=' are kept as they are; the key is everything before the
      // first '=', untrimmed, so "a.b = x" has key "a.b " and only matches if keyList holds that
      // exact text.
      if ( !line.startsWith( "#" ) && line.indexOf( '=' ) > -1 ) {
        int equalIndex = line.indexOf( '=' );
        String key = line.substring( 0, equalIndex );  // Lookup Key
        String value = line.substring( equalIndex + 1 ); // Old JndiName
        if ( keyList.contains( key ) ) {
          // Example with prefix "dev/": "ejb.Foo=FooHome" becomes "ejb.Foo=dev/FooHome"; a second
          // run leaves it alone because the value already starts with "dev/".
          String newJndiName = this.getNewJndiName( value );
          lines[ i ] = key + "=" + newJndiName;
          if ( !newJndiName.equals( value ) ) changed = true;
        }
      }
    }

    // Writing only on change keeps untouched files as they were; when written, every line, the
    // last one included, ends with '\n'.
    if ( changed ) {
      StringBuffer sb = new StringBuffer();
      for ( int i = 0; i < lines.length; i++ )
        sb.append( lines[ i ] ).append( '\n' );
      FileUtils.writeFileWithString( sb.toString(), file.getAbsolutePath(), "8859_1", false );
      log( msg + "Done." );
    } else {
      log( msg + "No changes" );
    }

  }

  /**
   * .jar 파일에 대한 처리를 하기 위한 메소드 
   * @param file                .jar 파일 
   */
  private void doWithJarFile( File file ) {

    Document doc = null;
    JarFile jarFile = null;
    // The temporary tree mirrors the jar layout so that each rewritten descriptor sits at the same
    // relative path, META-INF/<name>, that packageJar later includes.
    File tempBaseDir = DocUtils.createTempDirectory( "TBR_", "_TBR" );
    File metainfDir = new File( tempBaseDir + File.separator + META_INF );
    metainfDir.mkdir();
    File tempFile = null;

    try {

      jarFile = new JarFile( file );
      List locations = new ArrayList();
      boolean changed = false;

      for ( Enumeration entries = jarFile.entries(); entries.hasMoreElements(); ) {
        JarEntry each = (JarEntry) entries.nextElement();
        String name = each.getName();
        // Only the five known descriptor names are handled; each is parsed straight from the jar,
        // rewritten in memory and saved under the temporary META-INF directory.
        if ( name.equals( META_INF + WEBLOGIC_EJB_DD ) ) {
          tempFile = new File( metainfDir.getCanonicalPath() + File.separator + WEBLOGIC_EJB_DD );
          doc = DocUtils.takeJarResourceToDocument( file, META_INF + WEBLOGIC_EJB_DD );
          // The condition tests the running flag, so once one descriptor has changed, every later
          // matching descriptor is also written and listed for repackaging, even if it had no
          // change of its own.
          if ( changed |= doWithWebLogicDescriptor( doc ) ) {
            DocUtils.simplyWriteDocumentToFile( doc, tempFile );
            locations.add( META_INF + WEBLOGIC_EJB_DD );
          }
        } else if ( name.equals( META_INF + JEUS_EJB_DD ) ) {
          tempFile = new File( metainfDir.getCanonicalPath() + File.separator + JEUS_EJB_DD );
          doc = DocUtils.takeJarResourceToDocument( file, META_INF + JEUS_EJB_DD );
          if ( changed |= doWithJeus50Descriptor( doc ) ) {
            DocUtils.simplyWriteDocumentToFile( doc, tempFile );
            locations.add( META_INF + JEUS_EJB_DD );
          }
        } else if ( name.equals( META_INF + JBOSS_EJB_DD ) ) {
          tempFile = new File( metainfDir.getCanonicalPath() + File.separator + JBOSS_EJB_DD );
          doc = DocUtils.takeJarResourceToDocument( file, META_INF + JBOSS_EJB_DD );
          if ( changed |= doWithJboss42Descriptor( doc ) ) {
            DocUtils.simplyWriteDocumentToFile( doc, tempFile );
            locations.add( META_INF + JBOSS_EJB_DD );
          }
        } else if ( name.equals( META_INF + WEBSPHERE_EJB_DD ) ) {
          tempFile = new File( metainfDir.getCanonicalPath() + File.separator + WEBSPHERE_EJB_DD );
          doc = DocUtils.takeJarResourceToDocument( file, META_INF + WEBSPHERE_EJB_DD );
          if ( changed |= doWithWebSphereDescriptor( doc ) ) {
            DocUtils.simplyWriteDocumentToFile( doc, tempFile );
            locations.add( META_INF + WEBSPHERE_EJB_DD );
          }
        } else if ( name.equals( META_INF + SUN_EJB_DD ) ) {
          tempFile = new File( metainfDir.getCanonicalPath() + File.separator + SUN_EJB_DD );
          doc = DocUtils.takeJarResourceToDocument( file, META_INF + SUN_EJB_DD );
          if ( changed |= doWithSunDescriptor( doc ) ) {
            DocUtils.simplyWriteDocumentToFile( doc, tempFile );
            locations.add( META_INF + SUN_EJB_DD );
          }
        }
      }

      // The jar is closed before packaging because the Jar task rewrites this same file; the
      // finally block closes it again, which has no effect on an already closed JarFile.
      if ( jarFile != null ) jarFile.close();

      // With no changed descriptor the jar is left untouched.
      if ( changed )
        this.packageJar( file, tempBaseDir, locations );
      else
        log( "No changes with '" + file.getAbsolutePath() + "'" );

    } catch ( IOException e ) {
      throw new RuntimeException( e );
    } finally {
      try {
        if ( jarFile != null ) jarFile.close();
      } catch ( IOException ignore ) {}
      // The temporary tree is removed whether packaging succeeded or threw.
      if ( metainfDir != null ) DocUtils.deleteTree( tempBaseDir );
    }
  }

  /**
   * @param file                Descriptor 파일
   */
  private void doWithDescriptorFile( File file ) {

    String msg = "Updating file '" + file.getAbsolutePath() + "' ... ";
    boolean changed = false;
    Document doc = null;
    String filename = file.getName();

    // Only exact descriptor file names are handled; any other .xml or .xmi file returns at once
    // without logging.
    if ( filename.equals( WEBLOGIC_EJB_DD ) ) {
      doc = DocUtils.getDocumentFromFile( file );
      if ( changed = doWithWebLogicDescriptor( doc ) )
        DocUtils.simplyWriteDocumentToFile( doc, file );
    } else if ( filename.equals( JEUS_EJB_DD ) ) {
      doc = DocUtils.getDocumentFromFile( file );
      if ( changed = doWithJeus50Descriptor( doc ) )
        DocUtils.simplyWriteDocumentToFile( doc, file );
    } else if ( filename.equals( JBOSS_EJB_DD ) ) {
      doc = DocUtils.getDocumentFromFile( file );
      if ( changed = doWithJboss42Descriptor( doc ) )
        DocUtils.simplyWriteDocumentToFile( doc, file );
    } else if ( filename.equals( WEBSPHERE_EJB_DD ) ) {
      doc = DocUtils.getDocumentFromFile( file );
      if ( changed = doWithWebSphereDescriptor( doc ) )
        DocUtils.simplyWriteDocumentToFile( doc, file );
    } else if ( filename.equals( SUN_EJB_DD ) ) {
      doc = DocUtils.getDocumentFromFile( file );
      if ( changed = doWithSunDescriptor( doc ) )
        DocUtils.simplyWriteDocumentToFile( doc, file );
    } else {
      // NOT DD FILE
      return;
    }

    if ( changed )
      log( msg + "Done." );
    else
      log( msg + "No changes." );
  }

  /**
   * Rewrites enterprise-beans/ejb/jndi-name in each bean entry and reports whether any name
   * changed.
   */
  private boolean doWithSunDescriptor( Document doc ) {

    boolean changed = false;
    Element enterpriseBeansElt = DocUtils.getFirstChildElement( doc.getDocumentElement(), "enterprise-beans" );
    List list = DocUtils.getChildrenElements( enterpriseBeansElt, "ejb" );

    for ( Iterator it = list.iterator(); it.hasNext(); ) {

      Element beanElt = (Element) it.next();

      Element jndiElt = DocUtils.getFirstChildElement( beanElt, "jndi-name" );
      String jndiName = null;
      if ( ( jndiName = DocUtils.getTextFromElement( jndiElt ).trim() ) != null ) {
        String newJndiName = getNewJndiName( jndiName );
        DocUtils.setTextContent( jndiElt, newJndiName );
        if ( !newJndiName.equals( jndiName ) ) changed = true;
      }
    }
    return changed;
  }

  /**
   * Picks the WebLogic layout: a DOCTYPE whose public id mentions WebLogic 8.1 is checked first,
   * otherwise a root namespace URI containing "90" is accepted; anything else is logged and
   * reported as unchanged.
   */
  private boolean doWithWebLogicDescriptor( Document doc ) {

    DocumentType dt = doc.getDoctype();
    String xmlNamespaceURI = doc.getDocumentElement().getNamespaceURI();
    if ( dt != null && dt.getPublicId().indexOf( "WebLogic 8.1" ) > -1 ) {
      return doWithWebLogic81Descriptor( doc );
    } else if ( xmlNamespaceURI != null && xmlNamespaceURI.indexOf("90")>-1) {
      return doWithWebLogic90Descriptor( doc );
    } else {
      log( "Invalid or Unsupported document." );
      return false;
    }
  }

  /**
   * Walks each weblogic-enterprise-bean directly under the root and rewrites the message-driven
   * destination-jndi-name, jndi-name and local-jndi-name that are present.
   */
  private boolean doWithWebLogic90Descriptor( Document doc ) {
    boolean changed = false;

    List list = DocUtils.getChildrenElements( doc.getDocumentElement(), "weblogic-enterprise-bean" );
    for ( Iterator it = list.iterator(); it.hasNext(); ) {
      Element beanElt = (Element) it.next();

      Element mdd = DocUtils.getFirstChildElement( beanElt, "message-driven-descriptor" );
      // Only message-driven beans carry this element; for them a missing destination-jndi-name is
      // logged but the bean's other names are still processed.
      if ( mdd != null ) {
        Element destJndiElt = DocUtils.getFirstChildElement( mdd, "destination-jndi-name" );
        if ( destJndiElt != null ) {
          String destJndiName = null;
          if ( ( destJndiName = DocUtils.getTextFromElement( destJndiElt ).trim() ) != null ) {
            String newJndiName = this.getNewJndiName( destJndiName );
            DocUtils.setTextContent( destJndiElt, newJndiName );
            if ( !newJndiName.equals( destJndiName ) ) changed = true;
          }
        } else {
          log( "'message-driven-descriptor' tag does not have 'destination-jndi-name' child" );
        }
      }

      Element jndiElt = DocUtils.getFirstChildElement( beanElt, "jndi-name" );
      if (jndiElt != null) {
        String jndiName = null;
        if ( ( jndiName = DocUtils.getTextFromElement( jndiElt ).trim() ) != null ) {
          String newJndiName = this.getNewJndiName( jndiName );
          DocUtils.setTextContent( jndiElt, newJndiName );
          if ( !newJndiName.equals( jndiName ) ) changed = true;
        }
  
        // local-jndi-name is only looked at when the bean also has a jndi-name element.
        Element localJndiElt = DocUtils.getFirstChildElement( beanElt, "local-jndi-name" );
        if (localJndiElt != null) {
          String localJndiName = null;
          if ( ( localJndiName = DocUtils.getTextFromElement( localJndiElt ).trim() ) != null ) {
            String newJndiName = this.getNewJndiName( localJndiName );
            DocUtils.setTextContent( localJndiElt, newJndiName );
            if ( !newJndiName.equals( localJndiName ) ) changed = true;
          }
        }
      }
    }

    return changed;
  }

  private boolean doWithWebLogic81Descriptor( Document doc ) {
    // The same element names are read for 8.1 descriptors, so both layouts share one
    // implementation.
    return doWithWebLogic90Descriptor( doc );
  }

  /**
   * For every beanlist/jeus-bean entry rewrites export-name, and destination when the bean has
   * one.
   */
  private boolean doWithJeus50Descriptor( Document doc ) {

    boolean changed = false;
    Element beanListElt = DocUtils.getFirstChildElement( doc.getDocumentElement(), "beanlist" );
    List list = DocUtils.getChildrenElements( beanListElt, "jeus-bean" );

    for ( Iterator it = list.iterator(); it.hasNext(); ) {
      Element beanElt = (Element) it.next();
      Element jndiElt = DocUtils.getFirstChildElement( beanElt, "export-name" );
      Element destElt = DocUtils.getFirstChildElement( beanElt, "destination" );
      String jndiName = null;

      if ( ( jndiName = DocUtils.getTextFromElement( jndiElt ).trim() ) != null ) {
        String newJndiName = getNewJndiName( jndiName );
        DocUtils.setTextContent( jndiElt, newJndiName );
        if ( !newJndiName.equals( jndiName ) ) changed = true;
      }

      if ( destElt != null ) {
        String destJndiName = null;
        if ( ( destJndiName = DocUtils.getTextFromElement( destElt ).trim() ) != null ) {
          String newJndiName = getNewJndiName( destJndiName );
          DocUtils.setTextContent( destElt, newJndiName );
          if ( !newJndiName.equals( destJndiName ) ) changed = true;
        }
      }
    }
    return changed;
  }

  /**
   * Looks at every child of enterprise-beans but only session and message-driven beans; other
   * kinds such as entity beans are skipped.
   */
  private boolean doWithJboss42Descriptor( Document doc ) {

    boolean changed = false;
    Element enterpriseBeansElt = DocUtils.getFirstChildElement( doc.getDocumentElement(), "enterprise-beans" );
    List list = DocUtils.getChildrenElements( enterpriseBeansElt );

    for ( Iterator it = list.iterator(); it.hasNext(); ) {
      Element beanElt = (Element) it.next();

      if ( beanElt.getNodeName().equals( "session" ) ) {
        Element jndiElt = DocUtils.getFirstChildElement( beanElt, "jndi-name" );
        String jndiName = null;
        if ( ( jndiName = DocUtils.getTextFromElement( jndiElt ).trim() ) != null ) {
          String newJndiName = getNewJndiName( jndiName );
          DocUtils.setTextContent( jndiElt, newJndiName );
          if ( !newJndiName.equals( jndiName ) ) changed = true;
        }
      }
      else if ( beanElt.getNodeName().equals( "message-driven" ) ) {
        // Message-driven beans are renamed through their destination-jndi-name rather than a
        // jndi-name.
        Element jndiElt = DocUtils.getFirstChildElement( beanElt, "destination-jndi-name" );
        String jndiName = null;
        if ( ( jndiName = DocUtils.getTextFromElement( jndiElt ).trim() ) != null ) {
          String newJndiName = getNewJndiName( jndiName );
          DocUtils.setTextContent( jndiElt, newJndiName );
          if ( !newJndiName.equals( jndiName ) ) changed = true;
        }
      }
    }
    return changed;
  }

  /**
   * Names here live in the jndiName and destinationJndiName attributes of each ejbBindings element
   * rather than in element text.
   */
  private boolean doWithWebSphereDescriptor( Document doc ) {
    boolean changed = false;
    List list = DocUtils.getChildrenElements( doc.getDocumentElement(), "ejbBindings" );

    for ( Iterator it = list.iterator(); it.hasNext(); ) {
      Element elt = (Element) it.next();
      String jndiName = null;
      // getAttribute는 속성이 없으면 빈 문자열을 반환한다.
      if ( ( jndiName = elt.getAttribute( "jndiName" ) ) != null && !"".equals( jndiName ) ) {
        String newJndiName = getNewJndiName( jndiName );
        elt.setAttribute( "jndiName", newJndiName );
        if ( !newJndiName.equals( jndiName ) ) changed = true;
      }

      // The second attribute is checked independently, so one element can have both names
      // rewritten.
      if ( ( jndiName = elt.getAttribute( "destinationJndiName" ) ) != null && !"".equals( jndiName ) ) {
        String newJndiName = getNewJndiName( jndiName );
        elt.setAttribute( "destinationJndiName", newJndiName );
        if ( !newJndiName.equals( jndiName ) ) changed = true;
      }
    }
    return changed;
  }

  /**
   * Uses Ant's Jar task in update mode so only the listed entries are replaced, taken from
   * basedir; all other entries of the jar stay as they were.
   */
  private void packageJar( File jarFile, File basedir, List locations ) {

    Jar jar = new Jar();
    // The nested task shares this task's project and name so its output appears under this task.
    jar.setProject( getProject() );
    jar.setTaskName( getTaskName() );
    jar.setDestFile( jarFile );
    FileSet fileset = new FileSet();
    fileset.setDir( basedir );
    for ( Iterator it = locations.iterator(); it.hasNext(); ) {
      String location = (String) it.next();
      // Each location is relative to basedir, for example META-INF/jboss.xml, and matches the
      // entry path inside the jar.
      fileset.createInclude().setName( location );
    }
    jar.addFileset( fileset );
    jar.setUpdate( true );
    jar.execute();
    // Resets the Jar task's settings once the update has run.
    jar.reset();
  }

  /**
   * prefix, suffix를 원래 Jndi Name 값에서 추가하거나, 삭제해주는 메소드.
   * @param oldJndiName         Old Jndi Name
   * @return  						NEW JNDI NAME
   */
  private String getNewJndiName( String oldJndiName ) {

    String jndiName = oldJndiName.trim();
    boolean changed = false;

    // Adding is skipped when the name already has the prefix, which makes repeated runs stable;
    // example with prefix "dev/": " ejb/Foo " trims to "ejb/Foo" and becomes "dev/ejb/Foo", while
    // "dev/ejb/Foo" stays as it is.
    if ( this.removePrefix == null ) {
      if ( !jndiName.startsWith( prefix ) ) {
        jndiName = prefix + jndiName;
        changed = true;
      }
    } else {
      // Stripping only happens when the name really starts with removePrefix; example with
      // removePrefix "dev/": "dev/ejb/Foo" becomes "ejb/Foo", and "ejb/Foo" is returned unchanged.
      if ( jndiName.startsWith( removePrefix ) ) {
        jndiName = jndiName.substring( this.removePrefix.length() );
        changed = true;
      }
    }
    if ( removeSuffix == null ) {
      if ( !jndiName.endsWith( suffix ) ) {
        jndiName = jndiName + suffix;
        changed = true;
      }
    } else {
      // Example with removeSuffix "_L": "FooHome_L" becomes "FooHome"; a name without it is kept.
      if ( jndiName.endsWith( removeSuffix ) ) {
        jndiName = jndiName.substring( 0, jndiName.length() - removeSuffix.length() );
        changed = true;
      }
    }

    // When nothing was added or removed the original, untrimmed text comes back, so callers
    // comparing it with their input see no change; callers that trimmed first may therefore still
    // see the trimmed value.
    return changed ? jndiName : oldJndiName;
  }
}
