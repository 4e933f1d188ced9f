/*
 * Plays queues of sounds, each queue on its own media player keyed by a SoundToken. A start
 * overload gets a token and player from getToken or newToken and hands the sources to
 * QueuedMediaPlayer, which plays them one after another. Each player's completion listener calls
 * onPlayerCompletion, which moves on to the next source, or stops and releases the player when the
 * queue runs out or a source fails to load. The token map is the shared state: stop removes and
 * releases a player, and the token-based start, pause and setLooping act only on tokens still in
 * the map.
 */
package nz.co.meldavia.android.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;

/**
 * JSASoundBox wraps an android.media.MediaPlayer and contains functionality that allows
 * queuing of sound files and sources. SoundBox manages multiple sound playbacks simultaneously
 * and their events.
 */
public class JSASoundBox {

    /**
     * Media player that walks through one array of sources. Each start overload fills exactly one
     * of the four source arrays, nulls the others and sets mIndex to -1, so the first startNext
     * plays element 0.
     */
    private static class QueuedMediaPlayer extends JSAStatefulMediaPlayer {
        /**
         * Position of the source now playing; -1 before the first startNext.
         */
        private int      mIndex;
        private int[]    mResourceIds;
        private String[] mPaths;
        private String[] mAssetPaths;
        private FileDescriptor[] mFileDescriptors;
        /**
         * Read only for resource and asset lookups in startNext; the path and descriptor overloads
         * leave it as it was, since they never read it.
         */
        private Context  mContext;

        private void start (FileDescriptor[] fileDescriptors) throws IOException {
            if (fileDescriptors == null) throw new IllegalArgumentException ();
            // Descriptors are stored as given and never closed here, so the caller keeps ownership
            // of them.
            mFileDescriptors = fileDescriptors;
            mResourceIds = null;
            mPaths = null;
            mAssetPaths = null;
            mIndex = -1;
            startNext ();
        }
        
        private void start (Context context, int[] resourceIds) throws IOException {
            if ((context == null) || (resourceIds == null)) throw new IllegalArgumentException ();
            mContext = context;
            mFileDescriptors = null;
            mResourceIds = resourceIds;
            mPaths = null;
            mAssetPaths = null;
            mIndex = -1;
            startNext ();
        }

        private void start (String[] paths) throws IOException {
            if (paths == null) throw new IllegalArgumentException ();
            mFileDescriptors = null;
            mResourceIds = null;
            mPaths = paths;
            mAssetPaths = null;
            mIndex = -1;
            startNext ();
        }
        
        private void start (Context context, String[] assetPaths) throws IOException {
            if ((context == null) || (assetPaths == null)) throw new IllegalArgumentException ();
            mContext = context;
            mFileDescriptors = null;
            mResourceIds = null;
            mPaths = null;
            mAssetPaths = assetPaths;
            mIndex = -1;
            startNext ();
        }

        /**
         * Advances to the next queued source and starts it.
         * @return True if a further source was started, false if the queue is exhausted.
         */
        private boolean startNext () throws IOException {
            boolean result = false;
            mIndex++;
            // Only one array is non-null, so this compares mIndex with that array's length. For a
            // queue of three, successive calls see 0, 1 and 2 and return true, then 3 fails and
            // false is returned. An empty array fails at once, so nothing plays.
            if (
                    (mFileDescriptors == null || (mIndex < mFileDescriptors.length)) &&
                    (mResourceIds == null || (mIndex < mResourceIds.length)) &&
                    (mPaths == null || (mIndex < mPaths.length)) &&
                    (mAssetPaths == null || (mIndex < mAssetPaths.length))
                ) {
                // Returns the player to the idle state so a new data source can be set after the
                // previous one has finished.
                reset ();
                if (mFileDescriptors != null) {
                	setDataSource (mFileDescriptors[mIndex]);
                } else if (mResourceIds != null) {
                    // Raw resources are opened as a descriptor with an offset and length, because
                    // the resource sits inside the larger package file.
                    AssetFileDescriptor fd = mContext.getResources ().openRawResourceFd (mResourceIds[mIndex]);
                    // The player no longer needs this descriptor once setDataSource returns or throws.
                    try {
                        setDataSource (fd.getFileDescriptor (), fd.getStartOffset (), fd.getLength ());
                    } finally {
                        fd.close ();
                    }
                } else if (mPaths != null) {
                    setDataSource (mPaths[mIndex]);
                } else {
                    // Uses the same offset-and-length form as raw resources. If openFd throws
                    // IOException, the box's start drops the new token, or onPlayerCompletion
                    // stops it.
                    AssetFileDescriptor fd = mContext.getAssets ().openFd (mAssetPaths[mIndex]);
                    try {
                        setDataSource (fd.getFileDescriptor (), fd.getStartOffset (), fd.getLength ());
                    } finally {
                        fd.close ();
                    }
                }
                // Prepares synchronously, so loading happens on the calling thread; for later
                // sources that is the call made from onPlayerCompletion.
                prepare ();
                // Calls the inherited no-argument MediaPlayer start, not one of the queue
                // overloads above.
                start ();
                result = true;
            }
            return result;
        }
    }

    /**
     * Token represents one layer of sounds being played by SoundBox.
     */
    public static class SoundToken {
        /**
         * Identity of the token: equals and hashCode use only this index. It comes from the static
         * counter, so it is distinct across all boxes in the process until the counter wraps.
         */
        protected int mIndex;
        protected JSASoundBox mBox;
        
        protected SoundToken (JSASoundBox box, int index) {
            mIndex = index;
            mBox = box;
        }
        
        /**
         * Each control delegates to the box that issued the token; once that box has stopped the
         * token, these calls find no player and do nothing.
         */
        public void start () {
            mBox.start (this);
        }
        
        public void pause () {
            mBox.pause (this);
        }
        
        public void stop () {
            mBox.stop (this);
        }
        
        public void setLooping (boolean looping) {
            mBox.setLooping (this, looping);
        }
        
        @Override
        public boolean equals (Object o) {
            boolean result = false;
            if (o instanceof SoundToken) {
                SoundToken token = (SoundToken) o;
                if (token.mIndex == mIndex) {
                    result = true;
                }
            }
            return result;
        }
        
        @Override
        public int hashCode () {
            return mIndex;
        }
    }

    /**
     * Static, so all JSASoundBox instances share it; newToken increments it.
     */
    private static int sTokenIndex = 0;

    /**
     * Holds only live layers: newToken adds entries, and stop or a failed start removes them.
     */
    private Map <SoundToken, QueuedMediaPlayer> mTokenMap =
                    new HashMap <SoundToken, QueuedMediaPlayer> ();

    /**
     * These convenience overloads wrap one id, or convert a list, into an array and pass a null
     * token, so each call starts a new layer.
     */
    public SoundToken start (Context context, int resourceId) throws IOException {
        return start ((SoundToken) null, context, new int[] { resourceId });
    }

    public SoundToken start (Context context, List <Integer> resourceIdList) throws IOException {
        return start ((SoundToken) null, context, JSAArrayUtil.toPrimitiveInt (resourceIdList));
    }

    public SoundToken start (Context context, int[] resourceIds) throws IOException {
        return start ((SoundToken) null, context, resourceIds);
    }
    
    public SoundToken start (SoundToken token, Context context, int resourceId) throws IOException {
        return start (token, context, new int[] { resourceId });
    }

    public SoundToken start (SoundToken token, Context context, List <Integer> resourceIdList) throws IOException {
        return start (token, context, JSAArrayUtil.toPrimitiveInt (resourceIdList));
    }

    public SoundToken start (SoundToken token, Context context, int[] resourceIds) throws IOException {
        // When the token belongs to this box, stopping it removes it from the map, so getToken
        // finds nothing and creates a fresh token. Callers must keep the returned token, not the
        // one passed in.
        if (token != null) token.stop ();
        JSATuple <SoundToken, QueuedMediaPlayer> tuple = getToken (token);
        QueuedMediaPlayer player = tuple.getB ();
        SoundToken soundToken = tuple.getA ();
        try {
            // On failure the fresh token is dropped from the map and its player released before
            // rethrowing, so it is never returned.
            player.start (context, resourceIds);
        } catch (IOException e) {
            // soundToken is new
            mTokenMap.remove (soundToken);
            player.release ();
            throw e;
        }
        return soundToken;
    }
    
    public SoundToken start (String path) throws IOException {
        return start ((SoundToken) null, path);
    }
    
    public SoundToken start (List <String> pathList) throws IOException {
        return start ((SoundToken) null, JSAArrayUtil.toArray (pathList, String.class));
    }

    public SoundToken start (String[] paths) throws IOException {
        return start ((SoundToken) null, paths);
    }
    
    public SoundToken start (SoundToken token, String path) throws IOException {
        return start (token, new String[] { path });
    }
    
    public SoundToken start (SoundToken token, List <String> pathList) throws IOException {
        return start (token, JSAArrayUtil.toArray (pathList, String.class));
    }
    
    /**
     * Same flow as the resource-id version, for file-system paths.
     */
    public SoundToken start (SoundToken token, String[] paths) throws IOException {
        if (token != null) token.stop ();
        JSATuple <SoundToken, QueuedMediaPlayer> tuple = getToken (token);
        QueuedMediaPlayer player = tuple.getB ();
        SoundToken soundToken = tuple.getA ();
        try {
            player.start (paths);
        } catch (IOException e) {
            mTokenMap.remove (soundToken);
            player.release ();
            throw e;
        }
        return soundToken;
    }
    
    public SoundToken start (FileDescriptor fd) throws IOException {
        return start ((SoundToken) null, fd);
    }
    
    public SoundToken start (FileDescriptor[] fds) throws IOException {
        return start ((SoundToken) null, fds);
    }
    
    public SoundToken start (SoundToken token, FileDescriptor fd) throws IOException {
        return start (token, new FileDescriptor[] { fd });
    }

    /**
     * Same flow for file descriptors; the descriptors stay open after playback ends.
     */
    public SoundToken start (SoundToken token, FileDescriptor[] fds) throws IOException {
        if (token != null) token.stop ();
        JSATuple <SoundToken, QueuedMediaPlayer> tuple = getToken (token);
        QueuedMediaPlayer player = tuple.getB ();
        SoundToken soundToken = tuple.getA ();
        try {
            player.start (fds);
        } catch (IOException e) {
            mTokenMap.remove (soundToken);
            player.release ();
            throw e;
        }
        return soundToken;
    }
    
    public SoundToken start (Context context, String path) throws IOException {
        return start ((SoundToken) null, context, path);
    }
    
    public SoundToken start (Context context, String[] assetPaths) throws IOException {
        return start ((SoundToken) null, context, assetPaths);
    }
    
    public SoundToken start (SoundToken token, Context context, String path) throws IOException {
        return start (token, context, new String[] { path });
    }

    /**
     * Same flow for asset paths, each opened through the context's AssetManager in startNext.
     */
    public SoundToken start (SoundToken token, Context context, String[] assetPaths) throws IOException {
        if (token != null) token.stop ();
        JSATuple <SoundToken, QueuedMediaPlayer> tuple = getToken (token);
        QueuedMediaPlayer player = tuple.getB ();
        SoundToken soundToken = tuple.getA ();
        try {
            player.start (context, assetPaths);
        } catch (IOException e) {
            mTokenMap.remove (soundToken);
            player.release ();
            throw e;
        }
        return soundToken;
    }
    
    /**
     * Reuses the token and its player only when the token is still mapped; a null or stopped token
     * gets a new pair from newToken.
     */
    protected JSATuple <SoundToken, QueuedMediaPlayer> getToken (SoundToken token) {
        JSATuple <SoundToken, QueuedMediaPlayer> result;
        if (token == null) {
            result = newToken ();
        } else {
            QueuedMediaPlayer player = mTokenMap.get (token);
            if (player != null) {
                result = new JSATuple <SoundToken, QueuedMediaPlayer> (token, player);
            } else {
                result = newToken ();
            }
        }
        return result;
    }
    
    protected JSATuple <SoundToken, QueuedMediaPlayer> newToken () {
        QueuedMediaPlayer player = new QueuedMediaPlayer ();
        // The token is final so the listener below can capture it; completion is reported by
        // token, not by player.
        final SoundToken token = new SoundToken (this, sTokenIndex ++ );
        player.setOnCompletionListener (new MediaPlayer.OnCompletionListener () {
            @Override
            public void onCompletion (MediaPlayer mp) {
                onPlayerCompletion (token);
            }
        });
        // The token is registered before playback starts, which is why each start overload removes
        // it again when the player fails.
        mTokenMap.put (token, player);
        return new JSATuple <SoundToken, QueuedMediaPlayer> (token, player);
    }
    
    /**
     * Runs when a source finishes. It plays the next queued source, or it stops the token, which
     * removes and releases the player, when the queue is exhausted or the next source cannot be
     * loaded.
     */
    protected void onPlayerCompletion (SoundToken token) {
        try {
            QueuedMediaPlayer player = mTokenMap.get (token);
            // A token that was already stopped is no longer mapped, so a late completion does
            // nothing.
            if (player != null) {
                boolean next = player.startNext ();
                if (! next) {
                    stop (token);
                }
            }
        } catch (IOException e) {
            stop (token);
        }
    }
    
    /**
     * Resumes a paused layer; unknown or stopped tokens are ignored, and null throws.
     */
    public void start (SoundToken token) {
        if (token == null) throw new IllegalArgumentException ();
        MediaPlayer player = mTokenMap.get (token);
        if (player != null) {
            player.start ();
        }
    }
    
    public void pause (SoundToken token) {
        if (token == null) throw new IllegalArgumentException ();
        MediaPlayer player = mTokenMap.get (token);
        if (player != null) {
            player.pause ();
        }
    }
    
    public void stop (SoundToken token) {
        if (token == null) throw new IllegalArgumentException ();
        // The entry is removed first, so later calls with this token, including completion
        // callbacks, find no player and do nothing.
        MediaPlayer player = mTokenMap.remove (token);
        if (player != null) {
            player.stop ();
            // A released player cannot be reused; a later start call builds a new player under a
            // new token.
            player.release ();
        }
    }
    
    public void setLooping (SoundToken token, boolean looping) {
        if (token == null) throw new IllegalArgumentException ();
        MediaPlayer player = mTokenMap.get (token);
        if (player != null) {
            player.setLooping (looping);
        }
    }
}
