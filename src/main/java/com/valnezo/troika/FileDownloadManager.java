/*
 * Downloads a URL to a file on a background thread and reports progress, completion and failure to
 * native code by id. downloadFile picks the storage root, may take the file name from the server
 * address, and starts a thread running DownloadingRunnable. The runnable checks free space, writes
 * to a ".progress" file and renames it to the final name when done. Each callback is posted
 * through MainActivity.mView.queueEvent, so native code gets it from the view's queue rather than
 * from the download thread.
 */
package com.valnezo.troika;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloadManager 
{	
	// native callbacks; the *Internal methods below post them to the view's queue
	public static native void setDownloadingProgress(int id, int progress);
	public static native void downloadCompleted(final int id);
	public static native void downloadFailed(final int id);
	
	private static String mApplicationFilesPath = null; 
    
    public static void setDownloadingProgressInternal( final int fileId, final int aProgress )
    {
    	// The parameters are final so the posted Runnable can still read them after this method
    	// returns.
    	MainActivity.mView.queueEvent( new Runnable()
    	{
			@Override
			public void run() 
			{
				setDownloadingProgress(fileId, aProgress);
				
			}
    	});
     }    
    
    public static void downloadCompletedInternal( final int fileId )
    {
    	MainActivity.mView.queueEvent( new Runnable()
    	{
			@Override
			public void run() 
			{
				downloadCompleted(fileId);
				
			}
    	});
     }
    
    public static void downloadFailedInternal( final int fileId )
    {
    	MainActivity.mView.queueEvent( new Runnable()
    	{
			@Override
			public void run() 
			{
				downloadFailed(fileId);
				
			}
    	});
     }
   
    
    //Get free space
    public static long getFreeSpace( String aPath )
    {
    	File lPath = new File( aPath ); 
    	// Returns the unallocated bytes on the partition holding aPath, as File reports them.
    	return lPath.getFreeSpace();    	
    }
    
    
    //Download APIs
    //"internal" = store in internal
    //"external" = store in external
    //"extract_file_name_from_server_name" = extract name from the end of the server name
    public static void downloadFile( String aServerName, String aFile, String aId )
    {        	
    	//Get file folder    	
    	Log.e("RRR", "Starting to download: [" + aServerName + " ] saving to [" + aFile + "]");    	
    	// Any file name containing "internal" chooses internal memory. This sets where free space
    	// is checked and the folder of a name taken from the server address; any other file is
    	// written to mFileName as given.
    	if(aFile.contains("internal"))
    	{
    		mApplicationFilesPath = FilesManager.getInternalMemoryPath(); 
    	}
    	else
    	{
    		mApplicationFilesPath = FilesManager.getExternalMemoryPath(); 
    	}
    	
    	//Extract file name
    	if(aFile.contains("extract_file_name_from_server_name"))
    	{    		
    		// The name is the text after the last slash, appended directly to the root. For
    		// example, a server name ending in "/maps/b.zip" gives the root followed by "b.zip".
    		// With no slash, pos is -1 and the whole server name is used.
    		int pos = aServerName.lastIndexOf("/");    		
    		aFile = mApplicationFilesPath + aServerName.substring(pos + 1, aServerName.length());    		
    	}     	    	    	
    	
    	// A non-numeric id throws NumberFormatException here, on the caller's thread, before any
    	// download starts.
    	int iID = Integer.parseInt(aId);    	    	
		DownloadingRunnable runnable = new DownloadingRunnable(aServerName, aFile , iID);
		Thread local_thread = new Thread(runnable);
		local_thread.start();    	
    }    
    
    
    public static class DownloadingRunnable implements Runnable
    {    	
    	private String mServerName = null;
    	private String mFileName = null;
    	// taken now, as the next downloadFile call changes mApplicationFilesPath
    	private String mFilesPath = mApplicationFilesPath;
    	private int mId = 0;
    	
    	DownloadingRunnable( String aServerName, String aFileName, int aId )
    	{
    		mServerName = aServerName;
    		mFileName = aFileName;
    		mId = aId;
    	}
    	
		@Override
        public void run() 
		{
			try 
			{
	            URL url = new URL (mServerName);  
	            URLConnection conexion = null;
	            try
	            {
	            	conexion = url.openConnection();
	            	conexion.connect();
	            } 
	            catch (Exception e) 
	            {
	            	Log.e("RRR", "Error creating connection for:" + mServerName + " " + e.toString());
	            	downloadFailedInternal(mId);
	            	return;
				}
	            
	            
	 
	            // this will be useful so that you can show a tipical 0-100% progress bar
	            int lengthOfFile = conexion.getContentLength();
	            
	            //Get free space
	            long lFreeSpace = FileDownloadManager.getFreeSpace(mFilesPath);
	            
	            // getContentLength gives -1 when the server sends no length, and -1 also passes
	            // this check. The body is then read through url.openStream, which opens a second
	            // connection; the first one only supplies the length.
	            if(lengthOfFile<=lFreeSpace)
	            {	            
		            // download the file
		            final int READ_SIZE = 1024;
		            byte data[] = new byte[READ_SIZE];
		            long total = 0;
		            int count = 0;
		            
		            Log.v("RRR Java", "File size to download: " + mFileName + " : " + lengthOfFile);
		
		            
		            // Data goes to the name plus ".progress", so a partial file never carries the
		            // final name. Both streams are closed when the loop ends or throws.
		            try (InputStream input = new BufferedInputStream(url.openStream());
		                    OutputStream output = new FileOutputStream(mFileName + ".progress"))
		            {
		                while ((count = input.read(data, 0, READ_SIZE)) >= 0) 
		                {
		                    total += count;
		                    
		                    output.write(data, 0, count);
		                    
		                    // Gives the percent of the reported length, e.g. 512 of 2048 bytes
		                    // gives 25. It is sent after every chunk.
		                    int lProgress = (int)((float)total * 100 / lengthOfFile);
		                    setDownloadingProgressInternal(mId, lProgress);
		                    
		                }
		            }
		            
		            // Fails only when nothing was read and the server gave no positive length. An
		            // empty body with a length, or a body with no length, still completes.
		            if (total==0 && lengthOfFile<=0)
		            {
		            	Log.v("RRR", "Error. File size of ZERO detected.");
		            	downloadFailedInternal(mId);
		            }
		            else
		            {		            
		            
		            
		            	File file = new File(mFileName + ".progress");		
			            File completedFile = new File(mFileName);
						// renameTo signals failure by returning false. In that case, progress -1
						// is sent before the failure callback.
						if(file.renameTo(completedFile) == false)
						{
							setDownloadingProgressInternal(mId, -1);
		            		downloadFailedInternal(mId);
						}
						else
						{
							downloadCompletedInternal(mId);	
				            Log.v("RRR", "Download completed: "+mFileName);
						}			            	            
					}
	            }
	            else
	            {
	            	Log.v("RRR", "Error. No requried space left for file: "+ mFileName + ". Connection close!");
	            	downloadFailedInternal(mId);
	            }
	 
	        } 
	        catch (Exception e) 
	        {
	            // Any other error, such as a bad URL or a read or write failure, ends in
	            // downloadFailed. The ".progress" file is left in place.
	            Log.e("RRR", "Error: " + e.toString());
	            Log.e("RRR", "Error creating connection for:" + mServerName + " " + e.toString());
            	downloadFailedInternal(mId);
	        }		   								
        }
    }    
}
