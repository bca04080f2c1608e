// Stand-in for the EyeLink Data Viewer application that the real launcher carries
// in its archive: it only shows that it was started, by whom, and with what.
package eyelink;

import java.io.InputStream;

public class DataViewerApp
{
	public static void main(String args[]) throws Exception
	{
		System.out.println("args: " + java.util.Arrays.asList(args));
		System.out.println("loader: " + DataViewerApp.class.getClassLoader().getClass().getName());
		InputStream in = DataViewerApp.class.getResourceAsStream("about.txt");
		System.out.println(new String(in.readAllBytes()));
	}
}
