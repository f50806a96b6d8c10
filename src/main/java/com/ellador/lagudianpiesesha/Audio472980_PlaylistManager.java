/*
 * Background service that loads, expands and saves a playlist one intent at a time on its worker
 * thread, and reports each outcome as a local broadcast. LOAD reads a saved playlist file and can
 * reject it as stale; EXPAND rebuilds the current playlist from four string-array resources and
 * can save it afterward; SAVE writes the current playlist to an app-private file. The loaded or
 * expanded playlist is kept in a static field shared with callers. Each step's status is written
 * to shared preferences, so the static query methods can read it without the service. A CANCEL
 * intent is handled as soon as it arrives, flagging the running work through volatile fields
 * before stopping the service.
 */
package com.ellador.lagudianpiesesha;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472980_PlaylistManager
	extends IntentService
{
	/**
	 * Shared by every instance and by the static accessors; replaced after each successful load or
	 * expand, and read as the source for EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark this file or
	 * expander cancelled while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent; once true it stays true for this service instance, so later
	 * LOAD and EXPAND requests report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status; setStatus also persists it so getStatus can read it from
	 * any context.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio472980_PlaylistManager()
	{
		super("Audio472980_PlaylistManager");
	}

	/**
	 * Builds a LOAD request whose max age is 0, which turns off the staleness check in
	 * loadPlaylist because that check only applies when the limit is positive.
	 */
	static Intent loadIntent(Context context, String fileName)
	{
		Intent intent = new Intent("com.ellador.lagudianpiesesha.Audio472980.PlaylistManager.action.LOAD", null, context, Audio472980_PlaylistManager.class);
		intent.putExtra("com.ellador.lagudianpiesesha.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.ellador.lagudianpiesesha.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the parsed playlist, or null when the file is stale, missing, unreadable, cancelled
	 * or marked FAILED; the last two leave the status as the caller set it. A fresh playlist is
	 * handed to AudioService before it is returned.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		this.playlistFile = new Playlist.PlaylistFile();
		Playlist playlist = null;
		PlaylistStatus errorStatus;
		try
		{
			// The clock is read before loading, so time spent parsing does not count toward the
			// playlist's age.
			long now = System.currentTimeMillis();
			this.playlistFile.load(this, fileName);
			if (!this.playlistFile.isCancelled() && this.playlistFile.state != Playlist.PlaylistFile.FileState.FAILED)
			{
				// Example: with the default one-day limit of 86,400,000 ms, a file stamped
				// 90,000,000 ms before now has that age and is rejected as STALE; a limit of 0
				// skips this test.
				long age = now - this.playlistFile.timestamp;
				// a negative age means the saved time lies in the future
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = new Playlist(this.playlistFile, this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			return playlist;
		}
		catch (FileNotFoundException notFound)
		{
			errorStatus = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException ioException)
		{
			ioException.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(errorStatus);
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus; returns UNKNOWN when none has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences("com.ellador.lagudianpiesesha.Audio472980.PlaylistManager", Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains("STATUS")))
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	public static String getActionPrefix()
	{
		return "com.ellador.lagudianpiesesha.Audio472980.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name skips writing and reports ERROR_SAVING. A write
	 * failure marks the file FAILED and is rethrown to the outer catch, which also ends in
	 * ERROR_SAVING and an error broadcast; only a full write, flush and close reaches SAVED and
	 * the PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			this.playlistFile = new Playlist.PlaylistFile(playlist);
			try
			{
				Playlist.PlaylistFile file = this.playlistFile;
				file.state = Playlist.PlaylistFile.FileState.SAVING;
				DataOutputStream stream = null;
				try
				{
					stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
					file.write(stream);
					file.state = Playlist.PlaylistFile.FileState.FINISHED;
				}
				catch (IOException writeException)
				{
					file.state = Playlist.PlaylistFile.FileState.FAILED;
					throw writeException;
				}
				finally
				{
					if (stream != null)
					{
						// Close runs even if the flush throws, so the stream is released on every
						// path; an exception from either still lands in the outer catch.
						try
						{
							stream.flush();
						}
						finally
						{
							stream.close();
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.ellador.lagudianpiesesha.Audio472980.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.ellador.lagudianpiesesha.PlaylistManager.extra.FILENAME", fileName);
				this.broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException ioException)
			{
				ioException.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call right after this sees the new value; the
	 * in-memory field is what broadcasts carry.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		SharedPreferences preferences = getSharedPreferences("com.ellador.lagudianpiesesha.Audio472980.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Error broadcasts carry the current status name so receivers can tell which step failed; the
	 * file name and playlist id are added only when known.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.ellador.lagudianpiesesha.Audio472980.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ellador.lagudianpiesesha.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null)
			intent.putExtra("com.ellador.lagudianpiesesha.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("com.ellador.lagudianpiesesha.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper)
	{
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks read the persisted status, so they reflect the last step recorded by any
	 * instance, even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus current = getStatus(wrapper);
		return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus current = getStatus(wrapper);
		return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		if (this.status != PlaylistStatus.SAVING && this.playlistFile != null
				&& (this.playlistFile.state == Playlist.PlaylistFile.FileState.PARSING || this.playlistFile.state == Playlist.PlaylistFile.FileState.SAVING))
			this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		if (this.playlistExpander != null
				&& (this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PREPARING || this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING))
			this.playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.ellador.lagudianpiesesha.Audio472980.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.ellador.lagudianpiesesha.PlaylistManager.extra.FILENAME");
				// A missing max-age extra defaults to one day; loadIntent always passes 0, which
				// disables the check.
				long maxAgeMillis = intent.getLongExtra("com.ellador.lagudianpiesesha.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((fileName != null) && (!"".equals(fileName)))
				{
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked after loading because a CANCEL can arrive on the
					// main thread while loadPlaylist runs; any of the three flags turns the result
					// into CANCELLED_LOADING.
					if (!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled())
							&& (this.playlistExpander == null || !this.playlistExpander.isCancelled()))
					{
						// A null playlist here means stale, missing, unreadable or FAILED; the
						// status sent with PLAYLIST_NOT_LOADED tells which, and for FAILED it is
						// still LOADING.
						if (playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.ellador.lagudianpiesesha.Audio472980.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before broadcasting so receivers
							// calling getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.ellador.lagudianpiesesha.PlaylistManager.extra.FILENAME", fileName);
							loadedIntent.putExtra("com.ellador.lagudianpiesesha.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcastManager.sendBroadcast(loadedIntent);
							return;
						}
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.ellador.lagudianpiesesha.Audio472980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.ellador.lagudianpiesesha.PlaylistManager.extra.STATUS", this.status.name());
						notLoadedIntent.putExtra("com.ellador.lagudianpiesesha.PlaylistManager.extra.FILENAME", fileName);
						this.broadcastManager.sendBroadcast(notLoadedIntent);
						return;
					}
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// Reached for a null or empty file name.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if ("com.ellador.lagudianpiesesha.Audio472980.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = currentPlaylist;
				if (source != null)
				{
					String playlistId = source.id;
					boolean saveAfterExpanding = false;
					int filesResId = intent.getIntExtra("com.ellador.lagudianpiesesha.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.ellador.lagudianpiesesha.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.ellador.lagudianpiesesha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.ellador.lagudianpiesesha.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.ellador.lagudianpiesesha.PlaylistManager.extra.FILENAME");
					// A null file name passes this test too; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(fileName)
							&& intent.getBooleanExtra("com.ellador.lagudianpiesesha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
						saveAfterExpanding = true;
					Playlist expanded;
					// A CANCEL received before this point stops the expansion before any resources
					// are read.
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if (source != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Tracks come from the four resource arrays whose ids the intent
							// supplies; an absent id extra reads as 0.
							this.playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander expander = this.playlistExpander;
							expander.description = source.description;
							expander.author = source.author;
							expander.artwork = source.artwork;
							expander.version = source.version;
							expanded = expander.expand(files, titles, descriptions, trackTypes).build();
						}
						else
							expanded = null;
					}
					else
						expanded = null;
					// Checked after expand returns, since a CANCEL may have cancelled the expander
					// mid-run; the result is then discarded.
					if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the source playlist, and currentPlaylist is
						// then replaced by the expanded one before the broadcast.
						AudioService.onPlaylistExpanded(source);
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.ellador.lagudianpiesesha.Audio472980.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						expandedIntent.putExtra("com.ellador.lagudianpiesesha.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						this.broadcastManager.sendBroadcast(expandedIntent);
						// A save failure here is reported by savePlaylist after PLAYLIST_EXPANDED
						// has already been sent.
						if (saveAfterExpanding)
						{
							savePlaylist(expanded, fileName);
							return;
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				// No current playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			if ("com.ellador.lagudianpiesesha.Audio472980.PlaylistManager.action.SAVE".equals(action))
			{
				// SAVE writes whatever playlist was last loaded or expanded; with none,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.ellador.lagudianpiesesha.PlaylistManager.extra.FILENAME"));
				return;
			}
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, before queueing, so a CANCEL can reach work
	 * already running in onHandleIntent. The CANCEL intent is still passed to super and queued,
	 * but onHandleIntent has no branch for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && ("com.ellador.lagudianpiesesha.Audio472980.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			this.cancelled = true;
			if (this.playlistFile != null)
				this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			if (this.playlistExpander != null)
				this.playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
