/*
 * Extracts zip archives, from a file path or any stream, into a destination directory. It creates
 * the destination and any parent directories that entries need. Entries whose canonical path falls
 * outside the destination are skipped. The stream overload closes the stream it is given.
 */
package com.brivinia.customer.product.start.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipUtils {

	private static final Logger log = LoggerFactory.getLogger(ZipUtils.class);
	
	/**
	 * 解压处理
	 * @param zipFile	zip文件路径
	 * @param destinationFolder	解压到该目录
	 * @throws IOException	Io异常
	 */
	public static final void unzip(String zipFile,String destinationFolder) throws IOException {
		File zip = new File(zipFile);
		// A missing zip is reported on stderr and the method returns without throwing.
		if (!zip.exists()) {
			System.err.println(zip.getAbsolutePath() + "不存在");
			return;
		}
		unzip(new FileInputStream(zip), destinationFolder);
	}
	
	public static final void unzip(InputStream inputStreamZip, String destinationFolder) throws IOException{
		File folder = new File(destinationFolder);
		//存在同名文件则删除
		if (folder.exists() && folder.isFile() && !folder.delete()) {
			log.warn("删除" + folder.getAbsolutePath() + "失败");
		}
		// mkdirs also returns false when the directory already exists, so this message is expected
		// when extracting again.
		if (!folder.mkdirs()) {
			System.err.println("创建解压目录:" + folder.getAbsolutePath()+ ",失败,可能已存在.");
		}
		
		ZipInputStream zipInputStream=new ZipInputStream(inputStreamZip);
		ZipEntry zipEntry=null;
		byte[] buf=new byte[1024];
		
		try{
			while((zipEntry=zipInputStream.getNextEntry())!=null){
				String entryName=zipEntry.getName();
				File entryFile=new File(folder.getAbsolutePath() + File.separator  + entryName);
				// 跳过解压到目标目录之外的条目
				if (!entryFile.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
					log.warn("跳过非法条目:{}", entryName);
					zipInputStream.closeEntry();
					continue;
				}
				log.info("unzip {} to {}", entryName,entryFile.getAbsolutePath());
				// 目录文件不解压
				if (zipEntry.isDirectory()){
					if(!entryFile.mkdirs()){
						log.warn("创建目录:" + entryFile.getAbsolutePath()+ ",失败");
					}
				} else{
					// FileOutputStream does not create parent directories, and an archive need not
					// list them as entries.
					entryFile.getParentFile().mkdirs();
					OutputStream outputStream=new FileOutputStream(entryFile);
					int len=0;
					try{
						// read returns -1 at the end of the current entry, so each file gets only
						// its own bytes, and existing files are overwritten.
						while((len=zipInputStream.read(buf))!=-1){
							outputStream.write(buf, 0, len);
							outputStream.flush();
						}
					}finally{
						outputStream.close();
					}
				}
				zipInputStream.closeEntry();
			}
		}finally{
			if(zipInputStream!=null) zipInputStream.close();
		}
	}
	
	
	
	public static void main(String[] args) throws IOException {
		unzip(HttpUtils.getInputSteam("http://files.example/deploy/20161206/merchant-frontend-v1.0.1-v1.0.1.zip"),"d:/agent-frontend");
	}
}
