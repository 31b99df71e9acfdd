/*
 * Runs the application compiler as a forked Java process: execute resolves the home directory and
 * builds a java task from the values set through the setters. It passes the home as a JVM property
 * and turns the server classpath filesets into one more property. The option flags come next, then
 * the target path last, with bootstrap.jar from the home's lib/system directory as the classpath.
 * A non-zero exit fails the build.
 */
package brariza.framework.build.antsupport.jeus50;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Java;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;

public class EjbCompiler extends Task
{
    private String taskClassName;

    private boolean keepGenerated;

    private boolean ear;

    private File ejbJar;

    private File jeusEjbDD;

    private File targetFile;

    private File jeusHome;
    
    public EjbCompiler()
    {
        taskClassName = "jeus.tool.compiler.AppCompilerBootstrapper";
    }

    public void execute()
    {
        // When no home was set, the jeus.home system property of the JVM running Ant is used
        // instead; if that is also absent, the build fails before any process starts.
        if(jeusHome == null)
        {
            String jeusHomeProperty = System.getProperty("jeus.home");
            if(jeusHomeProperty == null)
                throw new BuildException("Jeushome : " + jeusHomeProperty + " is not valid directory.");
            jeusHome = new File(jeusHomeProperty);
        }
        if(!jeusHome.isDirectory())
            throw new BuildException("Jeushome : " + jeusHome.getPath() + " is not valid directory.");
        
        String jvmArgs = "-Djeus.home=" + jeusHome.getAbsolutePath();
        Java task = (Java)getProject().createTask("java");
        task.setTaskName(getTaskName());
        task.setFork(true);
        task.setClassname(taskClassName);
        task.createJvmarg().setValue(jvmArgs);
        // With no nested serverclasspath filesets, the jeus.server.classpath property is left off
        // the command line entirely.
        if(filesets.size() > 0)
        {
            StringBuffer sb = new StringBuffer();
            for(Iterator it = filesets.iterator(); it.hasNext();)
            {
                FileSet fileset = (FileSet)it.next();
                DirectoryScanner ds = fileset.getDirectoryScanner(getProject());
                String files[] = ds.getIncludedFiles();
                for(int i = 0; i < files.length; i++)
                {
                    sb.append(ds.getBasedir() + File.separator + files[i]);
                    // A separator follows each file unless it is the last file of the last
                    // fileset. For example, filesets {a, b} and {c} on Unix give "a:b:c": a and b
                    // see it.hasNext() true, and c has no next fileset and i equals length minus
                    // one.
                    sb.append(it.hasNext() || i < files.length - 1 ? File.pathSeparator : "");
                }

            }

            System.out.println(sb.toString());
            task.createJvmarg().setValue("-Djeus.server.classpath=" + sb.toString());
        }
        if(keepGenerated)
            task.createArg().setValue("-keep");
        if(ear)
            task.createArg().setValue("-ear");
        if(ejbJar != null)
        {
            task.createArg().setValue("-ejb-jar");
            task.createArg().setValue(ejbJar.getAbsolutePath());
        }
        if(jeusEjbDD != null)
        {
            task.createArg().setValue("-jeus-ejb-dd");
            task.createArg().setValue(jeusEjbDD.getAbsolutePath());
        }
        // The target must be set before execute runs. It is always the final argument, after every
        // option.
        task.createArg().setValue(targetFile.getAbsolutePath());
        File bootstrapPath = new File(jeusHome, "lib" + File.separator + "system" + File.separator + "bootstrap.jar");
        Path classPath = new Path(getProject());
        classPath.setLocation(bootstrapPath);
        task.setClasspath(classPath);
        // Fork is enabled, so this returns the child process exit code rather than running the
        // class inside Ant.
        if(task.executeJava() != 0)
            throw new BuildException("Error Occured");
    }

    public void setJeusHome(File jeusHome)
    {
        this.jeusHome = jeusHome;
    }

    public void setKeep(boolean keepGenerated)
    {
        this.keepGenerated = keepGenerated;
    }

    public void setEar(boolean ear)
    {
        this.ear = ear;
    }

    public void setEjbJar(File ejbJar)
    {
        this.ejbJar = ejbJar;
    }

    public void setJeusEjbDD(File jeusEjbDD)
    {
        this.jeusEjbDD = jeusEjbDD;
    }

    public void setTarget(File target)
    {
        targetFile = target;
    }

    public void addServerclasspath(FileSet fileset)
    {
        filesets.add(fileset);
    }

    /**
     * Filled only by addServerclasspath. It is read in execute solely to build the server
     * classpath property.
     */
    private Vector filesets = new Vector();

}
