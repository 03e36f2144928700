/*
 * Fetches a background image into the controller's background directory. A URL that is null or the
 * text "null" clears the directory instead. Otherwise, when the derived file is absent, a
 * DownloadRunnable on a new thread clears the directory, downloads the file and links
 * Background.png to it.
 */
package com.garbevan.api.networklmpl.http;

import com.garbevan.GarbevanController;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.util.MiscUtil;

import java.io.File;

public class BackgroundImgDownloader {
	
	public static void getBackgroundImg(String url) {
		
		GarbevanController garbevan = GarbevanController.getInstance();
		if (garbevan != null) {
			String resDirPath = garbevan.getBackgroundImgDirectory();
			File resDir = new File(resDirPath);
			if( !resDir.exists() ){
				PNLog.w( "The resource directory doesn't exist. ->" + resDirPath );
				resDir.mkdirs();
			}
    		// create image-file to get from server.
			if ( !((url == null) || url.equals("null")) ) {
				String[] temp_url  = url.split("/");
				String temp_path = temp_url[temp_url.length - 1];
				int quetion_mark = temp_path.indexOf("?");
				
				// The name is what follows the first '?' in the last path segment, plus .png: for
				// a/b/bg?v7 the '?' is at index 2, so the name is v7.png. With no '?', indexOf
				// gives -1, the substring starts at 0, and bg.jpg becomes bg.jpg.png.
				resDirPath += File.separator + temp_path.substring(quetion_mark+1	, temp_path.length()) + ".png";
				
				File imgFile = new File(resDirPath);
				// check the file is already exists or not: true means the file is already exists
				if( !imgFile.exists() ){
					
					// The download runs on its own thread, so this method returns before the file
					// exists.
					new Thread( new DownloadRunnable(url, resDir, resDirPath)).start();
				}	
			}
			else {
				PNLog.i(LogFilter.GARBEVAN_CONTROLLER, "Background Image not setting");
				
				// delete Symbolic Link
				deleteAllFilesInDir(resDir);
				
				
			}
			
		}
		
		
	}
	
	
	
	
	private static void deleteAllFilesInDir(File dir) {
		
		String[] children = dir.list();
		
		for (int i = 0 ; i < children.length; i++) {
				
			File deleatefile = new File(dir, children[i]);
				
			PNLog.d( LogFilter.GARBEVAN_CONTROLLER, "Deleate " + deleatefile.getName());
				
			// Only top-level entries are deleted; File.delete removes a subdirectory only when it
			// is empty.
			deleatefile.delete();
		}
	}
	
	
	private static class DownloadRunnable implements Runnable {
		
    	private String mResourceURL;
    	private File   mResourceDirectory;
    	private String mResourcePath;
    	
    	public DownloadRunnable( String url, File resDir, String resDirPath )
    	{
    		mResourceURL = url;
    		mResourceDirectory = resDir;
    		mResourcePath = resDirPath;
    	}
		
		@Override
		public void run() {
			PNLog.i(LogFilter.GARBEVAN_CONTROLLER, "Start to Get Image. " + mResourceURL);
			// delete Symbolic Link
			deleteAllFilesInDir(mResourceDirectory);
			
			// get img from server.
			try {
				GarbevanController garbevan = GarbevanController.getInstance();
				if(garbevan != null)
				{
					// If this throws, the catch below skips the link, and the directory was
					// already cleared.
					garbevan.getHttpService().downloadFromUrlToFile(mResourceURL, mResourcePath);
					
					// make symbolic link
					MiscUtil.createSymbolicLink(mResourcePath, garbevan.getBackgroundImgDirectory()+"/Background"+".png");

					PNLog.i(LogFilter.GARBEVAN_CONTROLLER, "Finish Download Game Image");
				}
			} catch (HttpFailureException e) {
				e.printStackTrace();
			}
		}
	}
}
