/*
 * Fetches one PDF from the precaution server into a fixed folder under a given storage root, and
 * skips the network when that file is already there. Callers set sdCard, pdfFileName and
 * dowloadPath, then call downloadFromUrl. That method calls checkFileExist, which fills
 * _pdfFileFullPath before any bytes are read. getPDFFile returns that path afterwards and needs it
 * to have been set first.
 */
package tw.com.ralvobex.diaster;

import android.util.Log;

import com.newrelic.agent.android.instrumentation.Instrumentation;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.apache.http.util.ByteArrayBuffer;

import tw.com.ralvobex.utilities.Config;

public class DownloadHelper {
	public File sdCard;
	public String pdfFileName;
	public String dowloadPath;
	private File _pdfFileFullPath;
	/**
	 * Folder below the storage root; checkFileExist creates it when absent.
	 */
	private final String PDF_SAVE_PATH = "/K1999/Precaution";
	
	/**
	 * Absolute path of the target file; it exists only after checkFileExist has run.
	 */
	public String getPDFFile() {
		return _pdfFileFullPath.getAbsolutePath();
	}
	
	public void downloadFromUrl() {

		URL url = null;

		try {
	
			// Folder and file name are UTF-8 encoded together as one string, then added to the
			// host prefix.
			String _url = URLEncoder.encode(dowloadPath + pdfFileName,"utf-8");
			
			url = new URL(Config.serverUrl(Config.PRECAUTION_HOST + _url));
			Log.d(Config.PRECAUTION_DOWNLOAD_TAG, "Download url : " + url);
			
			// Besides testing for an existing copy, this call sets _pdfFileFullPath, which the
			// write below needs.
			if(!checkFileExist(pdfFileName)){
				long startTime = System.currentTimeMillis();
				Log.d(Config.PRECAUTION_DOWNLOAD_TAG, "download begin");
				Log.d(Config.PRECAUTION_DOWNLOAD_TAG, "download url : " + url);
				Log.d(Config.PRECAUTION_DOWNLOAD_TAG, "download file : " + pdfFileName);
				Log.d(Config.PRECAUTION_DOWNLOAD_TAG, "write file : " + getPDFFile());
	 
				/* Open a connection to that URL. */
				URLConnection ucon = Instrumentation.openConnection(url.openConnection());
	 
				/*
				 * Define InputStreams to read from the URLConnection.
				 */
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
	 
				/*
				 * Read bytes to the Buffer until there is nothing more to read(-1).
				 */
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				int current = 0;
				try {
					// Reads one byte at a time to end of stream, so the whole file sits in memory
					// before it is written.
					while ((current = bis.read()) != -1) {
						baf.append((byte) current);
					}
				} finally {
					// Closing here also covers a read that fails partway; that exception skips the
					// write, so no file is created for it.
					bis.close();
				}
	 
				/* Write the bytes read to the PDF file. */
				FileOutputStream fos = new FileOutputStream(_pdfFileFullPath);
				fos.write(baf.toByteArray());
				fos.close();
				Log.d(Config.PRECAUTION_DOWNLOAD_TAG, "download ready in "
									+ ((System.currentTimeMillis() - startTime) / 1000)
									+ " sec");
			
			}
		} 
		catch (IOException e) {
			// Any I/O failure is only logged, and the method returns normally.
			Log.d(Config.PRECAUTION_DOWNLOAD_TAG, "Error : " + e.getMessage());
		}
	}
	
	/**
	 * The folder is the storage root rebuilt from its parent and name, plus PDF_SAVE_PATH. Folders
	 * are created as needed. Any exception, such as one from a null sdCard, gives false.
	 */
	public Boolean checkFileExist(String fileName){
        Boolean fileExist = false;
		try{
			File directory = new File(sdCard.getParent() +  "/" + sdCard.getName() + PDF_SAVE_PATH);

			if(!directory.exists()) {
				directory.mkdirs();
			}
			
	        _pdfFileFullPath = new File (directory + "/" + fileName);
	        
	        if(_pdfFileFullPath.exists())
	        	fileExist=true;
        
		}catch(Exception e){
			fileExist = false;
		}

        
	    return fileExist;
	}
	 
}
