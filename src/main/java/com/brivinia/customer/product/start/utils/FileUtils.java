/*
 * Rewrites UTF-8 text files in place using regular expressions, and finds a file in one directory
 * by a name pattern. The replace methods read the whole file into memory, apply
 * String.replaceFirst or replaceAll, then overwrite the same file. searchFile can supply the file
 * to edit, as main does. A missing file or a null or empty argument makes most methods return
 * without doing anything rather than throw.
 */
package com.brivinia.customer.product.start.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.Set;

public class FileUtils {

	/**
	 * A null or empty path is ignored; otherwise the call goes to the File overload.
	 */
	public static final void replaceText(String filePath, String regex, String replaceText) throws IOException{
		if (filePath == null || filePath.isEmpty()) {
			return;
		}
		replaceText(new File(filePath), regex, replaceText);
	}
	
	/**
	 * Replaces only the first match. replaceText is a replacement string, so "$1" inserts group 1
	 * and a literal "$" or "\" must be escaped.
	 */
	public static final void replaceText(File file, String regex, String replaceText) throws IOException{
		if (file == null || !file.exists() || regex == null || regex.isEmpty() || replaceText == null) {
			return;
		}
		
		FileInputStream fileInputStream = new FileInputStream(file);
		byte[] bytes = new byte[1024];
		int len = 0;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// read returns -1 at end of file, which ends the loop; the whole file is buffered before
		// decoding.
		while((len = fileInputStream.read(bytes)) > 0){
			byteArrayOutputStream.write(bytes,0,len);
		}
		fileInputStream.close();
		// Decodes as UTF-8 regardless of the platform default charset.
		String text = byteArrayOutputStream.toString("UTF-8");
		byteArrayOutputStream.close();
		text = text.replaceFirst(regex, replaceText);
		
		// FileOutputStream truncates the file before the new text is written.
		OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		writer.write(text);
		writer.flush();
		writer.close();
	}
	
	/**
	 * Same as replaceText, but every match is replaced.
	 */
	public static final void replaceTextAll(File file, String regex, String replaceText) throws IOException{
		if (file == null || !file.exists() || regex == null || regex.isEmpty() || replaceText == null) {
			return;
		}
		
		FileInputStream fileInputStream = new FileInputStream(file);
		byte[] bytes = new byte[1024];
		int len = 0;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		while((len = fileInputStream.read(bytes)) > 0){
			byteArrayOutputStream.write(bytes,0,len);
		}
		fileInputStream.close();
		String text = byteArrayOutputStream.toString("UTF-8");
		byteArrayOutputStream.close();
		text = text.replaceAll(regex, replaceText);
		
		OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		writer.write(text);
		writer.flush();
		writer.close();
	}
	
	
	/**
	 * Applies each map entry (key as regex, value as replacement) to each line, in the map's
	 * iteration order, so a later entry can match what an earlier one produced. Working line by
	 * line means a pattern cannot span a line break. Every line, including the last, is written
	 * back with the system line separator. IOException is rethrown as RuntimeException.
	 */
	public static final void replaceTextAll(File file, Map<String, String> replaceMap) {
		if (file == null || !file.exists()) return;
		if (replaceMap == null || replaceMap.isEmpty()) return;
		
		Set<Map.Entry<String, String>> replaceSet = replaceMap.entrySet();
		
		//1.读入文件
	    CharArrayWriter charArrayWriter=new CharArrayWriter(32*1024);
	    try {
	        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),"utf-8"),8*1024);
	        String line = "";
	        while ((line = reader.readLine()) != null) {
		        for (Map.Entry<String, String> entry : replaceSet) {
		        	line = line.replaceAll(entry.getKey(), entry.getValue());
				}
		        charArrayWriter.write(line);
		        charArrayWriter.write(System.lineSeparator());
	        }
	        reader.close();
	        
	        //2.文件输出
	        OutputStreamWriter out=new OutputStreamWriter(new FileOutputStream(file),"utf-8");
	        charArrayWriter.writeTo(out);
	        out.close();
	    } catch (IOException e) {
	    	e.printStackTrace();
	    	throw new RuntimeException("内容替换异常!");
	    }
	}
	
	/**
	 * Returns the first listed entry whose whole name matches the regex, since String.matches
	 * needs a full match. listFiles gives no order, so with several matches any one may be
	 * returned. Returns null for a missing path, a non-directory or no match.
	 */
	public static final File searchFile (String parentDir, final String fileNameRegex) {
		if (parentDir == null || parentDir.isEmpty() || fileNameRegex == null) {
			return null;
		}
		File dirFile = new File(parentDir);
		if (!dirFile.exists() || !dirFile.isDirectory()) return null;
		File[] files = dirFile.listFiles((dir, name) -> {
			return name.matches(fileNameRegex);
		});
		return files.length > 0 ? files[0] : null;
	}
	
	public static void main(String[] args) throws IOException {
		
		long start = System.currentTimeMillis();
		
		File file = searchFile("/Users/example-user/WebstormProjects/agent/dist", "^app\\.bundle\\.[a-zA-Z0-9]{8}\\.js$");
		// "$12" means group 1 followed by a literal "2", so "loginType: 1" becomes "loginType: 2".
		replaceTextAll(file, "(loginType\\s?:\\s?)\\d", "$12");
		
		long end = System.currentTimeMillis();
		System.out.println(end - start);
	}
}
