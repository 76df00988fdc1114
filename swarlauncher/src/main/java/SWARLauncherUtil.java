import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Properties;

/** SWARLauncherUtil - helpers for SWARLauncher */

public final class SWARLauncherUtil{

    /** Verbose printout */
	static final boolean verbose = Boolean.getBoolean("swar.verbose");

    /** Copy to stream and flush */
    static void copyFile(InputStream is, OutputStream os) throws IOException {
		try {
			byte[] buf = new byte[4096];
			for (int cnt = is.read(buf, 0, buf.length); cnt >= 0; cnt = is.read(buf, 0, buf.length))
				os.write(buf, 0, cnt);
		} finally {
			os.flush();
		}
    }

	/** SHA-1 of a file, in hex */
	static String sha1(File file) throws IOException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.getMessage());
		}
		InputStream is = new DigestInputStream(new FileInputStream(file), md);
		try {
			byte[] buf = new byte[4096];
			while (is.read(buf, 0, buf.length) >= 0)
				;
		} finally {
			is.close();
		}
		return String.format("%040x", new BigInteger(1, md.digest()));
	}

	/**
	 * Run a command
	 *
	 * @param commandline
	 *            the command to run
	 * @param output
	 *            output parameter: if null, STDOUT is printed to System.out;
	 *            otherwise STDOUT lines are added into this list. STDERR
	 *            always goes to System.err.
	 * @return the exit code of the called process
	 */
	public static int execute(String[] commandline, List output) throws IOException, InterruptedException {

		Process proc = Runtime.getRuntime().exec(commandline);

		Thread stdThread = new StreamConsumer(proc.getInputStream(), false, output);
		Thread errThread = new StreamConsumer(proc.getErrorStream(), true, output);

		stdThread.start();
		errThread.start();

		stdThread.join();
		errThread.join();

		proc.waitFor();
		return proc.exitValue();
	}

	private static final class StreamConsumer extends Thread {

		private BufferedReader bufferedReader;

		private final boolean stdErr;
		private final List output;

		public StreamConsumer(InputStream is, boolean isStdErr, List list) {
			output = list;
			stdErr = isStdErr;

			bufferedReader = new BufferedReader(new InputStreamReader(is));
		}

		public void run() {
			try {
				for (String s = bufferedReader.readLine(); s != null; s = bufferedReader
						.readLine()) {
					if (stdErr) {
						System.err.println(s);
					} else if (output == null) {
						System.out.println(s);
					} else {
						output.add(s);
					}
				}
			} catch (IOException e) {
				e.printStackTrace(System.err);
			}
		}
	}



	/** Replace properties, in a very dull method */
	public static String replaceProperties(String arg, Properties props){
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		for(int start = arg.indexOf("${"); start >= 0; start = arg.indexOf("${", pos)){

			sb.append( arg.substring(pos, start) );			
			int end = arg.indexOf('}', start + 2);
			String propName = arg.substring(start + 2, end);
			String propValue = props.getProperty( propName );
			if( propValue == null)
				propValue = "$MISSING{"+ propName + "}";
			sb.append( propValue );
			pos = end + 1;
		}
		sb.append( arg.substring(pos) );
		return sb.toString();
	}

	public static void info(String msg){
		if(verbose)
			System.out.println( msg );
	}

	public static void warn(String msg){
		System.err.println( "WARNING: " + msg );
	}

	// these are urls to files in jar:file: or file: format
	// we transform them to a regular url containing file
	static URL containingUrl(URL jarFileUrl) throws MalformedURLException{
		String file = jarFileUrl.getFile();
		int n = file.lastIndexOf('!');
		return new URL(file.substring(0,n));
	}
}
