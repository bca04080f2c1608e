/*
 * Starts an application through native code and serves its classes from an in-memory archive.
 * Loading the class first runs the static block, which loads the native library "dvstarter". main
 * sends standard output and error to a rotated log file, then passes the arguments to the native
 * runDV. An instance buffers the archive bytes returned by the native getJarFileName, and
 * loadClass and getResourceAsStream read from that buffer.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;

import javax.swing.JOptionPane;

public final class DataViewer extends ClassLoader
{
	public DataViewer() throws Exception
	{
		zipfile = new BufferedZip(getJarFileName());
	}

	private native static void runDV(String args[]);
	
	public static boolean isWindows()
	{
	   	// Any OS name containing "nt" counts as Windows, which picks a visible rather than a
	   	// dot-prefixed log folder.
	   	String sysName = System.getProperty("os.name").toLowerCase();
	   	if(sysName.indexOf("nt")>-1||sysName.indexOf("windows")>-1)
	   	{
	   	    return true;
	   	}
	   	else
	   	{
	   	    return false;
	   	}
	}
	
	private static File logRotate(boolean createAtHomeDir)
	{
    	String homeDir;
    	String filePrefix = "DataViewerErr";
    	String fileSuffix = ".log";
    	// Without the home directory, the log files go in the working directory.
    	File crashLogFile = new File(filePrefix + "10" + fileSuffix);
    	if(createAtHomeDir)
    	{
	    	
	    	homeDir = System.getProperty("user.home");
	    	if(homeDir==null)
	    	{
	    	    // The caller then opens a null file, which throws and leads to the warning dialog.
	    	    return null;
	    	}
	    	File subDir = new File(homeDir + File.separator + (isWindows()?"DataViewer":".DataViewer"));
	    	if(!subDir.exists())
	    	{
	    	    if(subDir.mkdirs()==false)
	    	    {
	    	    }
	    	}
	    	filePrefix = subDir.getAbsolutePath() + File.separator + "DataViewerErr";	    
	    	crashLogFile = new File(filePrefix + "10" + fileSuffix);
    	} 
    	crashLogFile.delete();
    	crashLogFile = null;
    	// Each log shifts up one number, from the highest down, so nothing is overwritten. For
    	// example, with .log, 1 and 2 present: 2 becomes 3, 1 becomes 2, and then .log becomes 1.
    	for(int i=9;i>=1;--i)
    	{
    	    File old = new File(filePrefix + i + fileSuffix);
    	    File backUp = new File(filePrefix + (i-1) + fileSuffix);
    	    // Log i moves only when log i-1 also exists, except log 1, which needs no lower
    	    // neighbour.
    	    if(old.exists()&&(backUp.exists()||i==1))
    	    {
    	        File newName = new File(filePrefix + (i+1) + fileSuffix);
    	        if(!old.renameTo(newName))
    	        {
    	            System.out.println("renaming failed from " + old.getName() + " to " + newName.getName());
    	            System.out.println("deleting " + old.getName());
    	            old.delete();
    	        }
    	        old = null;
    	        newName = null;
    	    }
    	}
    	File fp = new File(filePrefix + fileSuffix);
    	if(fp.exists())
    	{
    	    File previousLog = new File(filePrefix + "1" + fileSuffix);
    	    fp.renameTo(previousLog);
    	}
    	return new File(filePrefix + fileSuffix);
	}
	
	private static void redirectSTDErrAndSTDOut()
	{
	    try
	    {
			try
			{
			    // Opening in append mode keeps anything already in the new file.
			    PrintStream ps = new PrintStream(new FileOutputStream(logRotate(true),true));
				System.setErr(ps);
				System.setOut(ps);
			}
			catch (FileNotFoundException e)
			{
			    System.err.println("Failed to redirect stdout and stderr. logging is not enabled \n");
			}
	    }
	    catch(Exception ex)
	    {
	        ex.printStackTrace();
	        JOptionPane.showMessageDialog(null, "Could not create logfile. You may not be able to report crash bugs ",
	                                      "Warning", JOptionPane.WARNING_MESSAGE);
	    }
	}
	
	public static void main(String args[]) throws Exception
	{
		DataViewer.redirectSTDErrAndSTDOut();
		runDV(args);
	}

	private native byte[] getJarFileName();
	/**
	 * Set by the constructor; the class and resource lookups below need it.
	 */
	private BufferedZip zipfile = null;
	static
	{
		try {
			System.loadLibrary("dvstarter");
		} catch (Exception e) {
			System.exit(0);
		}		
	}

	private byte[] getClassFromJar(String className)
	{
		return zipfile.getEntryData(className);
	}
	
	private native Class byteToClass(byte[] data, String classname);

	private Class findLocalClass(String classname)
	{
		Class localClass = null;
		// For example, "eyelink.Foo" becomes the entry "eyelink/Foo.class".
		String name = classname.replace('.', '/') + ".class";
		byte[] clazzByte = getClassFromJar(name);
		if (clazzByte != null)
		{
			localClass = byteToClass(clazzByte, classname);
		}		
		return localClass;
	}

	// Classes under "eyelink" come from the embedded archive, all others from the system loader.
	public Class loadClass(String classname, boolean resolveIt) throws ClassNotFoundException
	{
		try
		{
			Class result;
			// Returning an already defined class keeps the same name from being defined twice by
			// this loader.
			result = findLoadedClass(classname);
			if (result != null) return result;
			if (classname.startsWith("eyelink"))
			{
				// With no matching archive entry this gives null, and null is returned instead of
				// an exception.
				result = findLocalClass(classname);
			}
			else
			{
				result = findSystemClass(classname);
			}
	   		if (resolveIt && result != null) resolveClass(result);
			return result;
			
		}
		catch (Exception e)
		{
			// Any failure, including one from the native define, reaches the caller as
			// ClassNotFoundException.
			throw new ClassNotFoundException(e.toString());
		}
	}

	protected URL findResource(String resName)
	{
	    // Returning null leaves resource URLs to the parent loaders.
	    return null;
	}
	
	
    public InputStream getResourceAsStream(String resName) 
    {
		// Archive entries take precedence; only names missing from it go to the inherited lookup.
		byte[] data = zipfile.getEntryData(resName);
		if (data != null)
		{
			return new ByteArrayInputStream(data);
		}
		else
		{
			return super.getResourceAsStream(resName);
		}
	}


	}
