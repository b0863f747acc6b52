/*
 * Keeps one MediaPlayer per caller-chosen id in a static map. load creates and configures the
 * player, and play, pause, stop, seekTo and the time getters look it up by that id. Times cross
 * this interface in seconds and are converted to and from the player's milliseconds. mContext must
 * be set before loading from assets. Failures, including an unknown id, are caught and logged
 * rather than thrown.
 */
package com.valnezo.troika;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.HashMap;

public class AudioMediaManager_Android
{
	public static Activity mContext;

	private static HashMap<String, MediaPlayer> mAudioMediaPlayers = new HashMap<String, MediaPlayer>();
	
	
	public static void load(String filename, String id)
	{		
		// An id that is already loaded is left as is, so loading another file under the same id
		// has no effect.
		if ( !mAudioMediaPlayers.containsKey(id))
		{
			try
			{
				File file = new File(filename);
				if(file.exists())
				{
					file.setReadable(true, false);
				}
			}
			catch(Exception e)
			{
			}
			
			MediaPlayer mp = new MediaPlayer();
			try
			{
				
				// The source is chosen by substring, and the first match wins. A name containing
				// "assets" is opened through the asset manager after "assets/" is removed. Names
				// with "internal/" or "external/" have that part replaced by the matching storage
				// root. Any other name is opened as a plain file path.
				if(	filename.contains("assets") )
				{
					String insideAssetsfilename = filename.replaceAll("assets\\/", "");
					AssetFileDescriptor afd = mContext.getAssets().openFd(insideAssetsfilename);
					FileDescriptor fd = afd.getFileDescriptor();
					mp.setDataSource(fd, afd.getStartOffset(), afd.getLength());
				}
				else if(	filename.contains("internal/") )
				{
					mp.setDataSource( FilesManager.getInternalMemoryPath() + "/" + filename.replace("internal/", "") );

					Log.w("RRR", "Audio media frominternal: " + FilesManager.getInternalMemoryPath()+"/"+filename.replace("internal/", ""));
				}
				else if (	filename.contains("external/"))
				{
					mp.setDataSource( FilesManager.getExternalMemoryPath() + "/" + filename.replace("external/", "") );
				}
				else
				{
					try (FileInputStream fileInputStream = new FileInputStream(filename))
					{
						mp.setDataSource(fileInputStream.getFD());
					}
				}
				
				mp.setLooping(false);
				
				// Only a player whose source was set is stored. On any failure it is released and
				// the id stays unknown.
				mAudioMediaPlayers.put(id, mp);
			}
			catch(Exception e)
			{
				Log.e("RRR", "Autduio loading error: " + filename, e);
				mp.release();
			}
		}
	}

	/**
	 * Players are looked up by the id given to load. An unknown id raises a null dereference, which
	 * is caught and logged.
	 */
	public static void play(String id, int looping)
	{
		try
		{
			MediaPlayer mp = mAudioMediaPlayers.get(id);
			
			mp.setLooping(looping == 1 );					

			try
			{
				// prepare runs on every play, and an error is only logged before start is still
				// tried. So a paused player, whose prepare throws, resumes where it stopped.
				mp.prepare();
			} 
			catch (Exception e)
			{
				Log.e("RRR", "Autduio prepare exception: " + id, e);
			}
			
			mp.start();
		}
		catch(Exception e)
		{
			Log.e("RRR", "Playing audio error: " + id, e);
		}	
	}
	
	public static void pause(String id)
	{
		try
		{
			MediaPlayer mp = mAudioMediaPlayers.get(id);
			
			if ( mp.isPlaying() ) 
			{
				mp.pause();				
			}
		}
		catch(Exception e)
		{
			Log.e("RRR", "Pausing audio error: " + id, e);
		}	
	}
	
	public static float getDuration(String id)
	{
		float res = 0;
		
		try
		{
			MediaPlayer mp = mAudioMediaPlayers.get(id);
			// Converts milliseconds to seconds, e.g. 2500 ms gives 2.5. An unknown id leaves the
			// result at 0.
			res = mp.getDuration() / 1000.0f;
		}
		catch(Exception e)
		{
			Log.e("RRR", "getAudioMediaDuration audio error: " + id, e);
		}
		
		return res;
	}
	
	public static void stop(String id){
		try
		{
			MediaPlayer mp = mAudioMediaPlayers.get(id);
			
			if ( mp.isPlaying() ) 
			{
				mp.stop();
			}
		}
		catch(Exception e)
		{
			Log.e("RRR", "Stop audio error: " + id, e);
		}
		
	}
	
	//time expressed in seconds
	public static void seekTo(String id, float time){
		try
		{
			MediaPlayer mp = mAudioMediaPlayers.get(id);
			// Converts seconds to milliseconds, truncated by the cast, e.g. 2.5 gives 2500.
			mp.seekTo((int)(time*1000));
		}
		catch(Exception e)
		{
			Log.e("RRR", "seekAudioMedia audio error: " + id, e);
		}
		
	}
	
	public static float getCurrentTime(String id){
		float res = 0;
		
		try
		{
			MediaPlayer mp = mAudioMediaPlayers.get(id);
			res = mp.getCurrentPosition() / 1000.0f;
		}
		catch(Exception e)
		{
			Log.e("RRR", "getAudioMediaCurrentTime audio error: " + id, e);
		}
		
		return res;
			
	}
	
	
	

}
