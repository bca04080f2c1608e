/*
 * Checks the DataViewer launcher two ways: as a separate JVM whose output and failures must reach
 * a rotated log under the user's home, and in-process as a class loader. The run helper points
 * user.home at a temporary folder, optionally sets DV_JAR and passes the arguments a and b. Tests
 * then read the log files under .DataViewer. Paths such as target/classes are relative, so the
 * tests must run from the project root after a build.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataViewerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Starts the launcher as the README does, with its output on the console merged.
	private String run(File home, String jar) throws Exception
	{
		// java.home starts the child on the same JVM that runs the tests.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
			"-Djava.library.path=target", "-Duser.home=" + home, "-cp", "target/classes", "DataViewer", "a", "b");
		// With null, the child keeps whatever DV_JAR the test process itself has.
		if (jar != null) pb.environment().put("DV_JAR", jar);
		Process p = pb.redirectErrorStream(true).start();
		// Output is drained before waitFor so the child cannot block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	private String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void launchWritesApplicationOutputToRotatedLog() throws Exception
	{
		File home = tmp.newFolder();
		File dir = new File(home, ".DataViewer");
		dir.mkdir();
		// A prior log lets the test see it shifted to DataViewerErr1.log.
		Files.write(new File(dir, "DataViewerErr.log").toPath(), "old".getBytes());
		run(home, null);
		String log = read(new File(dir, "DataViewerErr.log"));
		assertTrue(log, log.contains("args: [a, b]") && log.contains("Stand-in Data Viewer resource"));
		assertEquals("old", read(new File(dir, "DataViewerErr1.log")));
	}

	@Test
	public void servesArchiveClassesAndResources() throws Exception
	{
		DataViewer dv = new DataViewer();
		// Archive classes must be defined by the launcher itself, while platform classes still
		// come from its parents.
		assertSame(dv, dv.loadClass("eyelink.DataViewerApp").getClassLoader());
		assertSame(String.class, dv.loadClass("java.lang.String"));
		assertEquals("Stand-in Data Viewer resource\n", new String(dv.getResourceAsStream("eyelink/about.txt").readAllBytes()));
		assertNotNull(dv.getResourceAsStream("DataViewer.class"));
	}

	@Test
	public void runGoesOnWhenLogCannotBeMade() throws Exception
	{
		// A plain file as home makes the .DataViewer folder impossible, yet the application must
		// still run and print.
		String out = run(tmp.newFile(), null);
		assertTrue(out, out.contains("Failed to redirect") && out.contains("args: [a, b]"));
	}

	@Test
	public void launchFailuresLandInLog() throws Exception
	{
		File home = tmp.newFolder();
		// The folder is not created here, so the launcher must make it.
		File log = new File(home, ".DataViewer/DataViewerErr.log");
		run(home, new File(home, "missing.jar").getPath());
		assertTrue(read(log), read(log).contains("FileNotFoundException: " + home + "/missing.jar"));
		File jar = tmp.newFile("app.jar");
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "eyelink.Missing");
		// The jar holds only a manifest, so its Main-Class cannot be found.
		new JarOutputStream(new FileOutputStream(jar), mf).close();
		run(home, jar.getPath());
		assertTrue(read(log), read(log).contains("ClassNotFoundException: eyelink.Missing"));
	}
}
