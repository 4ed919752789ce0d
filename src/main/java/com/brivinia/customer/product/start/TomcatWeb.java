/*
 * Starts an embedded Tomcat that serves one web application, over plain HTTP or with an SSL
 * connector added, configured from JVM system properties. Both `run` and `runWithHttps` log every
 * system property, resolve the base directory, webapp directory, context path and port (falling
 * back to defaults), and set `spring.profiles.active` to "dev" when it is absent. They then hand
 * off to `runAsHttp` or `runAsHttps`. Each of those builds the server, adds an access-log valve,
 * starts it and blocks until the server stops. Only the HTTP path accepts a `Callable`, which runs
 * once after startup. The HTTPS path takes its keystore settings from `createSslConnector`.
 */
package com.brivinia.customer.product.start;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.servlet.ServletException;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.AccessLogValve;
import org.apache.coyote.http11.Http11NioProtocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.StringUtils;

/**
 * 启动内置Tomcat,可以支持http,https
 * 
 * 可以以参数设置:
 * <ul>
 * <li>tomcatBaseDir:tomcatHome路径(tomcat工作路径,如果是eclipse可设置为项目路径即可,在该路径下会有一个work文件夹,一个logs文件夹),不设置会生成在项目路径下target目录</li>
 * <li>webappPath:项目路径</li>
 * <li>contextPath:tomcat项目访问路径</li>
 * <li>tomcatPort:tomcat访问端口号</li>
 * </ul>
 *
 * 启动方法直接使用run()方法不传参即可运行内置tomcat,使用runWithHttps() 代替run()即可以https启动
 */
public class TomcatWeb {
	
	private static final Logger log = LoggerFactory.getLogger(TomcatWeb.class);
	
	
	/**
	 * Starts without a post-start callback and does not return until the server stops.
	 */
	public static final void run(){
		run(null);
	}
	
	/**
	 * The callable runs after Tomcat has started and before the thread blocks. Its exceptions are
	 * printed and do not stop the server.
	 */
	public static final void run(Callable callable) {
		printSysProperties();
		String tomcatBaseDir = System.getProperty("tomcatBaseDir");
		// Defaults to the JVM working directory, which is used when tomcatBaseDir is supplied.
		String root = new File("").getAbsolutePath();
		if(StringUtils.isEmpty(tomcatBaseDir)){
			// Derives the project root by stripping "/target/classes/" from the classpath root,
			// e.g. "/work/app/target/classes/" becomes "/work/app". When tomcatBaseDir is given,
			// root stays the working directory, so the default webapp path is resolved against it.
			root = ProductGenerateStart.class.getResource("/").getPath().replace("/target/classes/", "");
			tomcatBaseDir = root + "/target";
			log.info("tomcatBaseDir:\t" + tomcatBaseDir);
		}
		String webappDirLocation = System.getProperty("webappPath");
		if(StringUtils.isEmpty(webappDirLocation)){
			// For example, a root of "/work/app" gives "/work/app/src/main/webapp".
			webappDirLocation = new File(root + "/src/main/webapp").getAbsolutePath();
		}
		String contextPath = System.getProperty("contextPath");
		if(StringUtils.isEmpty(contextPath)){
			contextPath = "/";
		}
		String portStr = System.getProperty("tomcatPort");
		int port = 8080;
		if(!StringUtils.isEmpty(portStr)){
			// A non-numeric tomcatPort throws NumberFormatException here, before any server is
			// built.
			port = Integer.parseInt(portStr);
		}
		
		String profile= System.getProperty("spring.profiles.active");
		log.info("spring.profiles.active="+profile);
		if(StringUtils.isEmpty(profile)){
			// The property is set JVM-wide before Tomcat starts, so anything reading it during
			// webapp startup sees "dev".
			System.setProperty("spring.profiles.active", "dev");
		}
		
		runAsHttp(callable,tomcatBaseDir, webappDirLocation, contextPath, port);
	}
	
	/**
	 * A ServletException or LifecycleException is printed and the method returns, so the caller
	 * also returns with no server running.
	 */
	private static void runAsHttp(Callable callable,String tomcatBaseDir,
			String webappDirLocation, String contextPath, int port) {
		try {
			Tomcat tomcat = new Tomcat();
			// The port is set first because the default connector is created by getConnector
			// below.
			tomcat.setPort(port);
			tomcat.setBaseDir(tomcatBaseDir);
			// Under mvn exec:java the system class loader lacks the project's jars, Jasper among them.
			tomcat.getServer().setParentClassLoader(TomcatWeb.class.getClassLoader());
			// Decodes request URIs as UTF-8, so percent-encoded non-ASCII path and query
			// characters come out correctly.
			tomcat.getConnector().setURIEncoding("UTF-8");
			log.info("configuring app with basedir: " + tomcatBaseDir);
			tomcat.addWebapp(contextPath, webappDirLocation);
			
			log.info("项目路径："+ contextPath);
			log.info("webappDirLocation:"+ webappDirLocation);
			//access log
			AccessLogValve accessLogValve = new AccessLogValve();
			// Logs the X-Forwarded-For header first, then remote host, identity, user, time,
			// request line, status and bytes sent.
			accessLogValve.setPattern("%{X-Forwarded-For}i %h %l %u %t \"%r\" %s %b");
			accessLogValve.setSuffix(".txt");
			tomcat.getHost().getPipeline().addValve(accessLogValve);
			
			// The server must be started before the callable runs, so the callable sees a live
			// server.
			tomcat.start();
			
			if(callable!=null){
				try {
					callable.call();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Blocks the calling thread until the server is told to stop.
			tomcat.getServer().await();
			
		} catch (ServletException e) {
			e.printStackTrace();
		} catch (LifecycleException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Resolves settings the same way as run, so a change to the defaults must be made in both.
	 * This path also requires the https.port property and takes no callback.
	 */
	public static final void runWithHttps() {
		printSysProperties();
		String tomcatBaseDir = System.getProperty("tomcatBaseDir");
		String root = new File("").getAbsolutePath();
		if(StringUtils.isEmpty(tomcatBaseDir)){
			root = ProductGenerateStart.class.getResource("/").getPath().replace("/target/classes/", "");
			tomcatBaseDir = root + "/target";
			log.info("tomcatBaseDir:\t" + tomcatBaseDir);
		}
		String webappDirLocation = System.getProperty("webappPath");
		if(StringUtils.isEmpty(webappDirLocation)){
			webappDirLocation = new File(root + "/src/main/webapp").getAbsolutePath();
		}
		String contextPath = System.getProperty("contextPath");
		if(StringUtils.isEmpty(contextPath)){
			contextPath = "/";
		}
		String portStr = System.getProperty("tomcatPort");
		int port = 8080;
		if(!StringUtils.isEmpty(portStr)){
			port = Integer.parseInt(portStr);
		}
		
		String profile= System.getProperty("spring.profiles.active");
		log.info("spring.profiles.active="+profile);
		if(StringUtils.isEmpty(profile)){
			System.setProperty("spring.profiles.active", "dev");
		}
		
		runAsHttps(tomcatBaseDir, webappDirLocation, contextPath, port);
	}
	
	/**
	 * 打印系统属性
	 */
	private static void printSysProperties() {
		log.info("*****************************系统属性*****************************");
		// Property names are copied into a list and sorted so the log lists them alphabetically.
		List<String> stringList =  new ArrayList(System.getProperties().stringPropertyNames());  
		Collections.sort(stringList);  
		for (String key : stringList) {
			String value = System.getProperty(key,"");
			// 密码类属性不输出明文
			if (key.toLowerCase().contains("password")) {
				value = "******";
			}
			// Long values are cut to 128 characters. For example, a 200-character classpath logs
			// its first 128 characters followed by "...".
			value = value.length()>128?value.substring(0, 128)+"...":value;
			log.info("{}={}",key,value);
		}
		log.info("*****************************************************************");
	}

	/**
	 * 启动https
	 */
	private static void runAsHttps(String tomcatBaseDir,
			String webappDirLocation, String contextPath, int port) {
		try {
			Tomcat tomcat = new Tomcat();
			// The base dir is set before getService creates the server, which fixes it for good.
			tomcat.setBaseDir(tomcatBaseDir);
			tomcat.getServer().setParentClassLoader(TomcatWeb.class.getClassLoader());
			// The SSL connector is added to the service before the default connector is touched
			// below.
			tomcat.getService().addConnector(createSslConnector());
			tomcat.setPort(port);
			tomcat.getConnector().setURIEncoding("UTF-8");
			log.info("configuring app with basedir: "
					+ tomcatBaseDir);
			tomcat.addWebapp(contextPath, webappDirLocation);
			log.info("项目路径："+ contextPath);
			log.info("webappDirLocation:"+ webappDirLocation);
			//access log
			AccessLogValve accessLogValve = new AccessLogValve();
			accessLogValve.setPattern("%{X-Forwarded-For}i %h %l %u %t \"%r\" %s %b");
			accessLogValve.setSuffix(".txt");
			tomcat.getHost().getPipeline().addValve(accessLogValve);
			tomcat.start();
			tomcat.getServer().await();
		} catch (ServletException e) {
			e.printStackTrace();
		} catch (LifecycleException e) {
			e.printStackTrace();
		}
	}
	 
	/**
	 * Builds an NIO HTTP/1.1 connector with SSL on the https.port port. The keystore and
	 * truststore are classpath resources, both defaulting to a resource named "keystore". The
	 * passwords and alias default to empty strings.
	 */
	private static Connector createSslConnector() {
		Connector connector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
		Http11NioProtocol protocol = (Http11NioProtocol) connector.getProtocolHandler();
		
		try {
			String  portstr = System.getProperty("https.port");
			if(portstr == null || portstr.length()<1){
				// A missing or empty https.port fails startup with a RuntimeException.
				throw new  RuntimeException("以https启动,但未设置系统参数https.port");
			}
			
			// ClassPathResource.getFile throws IOException when the resource is not a plain file
			// on disk, for example when it sits inside a jar. That case is reported as
			// IllegalStateException.
			File keystore = new ClassPathResource(System.getProperty("keystore","keystore")).getFile();
			File truststore = new ClassPathResource(System.getProperty("truststore","keystore")).getFile();
			
			connector.setScheme("https");
			connector.setSecure(true);
			// A non-numeric https.port throws NumberFormatException.
			connector.setPort(Integer.parseInt(portstr));
			protocol.setSSLEnabled(true);
			protocol.setKeystoreFile(keystore.getAbsolutePath());
			protocol.setKeystorePass(System.getProperty("keystore.password",""));
			protocol.setTruststoreFile(truststore.getAbsolutePath());
			protocol.setTruststorePass(System.getProperty("truststore.password",""));
			protocol.setKeyAlias(System.getProperty("keystore.alias",""));
			return connector;

		} catch (IOException ex) {
			throw new IllegalStateException(
					"can't access keystore: [keystore] or truststore: [keystore]", ex);
		}
	}
	
	
}
