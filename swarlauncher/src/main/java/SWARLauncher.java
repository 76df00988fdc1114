import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** SWARLauncher - resolve binary dependencies and auto configure
	Main-Class: SWARLauncher
	
	Optional manifest entries:
	swar-main-class=class	: main class
	swar-main-method=main-method	: main method, must be static
	swar-args=args	: main arguments
	swar-defaults=name=value ...	: system property defaults
	swar-fork=true	: fork a new JVM
		
	QQQ SWARLauncher assumes its WAR is local
*/
public final class SWARLauncher{

	// Cache directory, where swar externals are copied.
	// Externals in the cache are reused on the next run with the same cache directory.
	// The directory is chosen with system property swar.cache (optional)
	private static File swarCache = null;

	private static Properties manifest;

	private static String mainClassName;
	private static String mainMethodName;
	private static String[] mainArgs = new String[0];

	// the tool used to invoke artifact resolver
	private static final File resolverTool;
	
	static {
		String osName = System.getProperty("os.name").toLowerCase();
		final String suffix;
		
		// TODO: standard os name	
		if (osName.startsWith("win"))
			suffix = ".cmd";
		else if (osName.startsWith("lin"))
			suffix = ".sh";
		else
			suffix = "";
		
		resolverTool = new File(System.getProperty("user.home")
			+ "/.buildbox/SWARResolver" + suffix);
	}
	
	private static final String EXTERNALS_FILE = "META-INF/swar-externals.txt";

    static void initme(){

		// init cache directory
		if( System.getProperty("swar.cache") != null ){
			swarCache = new File( System.getProperty("swar.cache") );
			if( swarCache.exists() == false )
				throw new RuntimeException("swar.cache directory does not exist: " + swarCache);
		}

		// load properties
		manifest = new Properties();
		try{
			String swarUrl = null;
			final String manifestUri = "META-INF/MANIFEST.MF";

			// find manifest - we expect no jar files in the path with the same Main-Class
			for(Enumeration manifests = ClassLoader.getSystemClassLoader().getResources(manifestUri); manifests.hasMoreElements();){
				URL url = (URL)manifests.nextElement();
				manifest.clear();
				InputStream manifestStream = url.openStream();
				try{
					manifest.load(manifestStream);
				}
				finally{
					manifestStream.close();
				}
				String mainClass = manifest.getProperty("Main-Class");
				if( SWARLauncher.class.getName().equals(mainClass)){
					swarUrl = url.getFile(); 
					break;
				}
			}
			if( swarUrl == null)
				throw new RuntimeException("Manifest uri not found: " + manifestUri);
			
			swarUrl = swarUrl.substring(0, swarUrl.length() - manifestUri.length() - 2);
			System.setProperty( "swar.url", swarUrl);
			SWARLauncherUtil.info("swar.url = " + swarUrl);
			SWARLauncherUtil.info("manifest = " + manifest);

			// read swar-main-class and optional swar-main-method and swar-args properties
			mainClassName = manifest.getProperty("swar-main-class");

			// populate system properties if not there
			// swar-defaults=name=value...
			String swarDefaults = manifest.getProperty("swar-defaults");
			if( swarDefaults != null )
				applySwarDefaults(swarDefaults);

			mainMethodName = manifest.getProperty("swar-main-method", "main");
			{
				// populate args
				StringTokenizer tok = new StringTokenizer(manifest.getProperty("swar-args", ""), " ");
				mainArgs = new String[ tok.countTokens() ];
				for(int i = 0; tok.hasMoreTokens();){
					mainArgs[i] = SWARLauncherUtil.replaceProperties( tok.nextToken(), System.getProperties());
					i++;
				}
			}
			if( mainClassName == null )
				throw new RuntimeException("swar-main-class has not been defined. Check the existence of this property as well as Main-Class property in MANIFEST.");

		}
		catch(IOException e){
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
    }

	private static void applySwarDefaults(String swarDefaults){
		StringTokenizer tokenizer = new StringTokenizer(swarDefaults, " ");
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			int eq = token.indexOf('=');
			String propName = token.substring(0, eq);
			String propValue = System.getProperty(propName);
			if (propValue == null) {
				propValue = token.substring(eq + 1);
				System.setProperty(propName, propValue);
			}
		}
	}
	
	/** Interesting options are:
		-Dswar.verbose=true, for debugging
		-Dswar.cache, for setting cache directory
	*/
    public static void main(String args[]) throws Throwable{

		// initialize and read properties from manifest
		initme();

		// use given args instead of defaults, if any
		if( args != null && args.length > 0 )
			mainArgs = args;

		// now figure out the main war
		URL swarLauncherUrl = SWARLauncher.class.getResource("/SWARLauncher.class");
		URL swarUrl = SWARLauncherUtil.containingUrl( swarLauncherUrl );

		// from url -> to list of url's
		List urlList = getSwarUrls(swarUrl);

		// invoke main class with given main method and args
		SWARLauncherUtil.info("Invoking "+ mainClassName +"."+ mainMethodName + Arrays.asList(mainArgs));
		
	    // optionally fork a new JVM, wait for it and exit calling System.exit. 
		if("true".equals( manifest.getProperty("swar-fork") )){

			if( mainMethodName.equals("main") == false )
				throw new RuntimeException("When forking new JVM, main method must be main, not "+
					mainMethodName);

			String javaBinary = System.getProperty("java.home")+"/bin/java";

			StringBuffer classPath = new StringBuffer();
			for(Iterator itUL = urlList.iterator(); itUL.hasNext() ; ){
				if( classPath.length() > 0 )
					classPath.append( System.getProperty("path.separator") );
				URL url = (URL)itUL.next();
				classPath.append(url.toString().startsWith("file:") ? new URI(url.getFile()).getPath() : url.toString());
			}

			String [] javaCommand = new String [
				2 + (classPath.length() > 0 ? 2 : 0) +
				mainArgs.length];

			int i = 0;
			javaCommand[i++] = javaBinary;
			if( classPath.length() > 0){
				javaCommand[i++] = "-classpath";
				javaCommand[i++] = classPath.toString();
			}
			javaCommand[i++] = mainClassName;
			System.arraycopy(mainArgs, 0, javaCommand, i, mainArgs.length);
			SWARLauncherUtil.info("Forking "+Arrays.asList(javaCommand));

			// execute and wait for the new VM
			int rv = SWARLauncherUtil.execute(javaCommand, null);
			System.exit( rv );
		}
		else{
			// realize [] of URL's
			URL [] urls = (URL[])urlList.toArray(new URL[ urlList.size() ]);
			if(SWARLauncherUtil.verbose)
				for(int i=0; i < urls.length; i++){
					URL url = urls[i];

					SWARLauncherUtil.info("url = "+url);
				}

			// create the classloader and launch

			URLClassLoader cl = new URLClassLoader( urls, null ); 
			Thread.currentThread().setContextClassLoader( cl );

			Class mainClass = cl.loadClass( mainClassName );
			
			Method mainMethod = mainClass.getMethod(mainMethodName, 
				String[].class);

			try{
				mainMethod.invoke(null, new Object [] { mainArgs });
			}
			catch(InvocationTargetException e){
				// strip this exception, throw
				throw e.getCause();
			}
		}
    }


	private static List getSwarUrls(URL swarUrl) throws IOException,InterruptedException,URISyntaxException{
		
		// load to an ordered list of URL's
		List urlList = new LinkedList();
		urlList.add( swarUrl );

		// reads SWAR from lib/ to a cache directory specified by system property swar.cache
		// if property is not specified, temp files are created and deleted on exit
		JarFile jf;
		File swarFile;
		{
			swarFile = new File(swarUrl.toURI()).getAbsoluteFile();
			jf = new JarFile(swarFile);
		}
		for(Enumeration entries = jf.entries(); entries.hasMoreElements();){
			final JarEntry jarEntry = (JarEntry)entries.nextElement();
			final String jarEntryName = jarEntry.getName();

			if( jarEntry.isDirectory() )
				continue;
			if( jarEntryName.startsWith("lib/")){
				final long entryTime = jarEntry.getTime();
				final File outFile;
				boolean doExtract = true; // extract lib/*
				String outName = jarEntryName;

				// get the simple file name
				outName = outName.substring( outName.lastIndexOf('/')+ 1 );

				// put to cache if is specified by system properties
				if( swarCache != null){
					// append CRC to outName
					outName = outName + '_' + Long.toHexString( jarEntry.getCrc() );

					outFile = new File(swarCache, outName);
					if(outFile.exists()){
						// validate cached file
						doExtract = entryTime != -1 && outFile.lastModified() != entryTime;
						doExtract |= outFile.length() != jarEntry.getSize();
					}
					SWARLauncherUtil.info("Adding " + swarFile +"/"+ jarEntryName +" as "+ outFile.getAbsolutePath()+ (doExtract?" extracted" : " cached")+ ", entryTime "+entryTime);
				}
				else{
					// otherwise use temp directory
					outFile = File.createTempFile("swar-", "-" + outName); 
					outFile.deleteOnExit();
					SWARLauncherUtil.info("Adding " + swarFile +"/"+ jarEntryName +" as "+ outFile.getAbsolutePath() );
				}

				// now extract it
				if( doExtract ){
					OutputStream os = new BufferedOutputStream( new FileOutputStream(outFile));
					InputStream is = jf.getInputStream(jarEntry);
					try{
						SWARLauncherUtil.copyFile( is, os);
					}
					finally{
						os.close();
						is.close();
					}
					if( entryTime != -1 ){
						outFile.setLastModified( entryTime) ;
					}
				}
				urlList.add( outFile.toURI().toURL() );
			}
			else if( jarEntryName.equals(EXTERNALS_FILE) ){
				SWARLauncherUtil.info("Adding from " + swarFile +"/"+ jarEntryName);
				pathItemsLoadFrom( urlList, jf.getInputStream(jarEntry) );
			}
		}
		jf.close();

		return urlList;
	}


	// fetch a remote item to the cache or a temp file
	private static File pathItemFetch(String artifactSpec)throws IOException{
		// get the URL
		URL extUrl = new URL( artifactSpec );

		// figure out the destination file
		String outFileName = extUrl.getFile();
		int outFileNamePathSep = outFileName.lastIndexOf('/');
		if(outFileNamePathSep != -1)
			outFileName = outFileName.substring( outFileNamePathSep + 1 );

		// the expire thing is not worked out
		boolean fetch = true;

		final File outFile;
		// put to cache if is specified by system properties
		if( swarCache != null){
			outFile = new File(swarCache, outFileName);
			// consider file expired if it doesn't match expiration date TODO
			fetch = outFile.exists() == false;
		}
		else{
			outFile = File.createTempFile("swar-", "-" + outFileName); 
			outFile.deleteOnExit(); 
		}

		SWARLauncherUtil.info("Adding "+ artifactSpec +" as "+ outFile.getAbsolutePath() + (fetch?" downloaded" : " cached"));
		if( fetch ){
			Object extContent = extUrl.getContent();
			if( (extContent instanceof InputStream) == false )
				throw new RuntimeException("Unable to fetch external resource "+artifactSpec+": unknown content object, not an input stream: " + extContent);

			OutputStream os = new BufferedOutputStream( new FileOutputStream(outFile));
			try{
				SWARLauncherUtil.copyFile( (InputStream)extContent, os);
			}
			finally{
				os.close();
				((InputStream)extContent).close();
			}
		}
		return outFile;
	}

	private static void pathItemsLoadFrom(List urlList, InputStream inputStream) throws IOException,InterruptedException{

		final BufferedReader extReader = new BufferedReader( new InputStreamReader(inputStream) );

		try{
			for(String line = extReader.readLine(); line != null; line = extReader.readLine()){
				line = line.trim();
				
				if(line.length() == 0 || line.startsWith("#")){
					// skip blank and comment lines
					continue;
				}

				String artifactSpec,checksum;
				StringTokenizer tok = new StringTokenizer(line, " ");

				artifactSpec = tok.nextToken();

				// item checksum, or "-" if none
				checksum = tok.hasMoreTokens() ? tok.nextToken() : "-";

				if( artifactSpec.startsWith("file:") ){
					SWARLauncherUtil.info("Adding "+artifactSpec);
					urlList.add( new URL( artifactSpec ));
				}
				else if( artifactSpec.startsWith("http://")
					|| artifactSpec.startsWith("ftp://") ){
					// fetch with java.net.*
					final File outFile = pathItemFetch(artifactSpec);
					// the item checksum is the SHA-1 of the file, in hex
					if( checksum.equals("-") == false && checksum.equalsIgnoreCase(SWARLauncherUtil.sha1(outFile)) == false )
						throw new IOException("Checksum mismatch: "+ outFile +" from "+ artifactSpec +" is not "+ checksum);
					SWARLauncherUtil.info("Adding "+outFile);
					urlList.add( outFile.toURI().toURL() );
				}
				else{
					// invoke the resolver tool with the artifact spec and checksum;
					// it prints the resolved file names, which are added to urlList

					if( resolverTool.exists() ){
						List output = new ArrayList();
						SWARLauncherUtil.execute( new String [] { 
							resolverTool.getAbsolutePath(), 
							artifactSpec, 
							checksum 
						} , output);
						processReceivedFiles(urlList, output);
					}
					else{				
						// TODO use MIME lookup to get information from actual SCM
						// and add elements directly
						SWARLauncherUtil.warn("Resolver tool not found: "+resolverTool.getAbsolutePath());
						throw new UnsupportedOperationException("cannot create classpath item from: "+artifactSpec);
					}
				}
			}
		}
		finally{
			extReader.close();
		}
	}

	private static void processReceivedFiles(List urlList, List output) throws FileNotFoundException, MalformedURLException {
		for (Iterator iter = output.iterator(); iter.hasNext();) {
			String s = (String) iter.next();
			if (s.startsWith("#")) {
				SWARLauncherUtil.info(s);
			} else {
				if (s.trim().length() > 0) {
					File file = new File(s);
					if (!file.exists())
						throw new FileNotFoundException(file.getAbsolutePath());
					SWARLauncherUtil.info("Adding "+ file);
					urlList.add(file.toURI().toURL());
				}
			}
		}
	}

}
