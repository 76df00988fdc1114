/*
 * Builds small SWAR archives during the test and runs each with java -jar in a child JVM, then
 * checks its exit code and merged output. Each archive holds a manifest naming SWARLauncher plus
 * swar-* attributes, the classes from target/classes at its root, and entries such as lib/main.jar
 * carrying Main. Main exits with the count of its args, so the exit code shows how many args
 * arrived. run stores the child's output in out, which failing assertions print, and starts the
 * child in dir.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** SWARLauncherTest - builds small SWARs and starts them as users do, java -jar in a child process */
public class SWARLauncherTest{

	/** The main class in the SWARs; exits with the count of its args */
	public static class Main{
		public static void main(String[] args){
			System.out.println("main " + Arrays.asList(args) + " p=" + System.getProperty("p")
				+ " q=" + System.getProperty("q") + " url=" + System.getProperty("swar.url"));
			System.exit(args.length);
		}

		public static void other(String[] args){
			System.out.println("other " + Arrays.asList(args));
		}
	}

	/**
	 * Main is nested, so its binary name carries the $.
	 */
	private static final String MAIN = "swar-main-class: SWARLauncherTest$Main\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** what the last child printed, standard output and error */
	private String out;

	/** the working directory of the next children, null for this one's */
	private File dir;

	/** Write a zip of name, content pairs; content is a File or a String */
	private File zip(File file, Object[] entries) throws IOException{
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));
		// entries alternates name and content, so it needs an even length.
		for(int i = 0; i < entries.length; i += 2){
			zos.putNextEntry(new ZipEntry((String)entries[i]));
			Object content = entries[i + 1];
			zos.write(content instanceof File ? Files.readAllBytes(((File)content).toPath()) : ((String)content).getBytes("UTF-8"));
		}
		zos.close();
		return file;
	}

	private File mainJar() throws IOException{
		// The path resolves against the test JVM's working directory. TemporaryFolder.newFile
		// refuses an existing name, so a test may call this only once.
		return zip(tmp.newFile("main.jar"), new Object[] { "SWARLauncherTest$Main.class", new File("target/test-classes/SWARLauncherTest$Main.class") });
	}

	/** A SWAR: the manifest, the launcher's classes at its root and the given entries */
	private File swar(String manifest, Object[] entries) throws IOException{
		File[] classes = new File("target/classes").listFiles();
		// One pair for the manifest, one per class file, then the entries: 3 classes and one lib
		// pair give 2 + 6 + 2 = 10 slots.
		Object[] all = new Object[2 + 2 * classes.length + entries.length];
		all[0] = "META-INF/MANIFEST.MF";
		all[1] = "Manifest-Version: 1.0\nMain-Class: SWARLauncher\n" + manifest;
		for(int i = 0; i < classes.length; i++){
			all[2 + 2 * i] = classes[i].getName();
			all[3 + 2 * i] = classes[i];
		}
		System.arraycopy(entries, 0, all, 2 + 2 * classes.length, entries.length);
		// createTempFile picks a fresh name, so one test can build several SWARs.
		return zip(File.createTempFile("test", ".swar", tmp.getRoot()), all);
	}

	/** Run java with the given space separated args, keep its output in out and return its exit code */
	private int run(String args) throws Exception{
		// Splitting on single spaces means no argument can hold a space; the fork test puts its
		// spaced path in the working directory instead.
		ProcessBuilder pb = new ProcessBuilder((System.getProperty("java.home") + "/bin/java " + args).split(" "));
		pb.environment().put("M2_REPO", tmp.getRoot() + "/repo");
		pb.directory(dir);
		// Errors merge into standard output, so out holds both streams.
		Process proc = pb.redirectErrorStream(true).start();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		SWARLauncherUtil.copyFile(proc.getInputStream(), bos);
		out = bos.toString();
		return proc.waitFor();
	}

	@Test
	public void launch() throws Exception{
		Object[] lib = new Object[] { "lib/main.jar", mainJar() };
		File swar = swar(MAIN + "swar-args: a ${p}\nswar-defaults: p=default q=default\n", lib);
		// q=given overrides its default, while p falls back to default and fills ${p}; two args
		// give exit 2.
		assertEquals(out, 2, run("-Dq=given -jar " + swar));
		assertTrue(out, out.contains("main [a, default] p=default q=given url=file:" + swar + "\n"));
		// Command line args replace swar-args: one arg, exit 1.
		assertEquals(out, 1, run("-jar " + swar + " cmd"));
		assertTrue(out, out.contains("main [cmd] "));

		// other returns without System.exit, so the child ends with 0.
		assertEquals(out, 0, run("-jar " + swar(MAIN + "swar-main-method: other\nswar-args: b\n", lib)));
		assertTrue(out, out.contains("other [b]"));

		assertEquals(out, 1, run("-jar " + swar("", lib)));
		assertTrue(out, out.contains("swar-main-class has not been defined"));
	}

	@Test
	public void cache() throws Exception{
		File main = mainJar();
		File swar = swar(MAIN, new Object[] { "lib/main.jar", main });
		File cache = tmp.newFolder("cache");
		CRC32 crc = new CRC32();
		// The expected cache entry is main.jar_ plus the lowercase hex CRC32 of the jar's bytes.
		crc.update(Files.readAllBytes(main.toPath()));

		assertEquals(out, 0, run("-Dswar.verbose=true -Dswar.cache=" + cache + " -jar " + swar));
		assertTrue(out, out.contains(" extracted") && out.contains("main []"));
		assertEquals(Arrays.asList(new String[] { "main.jar_" + Long.toHexString(crc.getValue()) }), Arrays.asList(cache.list()));
		assertEquals(out, 0, run("-Dswar.verbose=true -Dswar.cache=" + cache + " -jar " + swar));
		assertTrue(out, out.contains(" cached") && out.contains("main []"));

		// A cache directory that does not exist fails the launch.
		assertEquals(out, 1, run("-Dswar.cache=" + cache + "/none -jar " + swar));
		assertTrue(out, out.contains("swar.cache directory does not exist"));
	}

	@Test
	public void externals() throws Exception{
		File main = mainJar();
		File repo = new File(tmp.getRoot(), "repo/t/main/1");
		repo.mkdirs();
		Files.copy(main.toPath(), new File(repo, "main-1.jar").toPath());
		File home = tmp.newFolder("home");
		final byte[] body = Files.readAllBytes(main.toPath());
		String sha1 = SWARLauncherUtil.sha1(main);

		// Port 0 lets the system pick a free port, read back below; the handler answers any path
		// with the jar.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler(){
			public void handle(HttpExchange exchange) throws IOException{
				exchange.getResponseHeaders().set("Content-Type", "application/java-archive");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream os = exchange.getResponseBody();
				os.write(body);
				os.close();
			}
		});
		server.start();
		try{
			// A file URI, an http URL with its SHA-1, and a coordinate with its SHA-1, which
			// M2_REPO's t/main/1/main-1.jar backs.
			String[] lines = { main.toURI().toString(), "http://127.0.0.1:" + server.getAddress().getPort() + "/main.jar " + sha1, "t:main:1 " + sha1 };
			for(int i = 0; i < lines.length; i++){
				File swar = swar(MAIN, new Object[] { "META-INF/swar-externals.txt", "# externals\n\n" + lines[i] + "\n" });
				if( i == 1 ){
					// Appending 0 to the SHA-1 makes it wrong.
					assertEquals(out, 1, run("-jar " + swar(MAIN, new Object[] { "META-INF/swar-externals.txt", lines[i] + "0\n" })));
					assertTrue(out, out.contains("Checksum mismatch"));
				}
				if( i == 2 ){
					// The fresh home lacks .buildbox/SWARResolver.sh until the stub is copied
					// there and made executable.
					assertEquals(out, 1, run("-Duser.home=" + home + " -jar " + swar));
					assertTrue(out, out.contains("Resolver tool not found"));
					File tool = new File(home, ".buildbox/SWARResolver.sh");
					tool.getParentFile().mkdirs();
					Files.copy(new File("../stubs/SWARResolver.sh").toPath(), tool.toPath());
					tool.setExecutable(true);
				}
				assertEquals(out, 0, run("-Duser.home=" + home + " -jar " + swar));
				assertTrue(out, out.contains("main []"));
			}
		}
		finally{
			// In finally, so a failed assertion does not leave the server running.
			server.stop(0);
		}
	}

	@Test
	public void fork() throws Exception{
		Object[] lib = new Object[] { "lib/main.jar", mainJar() };
		// the new JVM has none of the launcher's system properties
		assertEquals(out, 3, run("-Dp=given -jar " + swar(MAIN + "swar-fork: true\nswar-args: a b c\n", lib)));
		// The forked JVM sees neither p nor swar.url; three args give exit 3.
		assertTrue(out, out.contains("main [a, b, c] p=null q=null url=null"));

		assertEquals(out, 1, run("-jar " + swar(MAIN + "swar-fork: true\nswar-main-method: other\n", lib)));
		assertTrue(out, out.contains("When forking new JVM, main method must be main"));

		// the cache in a folder whose name has a space
		dir = tmp.newFolder("a b");
		// The relative cache resolves inside the folder a b, so the fork runs with a space in the
		// cache path.
		assertEquals(out, 0, run("-Dswar.cache=. -jar " + swar(MAIN + "swar-fork: true\n", lib)));
		assertTrue(out, out.contains("main [] "));
	}
}
