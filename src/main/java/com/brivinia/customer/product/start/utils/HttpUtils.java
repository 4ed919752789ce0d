/*
 * Blocking HTTP helpers built on URLConnection: GET into a string or a file, and a JSON POST that
 * returns the response body. Both GET helpers open the connection through getInputSteam and
 * release streams through close. getInputSteam rewrites URLs that CharUtils.isChinese flags using
 * processUrl, and applies 10-second connect and read timeouts. Failures are printed and turned
 * into an empty string or false instead of being thrown.
 */
package com.brivinia.customer.product.start.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtils {
	private static final Logger log = LoggerFactory.getLogger(HttpUtils.class);
	
	public static final String getAsString(String url){
		return getAsString(url, StandardCharsets.UTF_8.name());
	}
	
	/**
	 * The charset decodes the body. Any exception, such as an unknown charset or an HTTP error
	 * status, yields "".
	 */
	public static final String getAsString(String url, String charset){
		InputStream is = null;
		try {
			is = HttpUtils.getInputSteam(url);
			return IOUtils.toString(is, charset);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(is);
		}
		return "";
	}
	
	/**
	 * Returns true only after the whole body is copied. On any exception it returns false, and the
	 * file may already be created and partly written.
	 */
	public static final boolean getAndSave(String url, File file){
		InputStream is = null;
		OutputStream out = null;
		try {
			is = HttpUtils.getInputSteam(url);
			out = new FileOutputStream(file);
		    byte[] buf = new byte[1024];
		    int len = 0;
		    while ((len = is.read(buf)) != -1) {
		      out.write(buf, 0, len);
		      out.flush();
		    }
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(is);
			close(out);
		}
		return false;		
	}

	
	//转换
	public static InputStream getInputSteam(String url) throws IOException{
		if (CharUtils.isChinese(url)) {
			url = HttpUtils.processUrl(url);
		}
		URL target = new URL(url);    
	    URLConnection urlConnection = target.openConnection();  
	    urlConnection.setConnectTimeout(10*1000);
	    urlConnection.setReadTimeout(10*1000);
	    return urlConnection.getInputStream(); 
	}
	
	//关闭
	public static void close(Closeable closeable){
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static String processUrl (String url) throws UnsupportedEncodingException {
		return processUrl(url, StandardCharsets.UTF_8);
	}
	
	public static String processUrl (String url, Charset charset) throws UnsupportedEncodingException {
		Validate.notBlank(url);
		Validate.notNull(charset);
		url = URLEncoder.encode(url, charset.name());
		return url.replaceAll("%3A", ":").replaceAll("%2F", "/").replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("\\+", "%20");
	}
	
	/**
	 * Sends paramsStr as a UTF-8 JSON body with a 5-second connect timeout and no read timeout
	 * set. The body is returned whatever the status; only the log level differs. Exceptions yield
	 * "".
	 */
	public static final String post(String url, String paramsStr)
	  {
	    try
	    {
	      URL request = new URL(url);
	      HttpURLConnection httpUrlConnection = (HttpURLConnection)request.openConnection();

	      httpUrlConnection.setDoInput(true);
	      httpUrlConnection.setDoOutput(true);
	      httpUrlConnection.setUseCaches(false);

	      httpUrlConnection.setConnectTimeout(5000);

	      httpUrlConnection.setRequestProperty("Content-type", "application/json");

	      httpUrlConnection.setRequestMethod("POST");

	      httpUrlConnection.connect();
	      OutputStream outStrm = httpUrlConnection.getOutputStream();
	      // A null or blank paramsStr writes no body.
	      if ((paramsStr != null) && (paramsStr.trim().length() > 0)) {
	        outStrm.write(paramsStr.getBytes(StandardCharsets.UTF_8));
	        outStrm.flush();
	        outStrm.close();
	      }

	      InputStream inStrm = httpUrlConnection.getInputStream();

	      ByteArrayOutputStream outStream = new ByteArrayOutputStream();
	      byte[] retdata = new byte[1024];
	      int len = -1;
	      while ((len = inStrm.read(retdata)) != -1) {
	        outStream.write(retdata, 0, len);
	      }
	      inStrm.close();
	      outStream.flush();
	      outStream.close();

	      String rets = new String(outStream.toByteArray(), StandardCharsets.UTF_8);
	      // Statuses of 400 and above have already thrown at getInputStream, so the warn branch
	      // only sees other non-200 codes such as 201 or 204.
	      if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
	        log.info("post request ok");
	        return rets;
	      }

	      log.warn("post request fail");
	      return rets;
	    }
	    catch (MalformedURLException e) {
	      e.printStackTrace();
	      log.error(e.getMessage(), e);
	    } catch (ProtocolException e) {
	      e.printStackTrace();
	      log.error(e.getMessage(), e);
	    } catch (IOException e) {
	      e.printStackTrace();
	      log.error(e.getMessage(), e); }
	    return "";
	  }
	
	/**
	 * Writes text as UTF-8 and flushes without closing out. An IOException is printed.
	 */
	public void write(OutputStream out,String text ) {
		try {
			out.write(text.getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) throws UnsupportedEncodingException {
		String html = post("http://control.example/api/deploy/", "asd");
		System.out.println(html);
	}
}
