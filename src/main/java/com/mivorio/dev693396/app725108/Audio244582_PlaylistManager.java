/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static status queries work from other components
 * without a service instance. A successful load or expand replaces the static current playlist,
 * which later expand and save requests read as their input. Cancel requests are handled in
 * onStartCommand on the main thread, where they flag the running loader or expander while the
 * worker is still busy with an earlier intent.
 */
package com.mivorio.dev693396.app725108;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio244582_PlaylistManager extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev693396.app725108.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev693396.app725108.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String PREF_STATUS = "STATUS";
    /**
     * Shared by every instance and by setCurrentPlaylist callers; a successful load or expand sets
     * it, EXPAND uses it as its template and SAVE writes it out.
     */
    private static Playlist currentPlaylist;
    /**
     * Last status passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
     * its name.
     */
    private volatile PlaylistStatus status;
    /**
     * Loader and expander of the current request live in fields, volatile because onStartCommand
     * and onDestroy mark them cancelled from the main thread while the worker uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared in this class, so later LOAD and EXPAND requests on
     * this instance that get past their input checks end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate; every broadcast goes through it, so no request can be handled before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio244582_PlaylistManager()
    {
        // The name is handed to IntentService for its worker thread; the initial UNKNOWN status
        // lives only in memory and leaves the stored preference untouched.
        super("Audio244582_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.mivorio.dev693396.app725108.Audio244582.PlaylistManager.action.LOAD", null, context, Audio244582_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
        // extra gets the one-day default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file was read, is recent enough and was built; every other
     * outcome returns null, with the reason left in the status field.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist;
        playlist = null;
        // Kept in the field rather than a local so a CANCEL arriving on the main thread can mark
        // this read as cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
            try
            {
                long curtime;
                // Taken before the read, so time spent reading does not add to the measured age.
                curtime = System.currentTimeMillis();
                loader.readFile(this, filename);
                // On cancel this returns null without setting a status, so the status stays at
                // what the caller set, here LOADING; a failure sets ERROR_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                } else {
                    // Example: a timestamp of 1000, a read start of 5000 and a max age of 3000
                    // give an age of 4000, over the limit, so STALE and null; a timestamp after
                    // the read start gives a negative age, also STALE.
                    long ageMs = curtime - loader.timestamp;
                    // a max age of zero or less disables the staleness check
                    if (maxAgeMillis > 0
                        && (ageMs < 0
                            || ageMs > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        // AudioService hears of the new playlist here, before onHandleIntent
                        // stores it as current and broadcasts it.
                        playlist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException has to be caught ahead of IOException, its superclass, or
                // a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so it reflects the last step even after the
     * service instance is gone; with no stored value it gives UNKNOWN. Only names written by
     * setStatus are stored, so valueOf finds a matching constant.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx)
    {
        PlaylistStatus status;
        SharedPreferences pref;
        status = PlaylistStatus.UNKNOWN;
        pref = ctx.getSharedPreferences("com.mivorio.dev693396.app725108.Audio244582.PlaylistManager", Context.MODE_PRIVATE);
        if (pref == null)
            return status;

        if (!pref.contains(PREF_STATUS))
            return status;

        return PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too.
     */
    static boolean isLoading(ContextWrapper ctx)
    {
        PlaylistStatus status;
        status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx)
    {
        PlaylistStatus status;
        status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Action and broadcast names in this class start with this prefix; the extra keys use a
     * different one without the Audio244582 segment.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev693396.app725108.Audio244582.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p)
    {
        currentPlaylist = p;
    }

    /**
     * The checks run before SAVING is set, so a null playlist or a null or empty name goes
     * straight to ERROR_SAVING with an error broadcast. The loader is kept in the field so a
     * CANCEL can reach it, while onDestroy leaves it alone when the status is SAVING.
     */
    private void savePlaylist(Playlist p, String filename)
    {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String)null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null) {
            return;
        }

        try
        {
            // On success the status becomes SAVED and PLAYLIST_SAVED carries the filename; an
            // IOException leads to ERROR_SAVING and an error broadcast instead.
            loader.writeFile(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev693396.app725108.Audio244582.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
            return;
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String)null);
        }
    }

    /**
     * The field is updated first, so broadcasts see the new status even when preferences are
     * unavailable. commit writes synchronously, so the stored value is current before the next
     * step and getStatus callers see it; the key is the same string as PREF_STATUS.
     */
    private void setStatus(PlaylistStatus ps)
    {
        status = ps;
        SharedPreferences pref;
        SharedPreferences.Editor editor;
        pref = getSharedPreferences("com.mivorio.dev693396.app725108.Audio244582.PlaylistManager", Context.MODE_PRIVATE);
        if (pref == null)
            return;

        editor = pref.edit();
        if (editor == null)
            return;

        editor.putString("STATUS", ps.name());
        editor.commit();
    }

    /**
     * Callers set the status before calling, since its name goes into the STATUS extra; filename
     * and playlist id are added only when non-null, so receivers must allow for either being
     * absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev693396.app725108.Audio244582.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A pending or running read is marked cancelled when the service stops, but not while the
        // status is SAVING, so onDestroy does not flag a save in progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread, one intent at a time, so LOAD, EXPAND and
     * SAVE never overlap within an instance; each branch returns after its outcome broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev693396.app725108.Audio244582.PlaylistManager.action.LOAD".equals(action))
            {
                // Set first so isLoading reports true while the file is read; a cancelled read
                // leaves LOADING in place until the CANCELLED_LOADING step below.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.FILENAME");
                // Without the extra the max age is 86400000 ms, one day; createLoadIntent passes
                // 0, which turns the check off.
                long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String)null);
                    return;
                } else
                {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked after the read and wins over its result, so even a
                    // loaded playlist is reported as CANCELLED_LOADING and is not made current.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, (String)null);
                        return;
                    } else
                    if (loadedPlaylist != null)
                    {
                        if (loadedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev693396.app725108.Audio244582.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // The current playlist is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist get the new one.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            return;
                        }
                        return;
                    } else
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev693396.app725108.Audio244582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                }
            }
            if ("com.mivorio.dev693396.app725108.Audio244582.PlaylistManager.action.EXPAND".equals(action))
            {
                // The template is the current playlist as it stands now; with none there is
                // nothing to expand, so the error broadcast carries neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist templateplaylist = currentPlaylist;
                if (templateplaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                    return;
                }
                String templateplaylistid = templateplaylist.id;
                // Each id must name a string-array resource, since getStringArray is called on all
                // four and the default 0 names none.
                int files_res_id = intent.getIntExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.FILES_RES_ID", 0);
                int titles_res_id = intent.getIntExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptions_res_id = intent.getIntExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int track_types_res_id = intent.getIntExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.FILENAME");
                // Saving follows only when the extra asks for it and the filename is not empty; a
                // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean save_after_expand = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String)null, templateplaylist.id);
                    expandedPlaylist = null;
                    return;
                } else
                if (templateplaylist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // Kept in the field so a CANCEL on the main thread can reach it; id and
                        // title go through the constructor, and the other metadata is copied from
                        // the template below.
                        expander = new Playlist.PlaylistExpander(templateplaylist.id, templateplaylist.title);
                        if (expander != null)
                        {
                            String files[] = resources.getStringArray(files_res_id);
                            String titles[] = resources.getStringArray(titles_res_id);
                            String descriptions[] = resources.getStringArray(descriptions_res_id);
                            String trackTypes[] = resources.getStringArray(track_types_res_id);
                            expander.description = templateplaylist.description;
                            expander.imageUrl = templateplaylist.imageUrl;
                            expander.author = templateplaylist.author;
                            expander.link = templateplaylist.link;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                        }
                    }
                }
                // As with loading, a cancel during expansion wins over its result.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String)null, templateplaylistid);
                    return;
                }
                if (expandedPlaylist != null)
                {
                    // If a save follows, its SAVING and then SAVED or ERROR_SAVING statuses
                    // replace EXPANDED.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService, currentPlaylist and the broadcast get the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev693396.app725108.Audio244582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (save_after_expand)
                        savePlaylist(expandedPlaylist, filename);
                    return;
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, templateplaylistid);
                    return;
                }
            }
            if ("com.mivorio.dev693396.app725108.Audio244582.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again, but only after its checks; a failed check turns
                // it into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev693396.app725108.PlaylistManager.extra.FILENAME"));
                return;
            }
            // A CANCEL that reaches the worker has nothing left to do, since its work was done in
            // onStartCommand.
            if ("com.mivorio.dev693396.app725108.Audio244582.PlaylistManager.action.CANCEL".equals(action));
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for the worker, which
     * lets a CANCEL reach a request that is still running; the CANCEL intent itself is still
     * passed on and queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev693396.app725108.Audio244582.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
